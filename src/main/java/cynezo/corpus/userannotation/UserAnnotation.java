/*
 * Holds one annotation as a corpus extent plus a map of string attributes, some of them reserved:
 * category, color and border-color. Jackson reads and writes the fields directly, ignores getters
 * and setters, and skips unknown JSON properties. The constructor is the one Jackson uses to build
 * an instance from the "extent" and "attributes" properties.
 */
package cynezo.corpus.userannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import cynezo.ir.search.indexsearch.CorpusExtent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class UserAnnotation {
    public static final String CATEGORY_ATTRIBUTE = "category";
    /**
     * Package-private, unlike the category key, so only this package uses the color keys.
     */
    static final String COLOR_ATTRIBUTE = "color";
    static final String BORDER_COLOR_ATTRIBUTE = "border-color";

    private final CorpusExtent extent;
    /**
     * Stored as passed in, with no copy and no null check, so getAttribute fails if Jackson or a
     * caller supplies null.
     */
    private final Map<String, String> attributes;

    public UserAnnotation(@JsonProperty("extent") CorpusExtent extent,
                          @JsonProperty("attributes") Map<String, String> attributes) {
        this.extent = extent;
        this.attributes = attributes;
    }

    public CorpusExtent getExtent() {
        return extent;
    }

    /**
     * Returns a fresh LinkedHashMap each call, so callers can change it without touching this
     * annotation; the order of entries follows the stored map.
     */
    public Map<String, String> getAttributes() {
        return new LinkedHashMap<>(attributes);
    }

    public String getCategory() {
        return getAttribute(CATEGORY_ATTRIBUTE);
    }

    public String getColor() {
        return getAttribute(COLOR_ATTRIBUTE);
    }

    public String getBorderColor() {
        return getAttribute(BORDER_COLOR_ATTRIBUTE);
    }

    /**
     * Returns null for an attribute that is not set, which is also how getColor and getBorderColor
     * report a missing color.
     */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }
}
