/*
 * Stores an annotation template as a map from attribute names to values, with category, color and
 * border color read from fixed keys. Jackson serializes the map field directly instead of going
 * through the getters.
 */
package cynezo.corpus.userannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AnnotationTemplate {
	private final Map<String, String> attributes;

	public AnnotationTemplate(@JsonProperty("attributes") Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Puts category and color first, then the extra name-value pairs in order. A repeated name
	 * overwrites its earlier value. An odd count is rejected; for example, three extras would
	 * leave one name without a value.
	 */
	public AnnotationTemplate(String category, String color, String... additionalAttributeNamesAndValues) {
		if (additionalAttributeNamesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Argument has odd length: " + Arrays.toString(additionalAttributeNamesAndValues));
		}

		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("category", category);
		attributes.put("color", color);

		for (int i = 0; i < additionalAttributeNamesAndValues.length; i += 2) {
			attributes.put(additionalAttributeNamesAndValues[i], additionalAttributeNamesAndValues[i + 1]);
		}

		this.attributes = attributes;
	}

	public Map<String, String> getAttributes() {
		// Returns a copy in insertion order, so changes to it do not reach this template's
		// attributes.
		return new LinkedHashMap<>(attributes);
	}

	public String getCategoryName() {
		return getAttribute("category");
	}

	public String getColor() {
		return getAttribute("color");
	}

	public String getBorderColor() {
		return getAttribute("border-color");
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}
}
