/*
 * Holds a named annotation category with an observable list of annotation templates, and can build
 * categories pre-filled with one template per default highlight color.
 */
package cynezo.corpus.userannotation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import cynezo.util.collection.CollectionUtil;

public class AnnotationCategory {
	private static final List<String> DEFAULT_TEMPLATE_COLORS =
			List.of("RedHighlight", "OrangeHighlight", "GreenHighlight", "BlueHighlight", "PurpleHighlight", "GrayHighlight");

	private final String name;

	private final ObservableList<AnnotationTemplate> templates;

	public static AnnotationCategory createCategoryWithDefaultTemplates(String name) {
		return new AnnotationCategory(name, getDefaultTemplates(name));
	}

	/**
	 * Builds one template per color in the list, in list order, so six templates. Each attribute
	 * map puts the category first when a name is given, then the color. A null name leaves the
	 * category key out entirely.
	 */
	public static List<AnnotationTemplate> getDefaultTemplates(String categoryName) {
		return CollectionUtil.map(DEFAULT_TEMPLATE_COLORS, color -> {
			Map<String, String> attributes = new LinkedHashMap<>();
			// This attribute should be the first one.
			if (categoryName != null) {
				attributes.put("category", categoryName);
			}
			attributes.put("color", color);
			return new AnnotationTemplate(attributes);
		});
	}

	public AnnotationCategory(String name) {
		this(name, CollectionUtil.listOf());
	}

	@SuppressWarnings("unused")
	private AnnotationCategory(@JsonProperty("name") String name, @JsonProperty("templates") List<AnnotationTemplate> templates) {
		this.name = name;
		this.templates = FXCollections.observableArrayList(templates);
	}

	public String getName() {
		return name;
	}

	public ObservableList<AnnotationTemplate> getTemplates() {
		return templates;
	}
}
