package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;

/**
 * Interface implemented by tools that allow exporting their search results.
 */
public interface Savable {
    /**
     * @return true if this tool has search results
     */
    boolean hasSavableResults();

    /**
     * Save the search results to the given file.
     *
     * @param file the file to write the results to
     */
    void saveResults(File file);

}
