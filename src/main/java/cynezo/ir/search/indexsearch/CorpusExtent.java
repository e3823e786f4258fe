/*
 * Represents a span inside one corpus item as a start token and a token length. Overridable
 * getters add a start punctuation number, a punctuation length and two consecutive flags, which
 * are zero or false in this class. Factory methods pick the base class, PunctuationExtent or
 * ConsecutiveExtent from the values given. create(String) parses back the text that toString
 * writes. Ordering, equality and hashing all use the same seven values, and the geometry methods
 * rebuild extents from CorpusPosition endpoints through create.
 */
package cynezo.ir.search.indexsearch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ConsecutiveExtent;
import cynezo.ir.search.indexsearch.query.PunctuationExtent;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;
import cynezo.util.ComparisonUtil;
import cynezo.util.collection.CollectionUtil;

public class CorpusExtent implements Comparable<CorpusExtent>, Serializable {

    /**
     * Extents that differ only in their consecutive flags compare as equal under this ordering.
     */
    public static final Comparator<CorpusExtent> CONSECUTOR_IGNORING_DEFAULT_COMPARATOR = ComparisonUtil.comparingInOrder(
            CorpusExtent::getItemId, CorpusExtent::getStartTokenNumber,
                    CorpusExtent::getStartPunctuationNumber, CorpusExtent::getTokenLength,
                    CorpusExtent::getPunctuationLength
    );

    /**
     * Remaining ties are broken on the consecutive flags, false before true; equals relies on this
     * full order.
     */
    private static final Comparator<CorpusExtent> DEFAULT_COMPARATOR = CONSECUTOR_IGNORING_DEFAULT_COMPARATOR
            .thenComparing(CorpusExtent::isConsecutiveBefore).thenComparing(CorpusExtent::isConsecutiveAfter);

    private final int itemId;
    private final int startTokenNumber;
    private final int tokenLength;

    public static CorpusExtent create(CorpusPosition startPosition, CorpusPosition endPosition) {
        return create(startPosition, endPosition, false, false);
    }

    public static CorpusExtent create(CorpusPosition startPosition, CorpusPosition endPosition,
            boolean consecutiveBefore, boolean consecutiveAfter) {
        // Positions in different items, or an end before the start, are rejected; equal positions
        // give a zero-length extent.
        if (startPosition.getItemId() != endPosition.getItemId()
                || startPosition.compareTo(endPosition) > 0) {
            throw new IllegalArgumentException(
                    "End position " + endPosition + " isn't after start position " + startPosition
                            + " with the same item ID.");
        }

        // Punctuation is measured from the start's punctuation only when both positions share a
        // token; otherwise it counts from the end token's boundary. From 3:5.2 to 3:5.4 this gives
        // 0 tokens and 2 punctuation, and from 3:5.2 to 3:7.1 it gives 2 tokens and 1 punctuation,
        // which incrementedBy reverses.
        int tokenLength = endPosition.getTokenNumber() - startPosition.getTokenNumber();
        int punctuationLength = endPosition.getPunctuationNumber() - (tokenLength == 0
                ? startPosition.getPunctuationNumber()
                : 0);

        if (consecutiveBefore || consecutiveAfter) {
            return new ConsecutiveExtent(
                    startPosition.getItemId(), startPosition.getTokenNumber(), startPosition.getPunctuationNumber(),
                    tokenLength, punctuationLength,
                    consecutiveBefore, consecutiveAfter
            );
        }

        return create(
                startPosition.getItemId(), startPosition.getTokenNumber(), startPosition.getPunctuationNumber(),
                tokenLength, punctuationLength
        );
    }

    public static CorpusExtent create(int itemId, int startTokenNumber, int startPunctuationNumber, int tokenLength,
            int punctuationLength) {
        // Extents with no punctuation part stay in the base class; any nonzero punctuation value
        // needs PunctuationExtent to hold it.
        if (startPunctuationNumber == 0 && punctuationLength == 0) {
            return new CorpusExtent(itemId, startTokenNumber, tokenLength);
        }
        return new PunctuationExtent(itemId, startTokenNumber, startPunctuationNumber, tokenLength, punctuationLength);
    }

    @JsonCreator
    public static CorpusExtent create(String text) {
        // A leading or trailing colon sets a consecutive flag. Splitting on colon, dot and plus
        // gives three numbers for "4:2+3" and five for "4:2.1+3.0", and split drops the empty
        // piece a trailing colon leaves. Any other count of numbers is rejected.
        boolean isConsecutiveBefore = text.startsWith(":");
        boolean isConsecutiveAfter = text.endsWith(":");
        List<Integer> parts = Arrays.stream(text.substring(isConsecutiveBefore ? 1 : 0).split("[:.+]"))
                .map(Integer::parseInt).toList();
        CorpusExtent extent;
        if (parts.size() == 3) {
            extent = new CorpusExtent(parts.get(0), parts.get(1), parts.get(2));
        } else if (parts.size() == 5) {
            extent = new PunctuationExtent(parts.get(0), parts.get(1), parts.get(2), parts.get(3), parts.get(4));
        } else {
            throw new IllegalArgumentException("Cannot parse extent: " + text);
        }
        if (isConsecutiveBefore || isConsecutiveAfter) {
            return new ConsecutiveExtent(extent, isConsecutiveBefore, isConsecutiveAfter);
        } else {
            return extent;
        }
    }

    public CorpusExtent(int itemId, int startTokenNumber, int tokenLength) {
        this.itemId = itemId;
        this.startTokenNumber = startTokenNumber;
        this.tokenLength = tokenLength;
    }

    public int getItemId() {
        return itemId;
    }

    public CorpusPosition getStartPosition() {
        return new CorpusPosition(itemId, startTokenNumber);
    }

    public int getStartTokenNumber() {
        return startTokenNumber;
    }

    public int getStartPunctuationNumber() {
        return 0;
    }

    public int getTokenLength() {
        return tokenLength;
    }

    public int getPunctuationLength() {
        return 0;
    }

    public boolean isConsecutiveBefore() {
        return false;
    }

    public boolean isConsecutiveAfter() {
        return false;
    }

    public boolean isNormalized() {
        // corpus extents are always normalized
        return true;
    }

    public void markAsNormalized() {
    }

    public CorpusPosition getEndPosition() {
        return getStartPosition().incrementedBy(tokenLength, getPunctuationLength());
    }

    public int getEndTokenNumber() {
        return getEndPosition().getTokenNumber();
    }

    public int getEndPunctuationNumber() {
        return getEndPosition().getPunctuationNumber();
    }

    public int getTokensContained() {
        // A span with zero token length counts one token only if it starts on a token boundary and
        // covers some punctuation. Otherwise the first token counts only when it starts at
        // punctuation 0, and trailing punctuation adds one: 4:2+3 gives 3, 4:2.1+3.0 gives 2 and
        // 4:2+3.1 gives 4.
        if (tokenLength == 0) {
            return getStartPunctuationNumber() == 0 && getPunctuationLength() > 0 ? 1 : 0;
        }
        return (tokenLength - 1) + (getStartPunctuationNumber() == 0 ? 1 : 0) + (getPunctuationLength() > 0 ? 1 : 0);
    }

    public CorpusExtent rounded() {
        // Only whole tokens are kept: a start inside punctuation moves to the next token, and an
        // end inside punctuation moves past its token. For 4:2.1+3.0 the start becomes 3 and the
        // end 5, which gives 4:3+2.
        int startTokenNumber = getNumberOfFirstTokenFromStart();
        int endTokenNumber = getNumberOfFirstTokenFromEnd();

        int length = endTokenNumber - startTokenNumber;
        // No whole token remains, so a zero-length extent at the original start is returned.
        if (length == 0) {
            return CorpusExtent.create(getStartPosition(), getStartPosition());
        }

        return new CorpusExtent(getItemId(), startTokenNumber, length);
    }

    public CorpusExtent roundedWithPunctuationAsWholeToken() {
        int startTokenNumber = getNumberOfFirstTokenFromStart();
        int endTokenNumber = getNumberOfFirstTokenFromEnd();

        int length = endTokenNumber - startTokenNumber;
        // When nothing whole remains but the extent starts inside punctuation, the preceding token
        // is taken instead, never going below token 0: 4:2.1+0.1 rounds to 4:2+1.
        if (length == 0 && getStartPunctuationNumber() > 0) {
            startTokenNumber = Math.max(0, startTokenNumber - 1);
            length++;
        }
        return new CorpusExtent(getItemId(), startTokenNumber, length);
    }

    public int getNumberOfFirstTokenFromStart() {
        return startTokenNumber + (getStartPunctuationNumber() == 0 ? 0 : 1);
    }

    public int getNumberOfFirstTokenFromEnd() {
        return getEndTokenNumber() + (getEndPunctuationNumber() == 0 ? 0 : 1);
    }

    public boolean isWithin(CorpusExtent otherExtent) {
        // The other extent is widened to the neighbouring punctuation and token boundaries before
        // the strict bounds are checked.
        return isStronglyWithin(otherExtent.getWidenedExtent());
    }

    public boolean isStronglyWithin(CorpusExtent otherExtent) {
        return getStartPosition().compareTo(otherExtent.getStartPosition()) >= 0
                && getEndPosition().compareTo(otherExtent.getEndPosition()) <= 0;
    }

    public boolean intersects(CorpusExtent otherExtent) {
        return getIntersection(otherExtent).isPresent();
    }

    public Optional<CorpusExtent> getIntersection(CorpusExtent otherExtent) {
        CorpusPosition start = ComparisonUtil.max(getStartPosition(), otherExtent.getStartPosition());
        CorpusPosition end = ComparisonUtil.min(getEndPosition(), otherExtent.getEndPosition());
        // Extents that only touch share no span: 4:2+3 and 4:5+2 meet at 4:5, so start equals end
        // and the result is empty. A zero-length extent never intersects anything.
        if (ComparisonUtil.isGreaterThanOrEqualTo(start, end)) {
            return Optional.empty();
        }
        return Optional.of(CorpusExtent.create(start, end));
    }

    public CorpusExtent getWidenedExtent() {
        // On a token boundary the start moves back to punctuation 1 of the preceding token;
        // otherwise it moves to punctuation 1 of its own token. The end moves forward to the next
        // token boundary, so 4:3+2 widens to 4:2.1+3.0.
        CorpusPosition newStartPosition = new PunctuationPosition(getItemId(),
                getStartTokenNumber() + (getStartPunctuationNumber() == 0 ? -1 : 0),
                1
        );
        CorpusPosition newEndPosition = new CorpusPosition(getItemId(), getNumberOfFirstTokenFromEnd());
        return create(newStartPosition, newEndPosition);
    }

    public CorpusExtent getLowestNarrowedExtent() {
        // The start moves inward to the first whole token, and the end moves back to punctuation 1
        // of the last token it touches, so 4:3+2 becomes 4:3+1.1.
        CorpusPosition newStartPosition = new PunctuationPosition(getItemId(), getNumberOfFirstTokenFromStart(), 0);
        CorpusPosition newEndPosition = new PunctuationPosition(
                getItemId(), getEndTokenNumber() + (getEndPunctuationNumber() == 0 ? -1 : 0), 1
        );
        // An extent lying inside punctuation yields an end before the start, so it collapses to a
        // zero-length extent at that end.
        if (newEndPosition.compareTo(newStartPosition) < 0) {
            return CorpusExtent.create(newEndPosition, newEndPosition);
        } else {
            return CorpusExtent.create(newStartPosition, newEndPosition);
        }
    }

    public List<CorpusExtent> getNarrowedExtents(IndexDetails indexDetails) {
        CorpusPosition newStartPosition = new PunctuationPosition(getItemId(), getNumberOfFirstTokenFromStart(), 0);
        CorpusPosition newEndPosition = new PunctuationPosition(
                getItemId(), getEndTokenNumber() + (getEndPunctuationNumber() == 0 ? -1 : 0), 1
        );
        // The collapse test matches getLowestNarrowedExtent, but here each punctuation slot of the
        // end token, numbered 1 to the index's count, yields its own zero-length extent, along
        // with one at the new start. A count of 0 leaves only that start extent.
        if (newEndPosition.compareTo(newStartPosition) < 0) {
            int punctuationCount = indexDetails.getPunctuationCountForPosition(
                    newEndPosition.getItemId(), newEndPosition.getTokenNumber()
            );
            List<CorpusExtent> narrowedExtents = IntStream
                    .rangeClosed(1, punctuationCount)
                    .mapToObj(i -> create(newEndPosition.getItemId(), newEndPosition.getTokenNumber(), i, 0, 0))
                    .toList();
            return CollectionUtil.withAll(narrowedExtents, CorpusExtent.create(newStartPosition, newStartPosition));
        }
        return List.of(create(newStartPosition, newEndPosition));
    }

    public boolean canFollow(CorpusPosition position) {
        return this.getStartPosition().canFollow(position);
    }

    @Override
    public int compareTo(CorpusExtent otherExtent) {
        return DEFAULT_COMPARATOR.compare(this, otherExtent);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CorpusExtent otherExtent)) {
            return false;
        }
        // Equality goes through the full ordering rather than the runtime class, and hashCode
        // hashes the same seven values so the two stay consistent.
        return this.compareTo(otherExtent) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, startTokenNumber, getStartPunctuationNumber(), tokenLength,
                getPunctuationLength(), isConsecutiveBefore(), isConsecutiveAfter()
        );
    }

    @Override
    @JsonValue
    public String toString() {
        // Writes item:start+length, or item:start.punct+length.punct when either punctuation part
        // is nonzero, with colons marking the consecutive flags; create(String) reads this form
        // back.
        if (getStartPunctuationNumber() == 0 && getPunctuationLength() == 0) {
            return (isConsecutiveBefore() ? ":" : "") + itemId + ":" + startTokenNumber + "+" + tokenLength + (
                    isConsecutiveAfter() ? ":" : "");
        }
        return (isConsecutiveBefore() ? ":" : "") + itemId + ":" + startTokenNumber + "." + getStartPunctuationNumber()
                + "+" + tokenLength + "." + getPunctuationLength() + (isConsecutiveAfter() ? ":" : "");
    }
}
