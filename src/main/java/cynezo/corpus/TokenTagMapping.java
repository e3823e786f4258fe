/*
 * Names a token tag that feeds one part of a supraunit and lists the regex replacements applied,
 * in order, to that tag's value. The nested RegexReplacement holds one regex/replacement pair and
 * recognises the two patterns Supraunit can invert: keeping the whole value and keeping its first
 * character. Both classes compare by value, so replacements can be checked against the shared
 * constants.
 */
package cynezo.corpus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TokenTagMapping {

	public final String tokenTagName;
	public final List<RegexReplacement> replacements;

	/**
	 * Pairs regexes with replacement strings by index, so the two lists must be the same length.
	 * The assert only fires when assertions are enabled.
	 */
	public TokenTagMapping(String tokenTagName, List<String> regexesToReplace, List<String> replacementStrings) {
		this.tokenTagName = tokenTagName;
		assert regexesToReplace.size() == replacementStrings.size();
		this.replacements = new ArrayList<>();
		for (int i = 0; i < regexesToReplace.size(); i++) {
			this.replacements.add(new RegexReplacement(regexesToReplace.get(i), replacementStrings.get(i)));
		}
	}

	public TokenTagMapping(String tokenTagName) {
		// List.of() is immutable, so a mapping built this way has no replacements and can never
		// gain any.
		this(tokenTagName, List.of());
	}

	@JsonCreator
	public TokenTagMapping(@JsonProperty("tokenTagName") String tokenTagName, @JsonProperty("replacements") List<RegexReplacement> replacements) {
		this.tokenTagName = tokenTagName;
		this.replacements = replacements;
	}

	public String applyReplacements(String str) {
		for (RegexReplacement regexReplacement : replacements) {
			try {
				// Each replacement sees the previous one's output; e.g.
				// KEEP_FIRST_CHAR_REPLACEMENT turns "NN1" into "N".
				str = str.replaceAll(regexReplacement.regex, regexReplacement.replacement);
			} catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
				// An invalid regex or replacement leaves the value unchanged
			}
		}
		return str;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		TokenTagMapping otherMapping = (TokenTagMapping) other;
		return Objects.equals(this.tokenTagName, otherMapping.tokenTagName)
				&& Objects.equals(this.replacements, otherMapping.replacements);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.tokenTagName, this.replacements);
	}

	public static class RegexReplacement {

		public static RegexReplacement IDENTITY_REPLACEMENT = new RegexReplacement("^.*$", "$0");

		public static RegexReplacement KEEP_FIRST_CHAR_REPLACEMENT = new RegexReplacement("^(.).*$", "$1");

		/**
		 * Uses equals, so only the exact "^.*$" / "$0" spelling counts as identity.
		 */
		static boolean isIdentityReplacement(RegexReplacement regexReplacement) {
			return regexReplacement.equals(IDENTITY_REPLACEMENT);
		}

		static boolean isReplacementWithFirstCharacter(RegexReplacement regexReplacement) {
			// Unlike the identity check, this accepts the regex with or without the trailing $, so
			// both spellings count as invertible for Supraunit.
			return (regexReplacement.regex.equals("^(.).*$") || regexReplacement.regex.equals("^(.).*"))
				   && regexReplacement.replacement.equals("$1");
		}
		public final String regex;
		public final String replacement;

		@JsonCreator
		public RegexReplacement(@JsonProperty("regex") String regex, @JsonProperty("replacement") String replacement) {
			this.regex = regex;
			this.replacement = replacement;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			RegexReplacement otherReplacement = (RegexReplacement) other;
			return Objects.equals(this.regex, otherReplacement.regex)
					&& Objects.equals(this.replacement, otherReplacement.replacement);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.regex, this.replacement);
		}
	}

}
