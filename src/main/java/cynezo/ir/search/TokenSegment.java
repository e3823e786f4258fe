/*
 * Holds one typed string of a token and renders it for a TextLayer. The compact constructor
 * requires an element name for STRUCTURE_XML and STRUCTURE_XML_ATTRIBUTES segments and forbids one
 * for every other type. Rendering lowercases that name to filter markup by element and by
 * (element, attribute) pair.
 */
package cynezo.ir.search;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import javafx.util.Pair;

import cynezo.util.RegexUtil;

public record TokenSegment(String str, TokenSegmentType type, Optional<String> elementName) {

    public TokenSegment(String str, TokenSegmentType type) {
        this(str, type, Optional.empty());
    }

    public TokenSegment {
        final boolean typeRequiresElementName = type == TokenSegmentType.STRUCTURE_XML
                || type == TokenSegmentType.STRUCTURE_XML_ATTRIBUTES;
        if (elementName.isEmpty()) {
            if (typeRequiresElementName)
                throw new IllegalArgumentException("A STRUCTURE_XML or STRUCTURE_XML_ATTRIBUTES segment must specify " +
                        "the element name it's associated with.");
        } else {
            if (!typeRequiresElementName)
                throw new IllegalArgumentException("The elementName parameter should be empty if the segment type" +
                        " isn't STRUCTURE_XML or STRUCTURE_XML_ATTRIBUTES.");
        }
    }

    /**
     * Checks run in order and the first match wins. A type listed by the layer appears verbatim;
     * otherwise WORD text may be replaced by the token tag's value, structure tags and attributes
     * are filtered, and everything else renders as "".
     */
    public String toString(TextLayer textLayer, Map<String, String> wordAttributes) {
        if (textLayer.segmentTypes.contains(type))
            return str;
        if (type == TokenSegmentType.WORD && textLayer.tokenTag != null)
            return textLayer.tokenTag.getValue(str, wordAttributes, textLayer.corpus);
        // Applies only when the layer names elements; tags of any unnamed element disappear.
        if (type == TokenSegmentType.STRUCTURE_XML && !textLayer.elements.isEmpty())
            return textLayer.elements.contains(getLowerCaseElement()) ? str : "";
        // Rebuilds only the listed (element, attribute) pairs from regex groups 1 and 3,
        // space-prefixed and double-quoted. For example, ` rend="it" n="3"` on element hi with the
        // pair (hi, rend) gives ` rend="it"`. The element itself must also be listed, or the
        // result is "".
        if (type == TokenSegmentType.STRUCTURE_XML_ATTRIBUTES && !textLayer.attributes.isEmpty()) {
            final String lowerCaseElement = getLowerCaseElement();
            StringBuilder stringBuilder = new StringBuilder();
            if (textLayer.elements.contains(lowerCaseElement)) {
                final Matcher matcher = RegexUtil.CAPTURING_XML_ATTRIBUTE_REGEX.matcher(str);
                while (matcher.find()) {
                    final String attributeName = matcher.group(1);
                    if (textLayer.attributes.contains(new Pair<>(lowerCaseElement, attributeName.toLowerCase(Locale.ROOT))))
                        stringBuilder.append(" ")
                                .append(attributeName)
                                .append("=\"")
                                .append(matcher.group(3))
                                .append("\"");
                }
            }
            return stringBuilder.toString();
        }
        return "";
    }

    private String getLowerCaseElement() {
        // Throws when the name is absent; the constructor guarantees a name for both structure
        // types.
        return elementName.orElseThrow().toLowerCase(Locale.ROOT);
    }
}
