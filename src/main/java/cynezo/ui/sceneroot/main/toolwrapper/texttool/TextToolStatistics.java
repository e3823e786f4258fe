/*
 * Holds three nullable integer totals for the Text tool: search hits, search file hits and text
 * hits. They are public JavaFX properties, so views can bind to them directly, and the getters and
 * setters read and write the same property values. Each total starts as null rather than zero, so
 * an unset total can be told apart from a count of zero.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Utility class to keep track of the totals in the Text tool.
 */
public class TextToolStatistics {

    public final ObjectProperty<Integer> searchHitsProperty = new SimpleObjectProperty<>(null);
    public final ObjectProperty<Integer> searchFileHitsProperty = new SimpleObjectProperty<>(null);
    public final ObjectProperty<Integer> textHitsProperty = new SimpleObjectProperty<>(null);

    public Integer getSearchHits() {
        return searchHitsProperty.get();
    }

    public void setSearchHits(Integer value) {
        searchHitsProperty.set(value);
    }

    public Integer getSearchFileHits() {
        return searchFileHitsProperty.get();
    }

    public void setSearchFileHits(Integer value) {
        searchFileHitsProperty.set(value);
    }

    public Integer getTextHits() {
        return textHitsProperty.get();
    }

    public void setTextHits(Integer value) {
        textHitsProperty.set(value);
    }

}
