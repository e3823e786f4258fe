package cynezo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.util.Pair;

/**
 * A comparator that compares strings, but treats certain equivalence classes of strings as if all strings in the class have the same value when compared with each other.
 * 
 */
public class StringEquivalenceClassComparator implements Comparator<String> {

	private final boolean isCaseSensitive;
	private final Comparator<String> basicComparator;
	/**
	 * One pair per class of two or more: a pattern of every element but the first, and the first
	 * element as its replacement. Pairs are applied in order, so a later class can rewrite an
	 * earlier replacement.
	 */
	private final List<Pair<Pattern, String>> replacements;

	
	/**
	 * Constructs a new instance from equivalence classes.
	 * 
	 * @param isCaseSensitive set to {@code true} to make the comparisons case-sensitive, or {@code false} to make them case-insensitive.
	 * @param equivalenceClasses a vararg of some number of collections of strings that represent sets of strings that should all be compared as if they were this same string.
	 */
	public StringEquivalenceClassComparator(boolean isCaseSensitive, Collection<String>... equivalenceClasses) {
		this.isCaseSensitive = isCaseSensitive;
		this.basicComparator = isCaseSensitive ? String::compareTo : String.CASE_INSENSITIVE_ORDER;
		
		// For each equivalence class, putting every element in a regex match alternatives list, except the first, which is used as the replacement:
		replacements = new ArrayList<>(equivalenceClasses.length);
		for (Collection<String> equivalenceClass : equivalenceClasses) {
			// Classes of zero or one element have nothing to replace and are skipped.
			if (equivalenceClass.size() > 1) {
				// Get the first element, and iterate through the rest
				Iterator<String> iterator = equivalenceClass.iterator();
				// The replacement is the first element in the collection's iteration order, so an
				// unordered collection gives no fixed choice.
				final String replacementString = iterator.next();
				
				StringBuilder regexBuilder = new StringBuilder();
				while (iterator.hasNext()) {
					// Put a pipe character to separate alternatives, then append a quoted alternative element:
					if (!regexBuilder.isEmpty()) {
						regexBuilder.append('|');
					}
					// Quoted so elements match literally. Earlier alternatives win at the same
					// position, so with "ab" listed before "abc", the text "abc" becomes the
					// replacement plus "c".
					regexBuilder.append(Pattern.quote(iterator.next()));
				}
				// UNICODE_CASE extends case-insensitive matching beyond ASCII.
				final Pattern replacementRegex = Pattern.compile(regexBuilder.toString(), isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				
				replacements.add(new Pair<>(replacementRegex, replacementString));
			}
		}
	}

	
	/**
	 * Returns the normalised form of this string, with replacements applied.
	 * 
	 * @param str the string to normalise.
	 * @return the normalised form of this string, with replacements applied.
	 */
	public String normalize(String str) {
		// Apply replacements:
		str = applyReplacements(str);
		// Lowercase if not case-sensitive:
		return isCaseSensitive ?
				str
				: str.toLowerCase(Locale.ROOT);
	}

	/**
	 * Compare the given strings, applying replacements and respecting case sensitivity.
	 */
	@Override
	public int compare(String string1, String string2) {
		// Case is left to basicComparator here; unlike normalize, no lowercasing is done.
		return basicComparator.compare(applyReplacements(string1), applyReplacements(string2));
	}

	/**
	 * Returns the given string with replacements applied.
	 * 
	 * @param str the string to apply the replacements to.
	 * @return the string with replacements applied.
	 */
	private String applyReplacements(String str) {
		for (Pair<Pattern, String> replacement : replacements) {
			// Substrings are replaced, not whole strings: with the class ["colour", "color"],
			// "colors" becomes "colours".
			str = RegexUtil.replaceAll(str, replacement.getKey(), replacement.getValue());
		}
		return str;
	}
}
