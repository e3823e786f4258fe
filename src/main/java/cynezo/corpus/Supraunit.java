/*
 * A token tag whose value is built from several other token tags, one per mapping. Each part is
 * transformed by its mapping's regex replacements, and the parts are joined with underscores in
 * TokenTag.getValue. Supraunit reports which plain tags it ultimately rests on and whether a
 * composite value can be turned back into per-tag query constraints. It performs that translation
 * by splitting the value on underscores.
 */
package cynezo.corpus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;

public class Supraunit extends TokenTag {

	public final List<TokenTagMapping> tokenTagMappings;

	@JsonCreator
	public Supraunit(@JsonProperty("name") String name, @JsonProperty("tokenTagMappings") List<TokenTagMapping> tokenTagMappings) {
		super(name);
		this.tokenTagMappings = tokenTagMappings;
	}

	@Override
	public List<TokenTag> getBaseTokenTags(Corpus corpus) {
		return CollectionUtil.flatMap(
				tokenTagMappings,
				mapping -> corpus.getTokenTag(mapping.tokenTagName).orElseThrow().getBaseTokenTags(corpus));
	}

	@Override
	public boolean isTranslatable(Corpus corpus) {
		// Translation needs every part to be a non-supraunit tag whose replacements either keep
		// the whole value or keep only its first character. Other replacements can't be inverted
		// into a query regex.
		return tokenTagMappings.stream()
				.allMatch(
						mapping -> {
							TokenTag tag = corpus.getTokenTag(mapping.tokenTagName).orElseThrow();
							return !(tag instanceof Supraunit)
								&& mapping.replacements.stream()
										.allMatch(
												rep -> TokenTagMapping.RegexReplacement.isIdentityReplacement(rep)
														|| TokenTagMapping.RegexReplacement.isReplacementWithFirstCharacter(rep)
										);
						}
				);
	}

	@Override
	public List<Pair<String, String>> translate(String tokenTagValue) {
		// The -1 limit keeps trailing empty parts, so "NN_" splits into two parts and the count
		// check sees both.
		String[] valueParts = tokenTagValue.split("_", -1);
		if (valueParts.length != this.tokenTagMappings.size()) {
			throw new IllegalArgumentException("Expected \"" + tokenTagValue + "\" to have " + this.tokenTagMappings.size() + " parts, but found " + valueParts.length + ".");
		}
		List<Pair<String, String>> translation = new ArrayList<>();
		for (int i = 0; i < valueParts.length; i++) {
			String regex = Escaper.escapeCharactersForLiteralRegex(Escaper.escapeDoubleQuotesForQuery(valueParts[i]));
			// A first-character part must be at most one character. For example, part "N" becomes
			// regex "N.*", matching any value starting with N, while an empty part stays an empty
			// regex.
			if (tokenTagMappings.get(i).replacements.stream().anyMatch(TokenTagMapping.RegexReplacement::isReplacementWithFirstCharacter)) {
				if (valueParts[i].length() > 1) {
					throw new IllegalArgumentException("Expected \"" + valueParts[i] + "\" in \"" + tokenTagValue + "\" to be at most 1 character.");
				} else if (valueParts[i].length() == 1) {
					regex += ".*";
				}
			}
			translation.add(new Pair<>(tokenTagMappings.get(i).tokenTagName, regex));
		}
		return translation;
	}

}
