package cynezo.util;

/**
 * Utility methods for escaping strings for XML, queries and regular expressions.
 * 
 */
public class Escaper {

	/**
	 * Escapes the characters that may not appear literally in XML text: <code>&amp;</code>, <code>&lt;</code> and
	 * <code>&gt;</code>.
	 */
	public static String escapeBasicXmlCharacters(String s) {
		// The ampersand must be replaced first, or the one in each new entity would be escaped
		// again, e.g. "<" would become "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes what, in addition to the basic XML characters, must be escaped in a double-quoted XML attribute value:
	 * the double quote. For text that is already valid XML text.
	 */
	public static String escapeAdditionalForXmlAttributeValue(String s) {
		// Leaves ampersands alone, so the input must already have its basic XML characters
		// escaped.
		return s.replace("\"", "&quot;");
	}

	/**
	 * Escapes a string for use as a double-quoted XML attribute value.
	 */
	public static String escapeXmlAttributeValue(String s) {
		return escapeAdditionalForXmlAttributeValue(escapeBasicXmlCharacters(s));
	}

	/**
	 * Escapes double quotes with a backslash, for strings enclosed in double quotes.
	 */
	public static String escapeDoubleQuotes(String s) {
		return s.replace("\"", "\\\"");
	}

	/**
	 * Escapes double quotes as in a quoted string of the query language, where <code>""</code> stands for <code>"</code>.
	 */
	public static String escapeDoubleQuotesForQuery(String s) {
		return s.replace("\"", "\"\"");
	}

	/**
	 * Escapes the special characters of a regular expression with a backslash, so that the result matches the string
	 * literally.
	 */
	public static String escapeCharactersForLiteralRegex(String s) {
		// $0 is the whole match, so each special character gets a backslash before it, e.g. "a.b"
		// becomes "a\.b".
		return s.replaceAll("[\\\\.^$|?*+()\\[\\]{}]", "\\\\$0");
	}
}
