/*
 * Models a point in the corpus as an item, a token and a punctuation number. The punctuation
 * number is always 0 in this class; create switches to PunctuationPosition for nonzero values.
 * Positions order lexicographically by the three numbers, and equality and hashing follow that
 * order. The arithmetic helpers return new positions, and canFollow tests which positions may come
 * right after another.
 */
package cynezo.ir.search.indexsearch;

import java.util.Comparator;
import java.util.Objects;

import cynezo.ir.search.indexsearch.query.PunctuationExtent;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;

public class CorpusPosition implements Comparable<CorpusPosition> {

    /**
     * Item is compared first, then token, then punctuation, so 4:2.1 sorts after 4:2 and before
     * 4:3.
     */
    private static final Comparator<CorpusPosition> DEFAULT_COMPARATOR = (x, y) -> {
        int comparison = Integer.compare(x.getItemId(), y.getItemId());
        if (comparison == 0) {
            comparison = Integer.compare(x.getTokenNumber(), y.getTokenNumber());
            if (comparison == 0) {
                return Integer.compare(x.getPunctuationNumber(), y.getPunctuationNumber());
            }
        }
        return comparison;
    };

    private final int itemId;
    private final int tokenNumber;

    public static CorpusPosition create(int itemId, int tokenNumber, int punctuationNumber) {
        if (punctuationNumber == 0) {
            return new CorpusPosition(itemId, tokenNumber);
        }
        return new PunctuationPosition(itemId, tokenNumber, punctuationNumber);
    }

    public CorpusPosition(int itemId, int tokenNumber) {
        this.itemId = itemId;
        this.tokenNumber = tokenNumber;
    }

    public int getItemId() {
        return itemId;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }

    public int getPunctuationNumber() {
        return 0;
    }

    public CorpusPosition withTokenIncrementedBy(int increment) {
        return create(itemId, tokenNumber + increment, this.getPunctuationNumber());
    }

    public CorpusPosition withTokenDecrementedBy(int decrement) {
        return CorpusPosition.create(itemId, tokenNumber - decrement, this.getPunctuationNumber());
    }

    public CorpusPosition withPunctuationIncrementedBy(int increment) {
        return CorpusPosition.create(itemId, tokenNumber, this.getPunctuationNumber() + increment);
    }

    public CorpusPosition withPunctuationDecrementedBy(int decrement) {
        return CorpusPosition.create(itemId, tokenNumber, this.getPunctuationNumber() - decrement);
    }

    public CorpusPosition incrementedBy(int tokenLength, int punctuationLength) {
        // Punctuation carries over only when staying on the same token; moving to a later token
        // resets it to 0 before adding. From 4:2.1, an increment of (0, 2) gives 4:2.3 and an
        // increment of (3, 1) gives 4:5.1.
        return new PunctuationPosition(itemId, tokenNumber + tokenLength,
                (tokenLength == 0 ? this.getPunctuationNumber() : 0) + punctuationLength);
    }

    public CorpusExtent asExtent() {
        // Covers zero tokens and one punctuation step starting at this position.
        return new PunctuationExtent(itemId, tokenNumber, this.getPunctuationNumber(), 0, 1);
    }

    public boolean canFollow(CorpusPosition otherPosition) {
        if (itemId == otherPosition.getItemId()) {
            // Only positions at or after the other one, in the same item, can qualify.
            if (this.compareTo(otherPosition) >= 0) {
                // After a token boundary, only the identical position may follow.
                if (otherPosition.getPunctuationNumber() == 0) {
                    return this.equals(otherPosition);
                }
                // After punctuation, either a later punctuation slot of the same token or the next
                // token's boundary may follow: from 4:2.1, both 4:2.3 and 4:3 qualify but 4:4 does
                // not.
                return (tokenNumber == otherPosition.getTokenNumber()
                        && this.getPunctuationNumber() >= otherPosition.getPunctuationNumber())
                        || tokenNumber == otherPosition.getTokenNumber() + 1 && this.getPunctuationNumber() == 0;
            }
        }
        return false;
    }

    @Override
    public int compareTo(CorpusPosition otherPosition) {
        return DEFAULT_COMPARATOR.compare(this, otherPosition);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CorpusPosition)) {
            return false;
        } else {
            // Equality compares the three values through the ordering rather than the runtime
            // class, and hashCode uses the same values to stay consistent with it.
            return this.compareTo((CorpusPosition) o) == 0;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, tokenNumber, this.getPunctuationNumber());
    }

    @Override
    public String toString() {
        return itemId + ":" + tokenNumber;
    }
}
