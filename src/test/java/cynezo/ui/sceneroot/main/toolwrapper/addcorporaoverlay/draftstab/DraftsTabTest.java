/*
 * Builds two unfinished corpora directly with Indexer and checks that the Drafts tab either
 * resumes a draft or finishes it as it is. In each draft one text is indexed and the other two are
 * recorded as still to do at commit. The program's tab lists both drafts; resuming one indexes its
 * pending texts, while marking the other finished keeps one text and records two as skipped. The
 * corpora folder is cleaned first, so these are the only corpora.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.draftstab;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.index.Indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Loads stopped after a checkpoint leave drafts, which the Drafts tab resumes, or finishes as they are. */
class DraftsTabTest {
    /**
     * A fresh temp folder per test holds the text files; the indexes go to the shared corpora
     * folder.
     */
    @TempDir
    Path dir;

    /** A corpus whose load stopped after a checkpoint following its first text. */
    private File makeDraft(String name) throws Exception {
        // Three texts, for example Resumed1.txt to Resumed3.txt, each containing cat.
        List<File> texts = List.of(dir.resolve(name + "1.txt").toFile(), dir.resolve(name + "2.txt").toFile(), dir.resolve(name + "3.txt").toFile());
        for (File text : texts) {
            Files.writeString(text.toPath(), "The cat in text " + text.getName() + ".");
        }
        File indexDir = new File(Constants.CORPORA_DIR, name);
        // Closing the indexer after commit leaves an index of one text whose commit lists the
        // other two texts' URIs as still to do, which is what makes the manager treat it as
        // unfinished.
        try (Indexer indexer = new Indexer(indexDir, new IndexUserInfo(name))) {
            indexer.index(texts.get(0), texts.get(0).getName());
            indexer.commit(List.of(), "", List.of(texts.get(1).toURI(), texts.get(2).toURI()));
        }
        return indexDir;
    }

    @Test
    void draftsAreResumedOrFinished() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        File resumed = makeDraft("Resumed");
        File finished = makeDraft("Finished");
        Scene scene = Fx.startProgram();
        // Index 3 selects the Drafts tab.
        Fx.run(() -> ((TabPane) scene.lookup("#tabPane")).getSelectionModel().select(3));
        // #table exists only once the tab's content is loaded, so the wait checks for it before
        // counting the two drafts.
        Fx.waitUntil(() -> scene.lookup("#table") != null && ((TableView<?>) scene.lookup("#table")).getItems().size() == 2, Duration.ofSeconds(30));
        @SuppressWarnings("unchecked")
        TableView<Corpus> table = (TableView<Corpus>) scene.lookup("#table");

        // Picks the draft by index folder, since the order of the rows is not relied on.
        Fx.run(() -> table.getSelectionModel().select(CorporaManager.getUnfinishedCorpora().stream().filter(c -> c.getIndexDir().equals(resumed)).findFirst().get()));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Resume"));
        Fx.waitUntil(() -> CorporaManager.getCorpora().size() == 1, Duration.ofSeconds(60));
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // the corpus was made
        // Resuming indexes the two pending texts: 1 + 2 = 3 files.
        assertEquals(3, CorporaManager.getCorpora().get(0).getNumberOfFiles());

        // Only Finished is left in the table, so row 0 is Finished.
        Fx.run(() -> table.getSelectionModel().select(0));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Mark as finished"));
        Fx.waitUntil(() -> CorporaManager.getCorpora().size() == 2, Duration.ofSeconds(60));
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // the texts skipped
        Corpus finishedCorpus = CorporaManager.getCorpora().stream().filter(c -> c.getIndexDir().equals(finished)).findFirst().get();
        // Marking it finished keeps the one indexed text and records the other two as skipped.
        assertEquals(1, finishedCorpus.getNumberOfFiles());
        assertEquals(2, finishedCorpus.getFilesSkipped().size());
        assertEquals(List.of(), CorporaManager.getUnfinishedCorpora());
    }
}
