/*
 * A contiguous run of one token's segments, carrying the word attributes and rendered through a
 * TextLayer like a whole Token.
 */
package cynezo.ir.search;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record TokenPiece(List<TokenSegment> segments, Map<String, String> wordAttributes) {

    /**
     * endIndex is exclusive; the sub-list views a fresh copy from getSegments.
     */
    public TokenPiece(Token token, int startIndex, int endIndex) {
        this(token.getSegments().subList(startIndex, endIndex), token.getAttributes());
    }

    public String toString(TextLayer textLayer) {
        return segments.stream()
                .map(segment -> segment.toString(textLayer, this.wordAttributes))
                .collect(Collectors.joining());
    }

}
