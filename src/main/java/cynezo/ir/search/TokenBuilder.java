/*
 * Collects one token's raw strings, each tagged with a segment type, as SAX-style events arrive,
 * and then turns them into a Token. openElement, the append methods and closeElement record
 * pieces, in call order, into two parallel lists; opening a word tag also captures that element's
 * attributes. build merges adjacent pieces of the same type and moves whitespace at either edge of
 * the word text into OTHER segments, so the WORD segment ends up stripped. It also drops empty
 * pieces and finally gives each structure-markup segment the name of its element.
 */
package cynezo.ir.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import cynezo.ir.SaxUtils;
import cynezo.util.StaticInterner;
import cynezo.util.collection.CollectionUtil;

import org.xml.sax.Attributes;

public class TokenBuilder {

    /**
     * Parallel to segmentTypes: entry i in each list describes the same appended piece.
     */
    private final List<String> strings = new ArrayList<>();
    private final List<TokenSegmentType> segmentTypes = new ArrayList<>();
    /**
     * Replaced, never mutated, by setAttributes; it starts as an empty map.
     */
    private Map<String, String> attributes;

    public TokenBuilder() {
        setAttributes(null);
    }

    /**
     * Example: a <w> opening, the WORD piece " cat " and </w> become "<w>", " " (OTHER), "cat"
     * (WORD), " " (OTHER), "</w>". WORD pieces separated by other types stay as separate WORD
     * segments, and the Token constructor then throws.
     */
    public Token build() {
        final List<TokenSegment> segments = new ArrayList<>();
        for (int i = 0; i < strings.size(); i++) {
            final String string = strings.get(i);
            final TokenSegmentType type = segmentTypes.get(i);
            // A piece with the same type as the last segment is appended to it; a WORD piece
            // joined this way keeps its whitespace until the trailing split below.
            final boolean didConcat = concatOntoFinalSegmentIfPossible(segments, string, type);
            if (didConcat)
                continue;
            if (type == TokenSegmentType.WORD) {
                final String strippedString = string.stripLeading();
                final String leadingWhitespace = string.substring(
                        0,
                        string.length() - strippedString.length()
                );
                // Leading whitespace becomes OTHER; it merges into a preceding OTHER and is
                // dropped when empty.
                addOrConcatSegment(segments, leadingWhitespace, TokenSegmentType.OTHER);
                addOrConcatSegment(segments, strippedString, TokenSegmentType.WORD);
            } else {
                // Before anything follows a word, its trailing whitespace is split off so the WORD
                // segment stays stripped.
                splitTrailingWhitespaceOffLastSegmentIfWord(segments);
                addOrConcatSegment(segments, string, type);
            }
        }
        // Handles a token whose last piece is word text.
        splitTrailingWhitespaceOffLastSegmentIfWord(segments);
        // Second pass replaces the "" placeholder names given during merging; it runs in order, so
        // segment i-1 already has its real name.
        for (int i = 0; i < segments.size(); i++) {
            final TokenSegment segment = segments.get(i);
            if (segment.type() == TokenSegmentType.STRUCTURE_XML) {
                // Removing brackets, slashes and whitespace turns "<p" and "</p>" into "p"; a lone
                // ">" gives "" and takes the name of the segment before it.
                String elementName = segment.str().replaceAll("[</>\\s]", "").toLowerCase(Locale.ROOT);
                if (elementName.isEmpty())
                    //noinspection OptionalGetWithoutIsPresent
                    elementName = segments.get(i - 1).elementName().get();
                segments.set(i, new TokenSegment(segment.str(), segment.type(), Optional.of(elementName)));
            } else if (segment.type() == TokenSegmentType.STRUCTURE_XML_ATTRIBUTES) {
                //noinspection OptionalGetWithoutIsPresent
                final String elementName = segments.get(i - 1).elementName().get();
                segments.set(i, new TokenSegment(segment.str(), segment.type(), Optional.of(elementName)));
            }
        }
        return new Token(segments, this.attributes);
    }

    public boolean isEmpty() {
        return strings.isEmpty();
    }

    /**
     * For other elements the opening string is cut by index into "<name", the attribute text and
     * ">". For example, `<p rend="x">` with qName "p" gives "<p", ` rend="x"` and ">". With no
     * attributes the middle piece is empty and dropped, and ">" then merges onto "<p" because it
     * doesn't start with "<".
     */
    public void openElement(String qName, Attributes attributes) {
        final String elementOpening = SaxUtils.getOpeningElementString(qName, attributes);
        if (SaxUtils.isWordTag(qName)) {
            // The word element's attributes become the token's attributes.
            setAttributes(attributes);
            appendSegment(elementOpening, TokenSegmentType.WORD_OPENING_XML);
        } else if (SaxUtils.isPunctuationTag(qName)) {
            appendSegment(elementOpening, TokenSegmentType.PUNCTUATION_OPENING_XML);
        } else {
            appendSegment(elementOpening.substring(0, qName.length() + 1), TokenSegmentType.STRUCTURE_XML);
            appendSegment(
                    elementOpening.substring(qName.length() + 1, elementOpening.length() - 1),
                    TokenSegmentType.STRUCTURE_XML_ATTRIBUTES
            );
            appendSegment(elementOpening.substring(elementOpening.length() - 1), TokenSegmentType.STRUCTURE_XML);
        }
    }

    public void appendWordContent(String wordContent) {
        appendSegment(wordContent, TokenSegmentType.WORD);
    }

    public void appendPunctuationContent(String punctuationContent) {
        appendSegment(punctuationContent, TokenSegmentType.PUNCTUATION);
    }

    public void appendOtherContent(String otherContent) {
        appendSegment(otherContent, TokenSegmentType.OTHER);
    }

    public void closeElement(String qName) {
        final String elementClosing = "</" + qName + ">";
        appendSegment(
                elementClosing,
                SaxUtils.isWordTag(qName)
                        ? TokenSegmentType.WORD_CLOSING_XML
                        : SaxUtils.isPunctuationTag(qName)
                        ? TokenSegmentType.PUNCTUATION_CLOSING_XML
                        : TokenSegmentType.STRUCTURE_XML
        );
    }

    /**
     * Only records the piece; all merging and validation happens in build.
     */
    public void appendSegment(String str, TokenSegmentType segmentType) {
        strings.add(str);
        segmentTypes.add(segmentType);
    }

    /**
     * A null argument yields an empty map.
     */
    public void setAttributes(Attributes newAttributes) {
        this.attributes = convertSaxAttributesToMap(newAttributes);
    }

    /**
     * Expects the WORD text not to be all whitespace; when there is no trailing whitespace, the
     * empty OTHER piece is dropped.
     */
    private void splitTrailingWhitespaceOffLastSegmentIfWord(List<TokenSegment> segments) {
        if (!segments.isEmpty() && CollectionUtil.getFinal(segments).type() == TokenSegmentType.WORD) {
            final String strippedPreviousString = CollectionUtil.getFinal(segments).str().stripTrailing();
            final String trailingWhitespace = CollectionUtil.getFinal(segments).str().substring(
                    strippedPreviousString.length()
            );
            assert !strippedPreviousString.isEmpty();
            CollectionUtil.setFinal(
                    segments,
                    new TokenSegment(strippedPreviousString, TokenSegmentType.WORD)
            );
            addOrConcatSegment(segments, trailingWhitespace, TokenSegmentType.OTHER);
        }
    }

    private void addOrConcatSegment(List<TokenSegment> segments, String string, TokenSegmentType type) {
        final boolean didConcat = concatOntoFinalSegmentIfPossible(segments, string, type);
        if (!didConcat)
            segments.add(new TokenSegment(string, type, getDummyElementName(type)));
    }

    /**
     * Returns true when the string was merged or is empty; in either case the caller must not add
     * a segment. A STRUCTURE_XML piece starting with "<" opens a new tag, so it is never merged
     * onto the previous one.
     */
    private boolean concatOntoFinalSegmentIfPossible(
            List<TokenSegment> segments,
            String string,
            TokenSegmentType type
    ) {
        if (!segments.isEmpty()) {
            final TokenSegment previousSegment = CollectionUtil.getFinal(segments);
            if (type == previousSegment.type() && (type != TokenSegmentType.STRUCTURE_XML || !string.startsWith("<"))) {
                CollectionUtil.setFinal(
                        segments,
                        new TokenSegment(previousSegment.str() + string, type, getDummyElementName(type))
                );
                return true;
            }
        }
        // Return true if segment will disappear
        return string.isEmpty();
    }

    /**
     * The "" placeholder satisfies TokenSegment's name rule until build fills in the real name.
     */
    private Optional<String> getDummyElementName(TokenSegmentType type) {
        return (type == TokenSegmentType.STRUCTURE_XML || type == TokenSegmentType.STRUCTURE_XML_ATTRIBUTES)
                ? Optional.of("")
                : Optional.empty();
    }

    private Map<String, String> convertSaxAttributesToMap(Attributes saxAttributes) {
        final Map<String, String> map = new HashMap<>();
        if (saxAttributes == null)
            return map;
        for (int i = 0; i < saxAttributes.getLength(); i++)
            map.put(StaticInterner.intern(saxAttributes.getQName(i)), StaticInterner.intern(saxAttributes.getValue(i)));
        return map;
    }

}
