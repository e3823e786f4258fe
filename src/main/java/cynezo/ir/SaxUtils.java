package cynezo.ir;

import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

import cynezo.util.Escaper;

/**
 * Helpers for reading the corpus XML with SAX: in it, {@code <w>} elements hold words, {@code <c>} elements hold
 * punctuation, and {@code <text>} (or BNC's {@code <wtext>} / {@code <stext>}) elements hold the texts.
 */
public class SaxUtils {

    /**
     * Matching uses qName only, so a prefixed name such as "x:text" does not match.
     */
    private static final List<String> TEXT_TAGS = List.of("text", "wtext", "stext");

    /**
     * These are the XML 1.0 Char ranges. \x{...} matches whole code points, so a valid surrogate
     * pair is kept and a lone surrogate is removed.
     */
    private static final String ILLEGAL_XML_CHARACTERS_REGEX =
            "[^\\x{9}\\x{A}\\x{D}\\x{20}-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]";

    /** Returns a (non-validating, not namespace-aware) parser factory that does not fetch external DTDs. */
    public static SAXParserFactory createParserFactory() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // This feature is specific to Xerces. A factory that does not recognise it throws, and
            // that failure surfaces as an IllegalStateException rather than as a parser that might
            // fetch DTDs.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return factory;
    }

    /** Returns the opening tag of the element, e.g. {@code <w pos="NN">}, with the attribute values escaped. */
    public static String getOpeningElementString(String qName, Attributes attributes) {
        StringBuilder elementOpening = new StringBuilder("<").append(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            // Only the attribute values are escaped. The qNames are copied as the parser gave
            // them.
            elementOpening.append(' ').append(attributes.getQName(i)).append("=\"")
                    .append(Escaper.escapeXmlAttributeValue(attributes.getValue(i))).append('"');
        }
        return elementOpening.append('>').toString();
    }

    public static boolean isWordTag(String qName) {
        return qName.equals("w");
    }

    public static boolean isPunctuationTag(String qName) {
        return qName.equals("c");
    }

    /** The parsers are not namespace-aware, so only the qName decides. */
    public static boolean isTextTag(String uri, String qName) {
        return TEXT_TAGS.contains(qName);
    }

    /** Removes the characters that XML 1.0 does not allow (control characters, lone surrogates, U+FFFE, U+FFFF). */
    public static String removeIllegalXmlCharacters(String string) {
        return string.replaceAll(ILLEGAL_XML_CHARACTERS_REGEX, "");
    }
}
