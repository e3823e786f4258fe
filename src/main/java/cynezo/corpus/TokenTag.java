/*
 * A named per-token annotation that can compute its value for a token and translate a value back
 * into (tag name, regex) query pairs. Jackson sees fields plus the "name" property, and picks
 * Supraunit or TokenTag by deduction from the properties present. Plain tags are their own only
 * base tag and are always translatable; Supraunit overrides those methods and translate, while
 * getValue handles both kinds itself. Equality rests on class and canonical name only.
 */
package cynezo.corpus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.ui.util.i18n.InternationallyNamedBase;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.collection.CollectionUtil;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.DEFAULT,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = TokenTag.class)
@JsonSubTypes({
		@JsonSubTypes.Type(value = Supraunit.class)
})
public class TokenTag extends InternationallyNamedBase {

	public static final TokenTag WORD_TOKEN_TAG = new TokenTag("word");
	public static final TokenTag LOWERCASE_WORD_TOKEN_TAG = new TokenTag(new InternationalString("wordTokenTag.lowercase"));
	@JsonCreator
	public TokenTag(@JsonProperty("name") String name) {
		this(
				name.equals("word") // Should always match the canonical "word" token tag name
						? new QuasiMutableString("word", I18n.getMessageProperty("wordTokenTag"))
						: new QuasiMutableString(name)
		);
	}

	public TokenTag(QuasiMutableString internationalName) {
		super(internationalName);
	}

	@Override
	@JsonProperty("name")
	public String getCanonicalName() {
		return super.getCanonicalName();
	}

	public String getValue(String word, Map<String, String> attributes, Corpus corpus) {
		// Equality requires the same class, so a Supraunit named "word" never takes this branch.
		if (this.equals(WORD_TOKEN_TAG)) {
			return word;
		}
		if (this.equals(LOWERCASE_WORD_TOKEN_TAG)) {
			// Locale.ROOT keeps lowercasing independent of the user's default locale.
			return word.toLowerCase(Locale.ROOT);
		}
		if (!(this instanceof Supraunit)) {
			// Plain tags read the attribute named by their canonical name; a missing attribute
			// gives null.
			return attributes.get(this.getCanonicalName());
		}
		// Each mapped tag's value is computed recursively, run through its replacements, and
		// joined with "_". For example, parts "NN1" and "N" give "NN1_N", the form
		// Supraunit.translate splits apart.
		return ((Supraunit) this).tokenTagMappings.stream()
				.map(mapping -> {
					TokenTag mappingTag = corpus.getTokenTag(mapping.tokenTagName).orElseThrow();
					String tagValue = mappingTag.getValue(word, attributes, corpus);
					return mapping.applyReplacements(tagValue);
				})
				.collect(Collectors.joining("_"));
	}

	public List<TokenTag> getBaseTokenTags(Corpus corpus) {
		return CollectionUtil.listOf(this);
	}

	public boolean isTranslatable(Corpus corpus) {
		return true;
	}

	public List<Pair<String, String>> translate(String tokenTagValue) {
		return CollectionUtil.listOf(new Pair<>(this.getCanonicalName(), tokenTagValue));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Comparing classes keeps a TokenTag and a Supraunit with the same name unequal, while
		// hashCode still uses only the name, which is consistent.
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		TokenTag otherTokenTag = (TokenTag) other;
		return this.getCanonicalName().equals(otherTokenTag.getCanonicalName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getCanonicalName());
	}

	@Override
	public String toString() {
		return this.getCanonicalName();
	}

}
