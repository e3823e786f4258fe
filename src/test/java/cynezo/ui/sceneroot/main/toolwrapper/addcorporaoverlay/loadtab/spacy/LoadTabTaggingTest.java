/*
 * Drives the Load tab as a user would, through the program's own dialogs. It points Miniconda's
 * install directory into the test's temporary folder and writes three input files. It then
 * installs spaCy, downloads a grammatical model and installs PyMUSAS, answering each dialog in the
 * order it appears and waiting for each result before the next step. It builds a corpus named
 * Tagged from the files and counts query hits on its index. Last, it opens and closes an Indexer
 * and checks that no process beyond those already running before is left.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.Corpus;
import cynezo.corpus.CorporaManager;
import cynezo.ir.index.Indexer;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.preferences.MinicondaPreferences;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.pathchooser.MultiPathChooser;
import indexmetadata.IndexUserInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A new user, in the Load tab, installs (the stand-ins of) Miniconda and spaCy from the install prompt, a grammatical
 * tagger from the model dialog and PyMUSAS, and loads a corpus with grammatical and semantic tagging, whose tags
 * answer queries.
 */
class LoadTabTaggingTest {
    /**
     * Each wait fails with an AssertionError after 60 seconds, listing the dialogs still open.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    /**
     * A fresh folder for each run; it holds the Miniconda install directory and the three input
     * files.
     */
    @TempDir
    Path dir;

    @Test
    void aCorpusIsLoadedWithTaggersInstalledFromTheLoadTab() throws Exception {
        StandInServer.start();
        // With the corpora folder emptied first, the corpus created below is the only one, so
        // index 0 later finds it.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        MinicondaPreferences miniconda = PreferencesManager.getMiniconda();
        miniconda.setInstallationDir(dir.resolve("miniconda").toFile());
        PreferencesManager.setMiniconda(miniconda);
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat & slept.\nA happy child sings.");
        Files.writeString(dir.resolve("b.xml"), "<text><s>The old man loved his cats.</s></text>");
        Files.writeString(dir.resolve("c.txt"), " \n"); // nothing to tag
        Scene scene = Fx.startProgram();
        // Index 1 is the Load tab; its content is only read once the wait below shows the check
        // box exists and the tab pane is enabled again.
        Fx.run(() -> ((TabPane) scene.lookup("#tabPane")).getSelectionModel().select(1));
        Fx.waitUntil(() -> scene.lookup("#spacyCheckBox") != null && !scene.lookup("#tabPane").isDisabled(), WAIT);
        Node loadTab = Fx.call(() -> ((TabPane) scene.lookup("#tabPane")).getTabs().get(1).getContent());
        CheckBox spacyCheckBox = (CheckBox) loadTab.lookup("#spacyCheckBox");
        CheckBox pymusasCheckBox = (CheckBox) loadTab.lookup("#pymusasCheckBox");
        SpacyModelComboBox spacyModels = (SpacyModelComboBox) loadTab.lookup("#spacyModelComboBox");

        // Ticking the box brings up a YES prompt and then an OK message; the box is read back only
        // after both, so the test goes on once the install's outcome has been applied.
        Fx.run(() -> spacyCheckBox.setSelected(true));
        Fx.answer(ButtonType.YES, WAIT);
        Fx.answer(ButtonType.OK, WAIT);
        Fx.waitUntil(spacyCheckBox::isSelected, WAIT);

        // Picking the last entry of the model list opens the model download dialog.
        Fx.run(() -> spacyModels.setValue(spacyModels.getItems().get(spacyModels.getItems().size() - 1)));
        // The dialog opens before its table is filled, so the wait also needs at least one row;
        // the modelDialog() check comes first so table() is never called without a dialog.
        Fx.waitUntil(() -> modelDialog() != null && !table().getRoot().getChildren().isEmpty(), WAIT);
        Fx.run(() -> table().getSelectionModel().select(0));
        Node modelBox = Fx.call(() -> modelDialog().getScene().lookup("#downloadableModelBox"));
        // The first check box inside the downloadable-model box is ticked before Download is
        // clicked.
        Fx.run(() -> ((CheckBox) modelBox.lookup(".check-box")).setSelected(true));
        Fx.click(Fx.labeled(modelBox, Button.class, "Download"));
        Fx.answer(ButtonType.OK, WAIT);
        Fx.answer(ButtonType.CLOSE, WAIT);
        // Passes only once the combo box holds version 3.8.0 of en_core_web_sm, after the OK and
        // CLOSE dialogs are answered.
        Fx.waitUntil(() -> new SpacyModel("en_core_web_sm", "3.8.0").equals(spacyModels.getModel()), WAIT);

        Fx.run(() -> pymusasCheckBox.setSelected(true));
        Fx.answer(ButtonType.YES, WAIT);
        Fx.answer(ButtonType.OK, WAIT);
        Fx.waitUntil(pymusasCheckBox::isSelected, WAIT);

        // c.txt holds only a space and a newline, so the hits below come from a.txt and b.xml.
        Fx.run(() -> ((MultiPathChooser) loadTab.lookup("#fileSelector")).files.setAll(List.of(dir.resolve("a.txt").toFile(), dir.resolve("b.xml").toFile(), dir.resolve("c.txt").toFile())));
        Fx.run(() -> ((TextField) loadTab.lookup("#nameTextField")).setText("Tagged"));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Create corpus"));
        Fx.answer(ButtonType.OK, WAIT); // the suggested semantic tagger
        Fx.waitUntil(() -> !CorporaManager.getCorpora().isEmpty(), WAIT);
        // Closes any dialog still open after the corpus appears.
        Fx.dialogs();

        Corpus corpus = CorporaManager.getCorpora().get(0);
        // Five noun hits are expected: cat, mat and child in a.txt, man and cats in b.xml.
        assertEquals(5, hits(corpus, "[pos=\"NN.*\"]"));
        // One hit: "sings" in a.txt, whose headword is "sing".
        assertEquals(1, hits(corpus, "[hw=\"sing\"]"));
        assertEquals(2, hits(corpus, "[sem=\"L2.*\"]"));

        // A load that is cancelled closes its indexer unfinished: the tagger it started ends too
        Set<ProcessHandle> before = ProcessHandle.current().descendants().collect(Collectors.toSet());
        // The set of processes is taken before the indexer opens, so the wait below only waits for
        // processes that began after that point.
        new Indexer(null, dir.resolve("cancelled").toFile(), new IndexUserInfo("Cancelled"), spacyModels.getModel(), null).close();
        Fx.waitUntil(() -> ProcessHandle.current().descendants().allMatch(before::contains), WAIT);
    }

    /**
     * Returns null while no window holds the download dialog, so it can be polled inside
     * waitUntil; it must run on the JavaFX thread.
     */
    private static Window modelDialog() {
        return Window.getWindows().stream().filter(window -> window.getScene() != null
                && window.getScene().lookup("#spacy-model-download-dialog") != null).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static TreeTableView<DownloadableSpacyModel> table() {
        // The unchecked cast is needed because lookup returns a Node; a NullPointerException
        // follows if the dialog is not open.
        return (TreeTableView<DownloadableSpacyModel>) modelDialog().getScene().lookup("#downloadTable");
    }

    private static int hits(Corpus corpus, String query) throws Exception {
        // The count is the number of match extents the search returns, so two matches in one text
        // count as two.
        return new IndexSearcher(corpus.getIndexDir()).search(corpus.getQueryParser().parse(query)).docExtents.size();
    }
}
