/*
 * Separates an XML document's markup from the text inside its text, wtext or stext element, and
 * later puts that markup back around a re-tagged version of the text. undress keeps the text and
 * replaces each markup run with a single space. It records in xmlInsertions the markup together
 * with the text offset just after that space; w and c tags and comments are dropped. redress walks
 * the tagged text, counting only characters outside tags, and swaps each recorded space for its
 * markup. The insertion list is consumed and the cursors are never reset, so one instance serves
 * one undress followed by one redress.
 */
package cynezo.ir.index.dataextraction;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Pair;

import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;

import org.unbescape.html.HtmlEscape;

public class XmlDresser {
    // Matches an XML tag (opening, closing or empty) or an XML comment
    private static final Pattern XML_REGEX = Pattern.compile("</?([^\\s!/?<>-]+)(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*/?\\s*>|<!--((?!-->)[\\s\\S])*-->");

    /**
     * Pairs of offset in the escaped plain text and markup to insert there, in increasing offset
     * order.
     */
    private List<Pair<Integer, String>> xmlInsertions = new ArrayList<>();
    private String taggedText;
    private StringBuilder xmlBuilder;
    /**
     * Read position in the tagged text, tags included.
     */
    private int taggedTextIndex = 0;
    /**
     * Plain-text characters of the tagged text passed so far, on the same scale as the insertion
     * offsets.
     */
    private int textIndex = 0;

    public String undress(String xml) throws InvalidStringContentException {
        final Matcher textOpeningMatcher = Pattern.compile("<([ws]?text)(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>").matcher(xml);
        if (!textOpeningMatcher.find()) {
            throw new InvalidStringContentException("File does not have an opening <text> tag.");
        }
        final String textClosingPrefix = "</" + textOpeningMatcher.group(1);

        // The leading space is the placeholder for everything up to the opening tag, which is why
        // that first insertion sits at offset 1.
        StringBuilder textBuilder = new StringBuilder(" ");
        xmlInsertions.add(new Pair<>(1, xml.substring(0, textOpeningMatcher.end())));
        xml = xml.substring(textOpeningMatcher.end());
        Matcher xmlMatcher = XML_REGEX.matcher(xml);
        int index = 0;
        boolean reachedTextClosing = false;
        while (!reachedTextClosing && xmlMatcher.find()) {
            // Entities are unescaped and then re-escaped to the basic XML set, so offsets count
            // characters the way escaped tagged text shows them.
            textBuilder.append(Escaper.escapeBasicXmlCharacters(HtmlEscape.unescapeHtml(xml.substring(index, xmlMatcher.start()))));
            final String match = xmlMatcher.group();
            final String elementName = xmlMatcher.group(1);
            if (elementName != null && !elementName.matches("[wc]")) { // If it's not a word or a character
                // Markup with no text since the previous insertion is merged into it instead of
                // getting a second placeholder space.
                if (textBuilder.length() == CollectionUtil.getFinal(xmlInsertions).getKey()) {
                    xmlInsertions.set(xmlInsertions.size() - 1, new Pair<>(textBuilder.length(), CollectionUtil.getFinal(xmlInsertions).getValue() + match));
                } else {
                    textBuilder.append(" ");
                    xmlInsertions.add(new Pair<>(textBuilder.length(), match));
                }
            }
            index = xmlMatcher.end();
            final int indexOfTextClosing = match.indexOf(textClosingPrefix);
            final int indexOfNextChar = indexOfTextClosing + textClosingPrefix.length();
            // Only the closing prefix followed by whitespace or > counts, so a longer name such as
            // </textual does not end the element.
            if (indexOfTextClosing >= 0 && match.substring(indexOfNextChar, indexOfNextChar + 1).matches("[\\s>]")) {
                reachedTextClosing = true;
            }

        }
        if (!reachedTextClosing) {
            throw new InvalidStringContentException("<text> element is opened but never closed.");
        }
        // Everything after the closing tag joins the last insertion, whose offset stays at the end
        // of the text.
        xmlInsertions.set(xmlInsertions.size() - 1, new Pair<>(textBuilder.length(), CollectionUtil.getFinal(xmlInsertions).getValue() + xml.substring(index)));
        // The returned text is unescaped, while the recorded offsets refer to its escaped form.
        return HtmlEscape.unescapeHtml(textBuilder.toString());
    }

    /**
     * Each tag in the tagged text ends a fragment, and a final call treats the text after the last
     * tag as if a zero-length tag stood at the end. E.g. the insertions (1, <doc><text>), (8, <p>)
     * and (14, </p></text></doc>) applied to the untagged " Hello  world " yield <doc><text>Hello
     * <p>world</p></text></doc>.
     */
    public String redress(@SuppressWarnings("TypeMayBeWeakened") String taggedText) {
        this.taggedText = taggedText;
        xmlBuilder = new StringBuilder();

        final Matcher xmlMatcher = XML_REGEX.matcher(taggedText);
        while (xmlMatcher.find()) {
            buildXmlUpToEndOfNextTag(xmlMatcher.start(), xmlMatcher.end());
        }
        if (taggedTextIndex < taggedText.length()) {
            buildXmlUpToEndOfNextTag(taggedText.length(), taggedText.length());
        }

        return xmlBuilder.toString();
    }

    private void buildXmlUpToEndOfNextTag(final int nextTagStart, final int nextTagEnd) {
        assert taggedTextIndex < taggedText.length();
        assert !xmlInsertions.isEmpty();
        int textFragmentLength = nextTagStart - taggedTextIndex;
        int distanceToNextInsertion = xmlInsertions.get(0).getKey() - textIndex;
        assert distanceToNextInsertion > 0 || taggedTextIndex == 0;
        while (textFragmentLength >= distanceToNextInsertion) {
            final int taggedTextInsertionPosition = taggedTextIndex + distanceToNextInsertion;
            // Copying stops one character short, so the placeholder space before the insertion
            // offset is dropped.
            xmlBuilder.append(taggedText, taggedTextIndex, taggedTextInsertionPosition - 1);
            // When the insertion falls right before a closing tag, that tag is emitted first, so
            // the markup lands outside the element it closes.
            if (textFragmentLength == distanceToNextInsertion && taggedText.startsWith("</", nextTagStart)) {
                xmlBuilder.append(taggedText, nextTagStart, nextTagEnd).append(xmlInsertions.get(0).getValue());
                taggedTextIndex = nextTagEnd;
            } else {
                xmlBuilder.append(xmlInsertions.get(0).getValue());
                taggedTextIndex = taggedTextInsertionPosition;
            }
            textIndex += distanceToNextInsertion;

            // Insertions already used are cut off the front of the list.
            xmlInsertions = xmlInsertions.subList(1, xmlInsertions.size());
            textFragmentLength -= distanceToNextInsertion;
            if (xmlInsertions.isEmpty()) {
                break;
            } else {
                distanceToNextInsertion = xmlInsertions.get(0).getKey() - textIndex;
                assert distanceToNextInsertion > 0;
            }
        }
        // The rest of the fragment and the tag itself are copied unchanged.
        xmlBuilder.append(taggedText, taggedTextIndex, nextTagEnd);
        taggedTextIndex = nextTagEnd;
        textIndex += textFragmentLength;
    }
}
