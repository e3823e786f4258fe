package cynezo.util;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cynezo.ir.index.dataextraction.InvalidStringContentException;

/**
 * Utility methods for working with regex.
 * 
 */
public class RegexUtil {

	/** A regex pattern that matches anything. */
	public static final Pattern REGEX_MATCHING_EVERYTHING = Pattern.compile("[\\s\\S]*");

	/** A regex pattern that matches nothing (not even an empty string). */
	public static final Pattern REGEX_MATCHING_NOTHING = Pattern.compile("(?!a)a");

	private static final String XML_NAME_START_CHAR_REGEX = "[:_A-Za-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF"
			+ "\\u200C-\\u200D"
			+ "\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD"
			+ Character.toString(0x10000) + "-" + Character.toString(0xEFFFF) + "]";
	/**
	 * This is an alternation, not one class, so it must be wrapped in a group before a quantifier
	 * is applied, as XML_NAME_REGEX_STRING does.
	 */
	private static final String XML_NAME_CHAR_REGEX = XML_NAME_START_CHAR_REGEX + "|[-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040]";

	/** Matches a string that is a valid XML tag or attribute name. See the specification here: https://www.w3.org/TR/xml/ */
	public static final String XML_NAME_REGEX_STRING = XML_NAME_START_CHAR_REGEX + "(?:" + XML_NAME_CHAR_REGEX + ")*";

	/** Matches a string that is a valid XML tag or attribute name. See the specification here: https://www.w3.org/TR/xml/ */
	public static final Pattern XML_NAME_REGEX = Pattern.compile(XML_NAME_REGEX_STRING);

	/**
	 * A regex pattern that matches a whole XML attribute string (i.e. <code>attribute="value"</code>), with spaces around the <code>=</code> optional.
	 * <br>
	 * Captures:
	 * <ol>
	 *   <li>The attribute name.</li>
	 *   <li>The quotation mark used to denote the start and end of the value (either <code>"</code> or <code>'</code>).</li>
	 *   <li>The attribute value.</li>
	 * </ol>
	 */
	public static final String CAPTURING_XML_ATTRIBUTE_REGEX_STRING = "(" + XML_NAME_REGEX_STRING + ")"
			+ "\\s*=\\s*"
			+ "(['\"])" // Capturing quotation mark at start
			+ "((?:(?!\\2)[\\s\\S])*)" // Capturing inner content
			+ "\\2"; // Matching quotation mark at end

	/**
	 * A regex pattern that matches a whole XML attribute string (i.e. <code>attribute="value"</code>), with spaces around the <code>=</code> optional.
	 * <br>
	 * Captures:
	 * <ol>
	 *   <li>The attribute name.</li>
	 *   <li>The quotation mark used to denote the start and end of the value (either <code>"</code> or <code>'</code>).</li>
	 *   <li>The attribute value.</li>
	 * </ol>
	 */
	public static final Pattern CAPTURING_XML_ATTRIBUTE_REGEX = Pattern.compile(CAPTURING_XML_ATTRIBUTE_REGEX_STRING);

	/** A regex that matches a sequence of XML attributes, including the whitespace before, between and after them. */
	public static final String XML_ATTRIBUTES_REGEX =
			"(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*";


	/**
	 * Returns the sole regex match in the string, or - if there is no match or there are multiple matches - an empty string.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the regex match, or an empty string if there is no match or there are multiple matches.
	 */
	public static String getSoleMatchOrEmpty(String text, String regex) {
		// Compiles the pattern on every call.
		return getSoleMatchOrEmpty(text, Pattern.compile(regex));
	}

	/**
	 * Returns the sole regex match in the string, or - if there is no match or there are multiple matches - an empty string.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the regex match, or an empty string if there is no match or there are multiple matches.
	 */
	public static String getSoleMatchOrEmpty(String text, Pattern regex) {
		// An empty result cannot be told apart from a sole match that is itself empty;
		// getSoleMatchOrNull can tell them apart.
		try {
			return getSoleMatch(text, regex);
		} catch (InvalidStringContentException e) {
			return "";
		}
	}

	/**
	 * Returns the sole regex match in the string, or - if there is no match or there are multiple matches - <code>null</code>.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the regex match, or <code>null</code> if there is no match or there are multiple matches.
	 */
	public static String getSoleMatchOrNull(String text, String regex) {
		return getSoleMatchOrNull(text, Pattern.compile(regex));
	}

	/**
	 * Returns the sole regex match in the string, or - if there is no match or there are multiple matches - <code>null</code>.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the regex match, or <code>null</code> if there is no match or there are multiple matches.
	 */
	public static String getSoleMatchOrNull(String text, Pattern regex) {
		// Null marks no match or several matches, leaving an empty string for a sole zero-length
		// match.
		try {
			return getSoleMatch(text, regex);
		} catch (InvalidStringContentException e) {
			return null;
		}
	}

	/**
	 * Returns the sole regex match in the string. Throws an exception if there is no match or multiple matches.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the sole regex match.
	 * @throws InvalidStringContentException if there is no match or multiple matches.
	 * @see #getFirstMatch(String, String)
	 * @see #getMatches(String, String)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, String)
	 */
	public static String getSoleMatch(String text, String regex) throws InvalidStringContentException {
		return getSoleMatch(text, Pattern.compile(regex));
	}

	/**
	 * Returns the sole regex match in the string. Throws an exception if there is no match or multiple matches.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of.
	 * @return the sole regex match.
	 * @throws InvalidStringContentException if there is no match or multiple matches.
	 * @see #getFirstMatch(String, Pattern)
	 * @see #getMatches(String, Pattern)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, Pattern)
	 */
	public static String getSoleMatch(String text, Pattern regex) throws InvalidStringContentException {
		// Match pattern against text
		Matcher matcher = regex.matcher(text);

		// Check for match
		if (matcher.find()) {
			// Match found
			String match = matcher.group();

			// Check for multiple matches
			if (!matcher.find()) {
				// Zero-length matches count: "a*" against "b" matches empty at 0 and again at 1,
				// so it is reported as multiple matches.
				return match;
			} else {
				// The message quotes at most the first 1000 characters of the text.
				throw new InvalidStringContentException("Regex \"" + regex + "\" has multiple matches in string:\n" + text.substring(0, Math.min(1000, text.length())));
			}
		} else {
			throw new InvalidStringContentException("Regex \"" + regex + "\" has no matches in string:\n" + text.substring(0, Math.min(1000, text.length())));
		}
	}

	/**
	 * Returns the first regex match in the string. Throws an exception if there is no match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return the first regex match.
	 * @throws InvalidStringContentException if there is no match.
	 * @see #getSoleMatch(String, String)
	 * @see #getMatches(String, String)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, String)
	 */
	public static String getFirstMatch(String text, String regex) throws InvalidStringContentException {
		return getFirstMatch(text, Pattern.compile(regex));
	}

	/**
	 * Returns the first regex match in the string. Throws an exception if there is no match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of.
	 * @return the first regex match.
	 * @throws InvalidStringContentException if there is no match.
	 * @see #getSoleMatch(String, Pattern)
	 * @see #getMatches(String, Pattern)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, Pattern)
	 */
	public static String getFirstMatch(String text, Pattern regex) throws InvalidStringContentException {
		// Match pattern against text
		Matcher matcher = regex.matcher(text);

		// Check for match
		if (matcher.find()) {
			// Match found
			return matcher.group();
		} else {
			// Later matches are ignored.
			throw new InvalidStringContentException("Regex \"" + regex + "\" has no matches in string:\n" + text.substring(0, Math.min(1000, text.length())));
		}
	}

	/**
	 * Returns the regex matches in the string. The list is empty if there are no matches.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of. (When called repeatedly, if it is already compiled the method is more efficient.)
	 * @return a list of the regex matches (instances of {@link String}).
	 * @see #getSoleMatch(String, String)
	 * @see #getFirstMatch(String, String)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, String)
	 */
	public static List<String> getMatches(String text, String regex) throws InvalidStringContentException {
		return getMatches(text, Pattern.compile(regex));
	}

	/**
	 * Returns the regex matches in the string. The list is empty if there are no matches.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find matches of.
	 * @return a list of the regex matches (instances of {@link String}).
	 * @see #getSoleMatch(String, Pattern)
	 * @see #getFirstMatch(String, Pattern)
	 * @see #matches(String, Pattern)
	 * @see #containsMatch(String, Pattern)
	 */
	public static List<String> getMatches(String text, Pattern regex) throws InvalidStringContentException {
		// Stream through the matches
		Matcher matcher = regex.matcher(text);
		// Matches are found left to right without overlap, and Stream.toList gives an unmodifiable
		// list. Even an empty text yields one match for a pattern that can match empty.
		return matcher.results()
				// Getting the string form
				.map(MatchResult::group)
				// And returning as a list
				.toList();
	}

	/**
	 * Returns <code>true</code> if this string can be generated by this pattern, or <code>false</code> if not.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to match the string with.
	 * @return <code>true</code> if this string can be generated by this pattern, or <code>false</code> if not.
	 * @see #getSoleMatch(String, Pattern)
	 * @see #getFirstMatch(String, Pattern)
	 * @see #getMatches(String, Pattern)
	 * @see #containsMatch(String, Pattern)
	 */
	public static boolean matches(String text, Pattern regex) {
		// The whole text must match, unlike containsMatch, which accepts any substring.
		return regex.matcher(text).matches();
	}

	/**
	 * Returns <code>true</code> if this string contains this pattern anywhere, or <code>false</code> if not.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to match the string with.
	 * @return <code>true</code> if this string contains this pattern anywhere, or <code>false</code> if not.
	 * @see #getSoleMatch(String, String)
	 * @see #getFirstMatch(String, String)
	 * @see #getMatches(String, String)
	 * @see #matches(String, Pattern)
	 */
	public static boolean containsMatch(String text, String regex) {
		return containsMatch(text, Pattern.compile(regex));
	}

	/**
	 * Returns <code>true</code> if this string contains this pattern anywhere, or <code>false</code> if not.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to match the string with.
	 * @return <code>true</code> if this string contains this pattern anywhere, or <code>false</code> if not.
	 * @see #getSoleMatch(String, Pattern)
	 * @see #getFirstMatch(String, Pattern)
	 * @see #getMatches(String, Pattern)
	 * @see #matches(String, Pattern)
	 */
	public static boolean containsMatch(String text, Pattern regex) {
		// A pattern that can match empty finds a match in every string, including "".
		return regex.matcher(text).find();
	}

	/**
	 * Returns <code>true</code> if the string contains this regex pattern at the end, or <code>false</code> if not.
	 * (Zero-length matches also count as being at the end.)
	 * @param text the string.
	 * @param regex the regex pattern to look for at the end of the string.
	 *
	 * @return <code>true</code> if the string contains this regex pattern at the end, or <code>false</code> if not.
	 */
	public static boolean endMatches(String text, String regex) {
		// Check if the string ends with this pattern
		Pattern.compile(regex); // Validating the regex pattern
		// The group keeps an alternation whole, so "a|b" tests "(?:a|b)$" rather than "a|b$".
		// Compiling first reports a syntax error against the caller's own pattern. Without
		// MULTILINE, $ also matches before a final line terminator, so "abc\n" ends with "c".
		return containsMatch(text, "(?:" + regex + ")$");
	}

	/**
	 * Returns the index before the first match of the pattern in the string, or -1 if there is no match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find within the string.
	 * @return the index before the first match of the pattern in the string, or -1 if there is no match.
	 * @see #indexAfter(String, String)
	 */
	public static int indexOf(String text, String regex) {
		return indexOf(text, Pattern.compile(regex));
	}

	/**
	 * Returns the index before the first match of the pattern in the string, or -1 if there is no match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find within the string.
	 * @return the index before the first match of the pattern in the string, or -1 if there is no match.
	 * @see #indexAfter(String, Pattern)
	 */
	public static int indexOf(String text, Pattern regex) {
		// Find the first match
		Matcher match = regex.matcher(text);
		// A match at the very start returns 0, so only -1 means no match.
		return match.find() ?
				// If one is found, return the start index
				match.start()
				// Otherwise return -1
				: -1;
	}

	/**
	 * Returns the index after the first match of the pattern in the string, or -1 if there is no match. After the first match if it's a zero-length match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find within the string.
	 * @return the index after the first match of the pattern in the string, or -1 if there is no match. After the first match if it's a zero-length match.
	 * @see #indexOf(String, String)
	 */
	public static int indexAfter(String text, String regex) {
		return indexAfter(text, Pattern.compile(regex));
	}

	/**
	 * Returns the index after the first match of the pattern in the string, or -1 if there is no match. After the first match if it's a zero-length match.
	 * 
	 * @param text the string.
	 * @param regex the regex pattern to find within the string.
	 * @return the index after the first match of the pattern in the string, or -1 if there is no match. After the first match if it's a zero-length match.
	 * @see #indexOf(String, Pattern)
	 */
	public static int indexAfter(String text, Pattern regex) {
		// Find the first match
		Matcher match = regex.matcher(text);
		// The end is exclusive: "b" in "abc" gives 2. For a zero-length match it equals the start.
		return match.find() ?
				// If one is found, return the end index
				match.end()
				// Otherwise return -1
				: -1;
	}

	/**
	 * Returns this string with all substrings matching the supplied regex pattern replaced with the supplied replacement string.
	 * 
	 * @param text the string.
	 * @param regex a precompiled regex pattern to replace.
	 * @param replacement the string to replace the found matches with.
	 * @return this string with all substrings matching the supplied regex pattern replaced with the supplied replacement string.
	 */
	public static String replaceAll(String text, Pattern regex, String replacement) {
		// As in Matcher.replaceAll, "$" and "\" in the replacement are group references and
		// escapes, not literal characters.
		return regex.matcher(text).replaceAll(replacement);
	}
}
