/*
 * Holds four observable, nullable counts: the hits and distinct texts of a search, and the same
 * two counts after column filtering. Null means the count is not known, and the view's bindings
 * react to it, for example by keeping the summary button disabled and the filter label hidden.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Keeps track of the hit and text counts of a search, before and after filtering.
 */
public class KwicStatistics {

    /**
     * Search counts stay null until index search results arrive, and are reset to null when the
     * search is cleared.
     */
    public final ObjectProperty<Integer> searchHitsProperty = new SimpleObjectProperty<>(null);
    public final ObjectProperty<Integer> searchFileHitsProperty = new SimpleObjectProperty<>(null);
    /**
     * Filter counts are null whenever no column filter is set, which is how the view and the saved
     * header tell that filtering is off.
     */
    public final ObjectProperty<Integer> filterHitsProperty = new SimpleObjectProperty<>(null);
    public final ObjectProperty<Integer> filterFileHitsProperty = new SimpleObjectProperty<>(null);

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

    public Integer getFilterHits() {
        return filterHitsProperty.get();
    }

    public void setFilterHits(Integer value) {
        filterHitsProperty.set(value);
    }

    public Integer getFilterFileHits() {
        return filterFileHitsProperty.get();
    }

    public void setFilterFileHits(Integer value) {
        filterFileHitsProperty.set(value);
    }

}
