/*
 * Represents one corpus token as an ordered list of typed text segments, such as markup, word
 * text, punctuation and whitespace, together with the attribute map of its word element. The
 * constructor checks that exactly one segment is WORD and records its index. The word-content
 * accessors and the pre- and post-punctuation scans both rely on that index. Rendering passes each
 * segment and a TextLayer to TokenSegment.toString and joins the results, and ordering compares
 * word-layer renderings without regard to case. getPieces cuts the segment list into contiguous
 * TokenPiece runs: punctuation elements before the word, the word element itself, and punctuation
 * elements after it.
 */
package cynezo.ir.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.util.collection.CollectionUtil;

public class Token implements Comparable<Token>, Serializable {

    /**
     * Layer used by toWordString, and through it by compareTo.
     */
    private static final TextLayer WORD_TEXT_LAYER = new TextLayer(TokenTag.WORD_TOKEN_TAG, null);

    /**
     * Stored as passed in, not copied; the getters hand out copies.
     */
    private final List<TokenSegment> segments;
    /**
     * Position of the single WORD segment, fixed at construction; the punctuation scans split the
     * list around it.
     */
    private final int wordSegmentIndex;
    /**
     * Attributes of the word element, passed to token tags that derive values from the word.
     */
    private final Map<String, String> attributes;

    public Token(Map<String, String> attributes, TokenSegment... segments) {
        this(Arrays.asList(segments), attributes);
    }

    /**
     * Throws IllegalArgumentException when there is no WORD segment or more than one; other
     * segment types are not checked here, so malformed markup only fails later in getPieces.
     */
    public Token(List<TokenSegment> segments, Map<String, String> attributes) {
        this.segments = segments;
        int wordIndex = -1;
        for (int i = 0; i < segments.size(); i++) {
            final TokenSegment segment = segments.get(i);
            if (segment.type() == TokenSegmentType.WORD) {
                if (wordIndex != -1)
                    throw new IllegalArgumentException("A Token cannot have multiple word content segments.");
                else
                    wordIndex = i;
                // Word text must carry no surrounding whitespace (TokenBuilder moves it into OTHER
                // segments); this is checked only when assertions are enabled.
                assert segment.str().strip().equals(segment.str());
            }
        }
        if (wordIndex == -1)
            throw new IllegalArgumentException("A Token must have a word segment.");
        else
            this.wordSegmentIndex = wordIndex;
        this.attributes = attributes;
    }

    public List<TokenSegment> getSegments() {
        return new ArrayList<>(segments);
    }

    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public String getMainContent() {
        return getWordSegment().str();
    }

    public String toString(TextLayer textLayer) {
        return segments.stream()
                .map(segment -> segment.toString(textLayer, this.attributes))
                .collect(Collectors.joining());
    }

    public String toWordString() {
        return toString(WORD_TEXT_LAYER);
    }

    public String getTokenTagValue(TokenTag tokenTag, Corpus corpus) {
        return tokenTag.getValue(getMainContent(), this.attributes, corpus);
    }

    /**
     * Example with 11 segments: <pc>,",",</pc> at 0–2, a space at 3, <w>cat</w> at 4–6, <pc>.</pc>
     * at 7–9, a newline at 10. The ranges (0,3),(4,7),(7,10) become (0,4),(4,7),(7,11), with the
     * word piece at index 1.
     */
    public List<List<TokenPiece>> getPieces() {
        // Pre-punctuation ranges come first, so their count is the index the word piece will have.
        final List<Pair<Integer, Integer>> segmentRanges = getPrePunctuationSegmentRanges();
        int wordIndex = segmentRanges.size();
        CollectionUtil.addAll(
                segmentRanges,
                List.of(getWordSegmentRange()),
                getPostPunctuationSegmentRanges()
        );
        // Stretch the first start to 0 and the last end to the segment count, so text outside
        // every element still falls in some piece.
        segmentRanges.set(0, new Pair<>(0, segmentRanges.get(0).getValue()));
        CollectionUtil.setFinal(
                segmentRanges,
                new Pair<>(CollectionUtil.getFinal(segmentRanges).getKey(), this.segments.size())
        );
        // Each end becomes the next start, so the ranges tile the list with no gaps; a gap, such
        // as whitespace between </pc> and <w>, joins the piece before it.
        for (int i = 0; i < segmentRanges.size() - 1; i++)
            segmentRanges.set(i, new Pair<>(segmentRanges.get(i).getKey(), segmentRanges.get(i + 1).getKey()));
        final List<TokenPiece> pieces = CollectionUtil.map(
                segmentRanges,
                segmentRange -> new TokenPiece(this, segmentRange.getKey(), segmentRange.getValue())
        );
        // Splitting at wordIndex and wordIndex + 1 separates the word piece from the pieces before
        // and after it.
        return CollectionUtil.split(pieces, wordIndex, wordIndex + 1);
    }

    @Override
    public String toString() {
        return toString(TextLayer.ALL_ANNOTATION);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        final Token token = (Token) other;
        // wordSegmentIndex is left out because it is derived from segments.
        return this.segments.equals(token.segments) && this.attributes.equals(token.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segments, attributes);
    }

    @Override
    public int compareTo(Token otherToken) {
        // Only the word-layer text counts, case-insensitively, so tokens that differ in markup or
        // attributes can compare as 0.
        return String.CASE_INSENSITIVE_ORDER.compare(toWordString(), otherToken.toWordString());
    }

    private TokenSegment getWordSegment() {
        return segments.get(wordSegmentIndex);
    }

    private List<Pair<Integer, Integer>> getPrePunctuationSegmentRanges() {
        return getPunctuationSegmentRanges(true);
    }

    /**
     * Scans the whole list and returns the half-open span from the first <w> opening through the
     * first closing after it. Throws on a second opening before that closing, on a closing before
     * any opening, or when no closing follows.
     */
    private Pair<Integer, Integer> getWordSegmentRange() {
        int wordStart = -1;
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).type() == TokenSegmentType.WORD_OPENING_XML) {
                if (wordStart != -1)
                    throw new IllegalStateException("Token has nested <w> elements.");
                else
                    wordStart = i;
            } else if (segments.get(i).type() == TokenSegmentType.WORD_CLOSING_XML) {
                if (wordStart == -1)
                    throw new IllegalStateException("Token has <w> element closing before any opening.");
                else
                    return new Pair<>(wordStart, i + 1);
            }
        }
        throw new IllegalStateException("Token doesn't have any complete <w> element.");
    }

    private List<Pair<Integer, Integer>> getPostPunctuationSegmentRanges() {
        return getPunctuationSegmentRanges(false);
    }

    /**
     * Scans only before the word segment or only after it, pairing each punctuation opening with
     * the next closing as a half-open range. Throws on nesting, on a stray closing, or on an
     * opening still unclosed at the end of the scanned span.
     */
    private List<Pair<Integer, Integer>> getPunctuationSegmentRanges(boolean beforeWord) {
        final List<Pair<Integer, Integer>> punctuationPieces = new ArrayList<>();
        int punctuationStart = -1;
        final int end = beforeWord ? wordSegmentIndex : segments.size();
        for (int i = beforeWord ? 0 : wordSegmentIndex + 1; i < end; i++) {
            if (segments.get(i).type() == TokenSegmentType.PUNCTUATION_OPENING_XML) {
                if (punctuationStart != -1)
                    throw new IllegalStateException("Token has nested punctuation elements.");
                else
                    punctuationStart = i;
            } else if (segments.get(i).type() == TokenSegmentType.PUNCTUATION_CLOSING_XML) {
                if (punctuationStart == -1)
                    throw new IllegalStateException("Token has punctuation closing before open.");
                else {
                    punctuationPieces.add(new Pair<>(punctuationStart, i + 1));
                    // Reset so that the next opening starts a new range instead of counting as
                    // nested.
                    punctuationStart = -1;
                }
            }
        }
        if (punctuationStart != -1)
            throw new IllegalStateException("Token has unclosed " + (beforeWord ? "pre" : "post") + "-punctuation.");
        return punctuationPieces;
    }

}
