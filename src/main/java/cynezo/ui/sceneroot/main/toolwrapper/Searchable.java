package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;

import cynezo.corpus.Corpus;

/**
 * Interface implemented by Tools to enable normal and headless search.
 * Also enables the implementing class to export its search results.
 */
public interface Searchable extends Savable {

    ReadOnlyObjectProperty<Corpus> getCorpusProperty();

    /**
     * Returns the property's value at call time, so callers that need later changes should observe
     * getCorpusProperty instead.
     */
    default Corpus getCorpus () {
        return getCorpusProperty().get();
    }

    String getQueryString();

    /**
     * Performs a search with the provided query string.
     *
     * @param queryString the string to search for
     */
    void search(String queryString);

    /**
     * Performs a headless search for each of the given query strings.
     */
    void headlessSearch(List<String> queryStrings, File outputFile);

    /**
     * Forces or ask the tool to shut down.
     */
    void shutdown();
}
