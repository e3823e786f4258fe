/*
 * Shared contract for wizard tool option panels: report validity, hold corpus and subcorpus
 * choices, and build a headless search writing into a directory.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;

public interface ToolOptionsView {

    ReadOnlyBooleanProperty getValidProperty();
    boolean isValid();

    HeadlessSearch getHeadlessSearch(File outputDir);

    Corpus getCorpus();
    void setCorpus(Corpus corpus);

    Subcorpus getSubcorpus();
    void setSubcorpus(Subcorpus subcorpus);
}
