/*
 * Empties the shared corpora folder, then fills it with a folder that is not a corpus and a real
 * index whose metadata names an older version. It starts the program and answers its start-up
 * dialogs: a checklist of folders to delete, an information dialog, then a checklist of corpora to
 * upgrade. Afterwards it checks that the junk folder is gone, that the version in metadata.tsv was
 * rewritten, and that the upgraded corpus still finds "cat" in both texts.
 */
package cynezo.corpus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.util.file.TsvUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** At start, the user is asked about the unusable folders in the corpora folder: junk is deleted, an outdated corpus upgraded. */
class CorporaManagerTest {
    @TempDir
    Path dir;

    @Test
    void junkIsDeletedAndAnOutdatedCorpusIsUpgraded() throws Exception {
        // CORPORA_DIR is the program's own data folder, not a temporary one, so leftovers from
        // other tests are removed; this keeps each checklist down to the single folder made here.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        File junk = new File(Constants.CORPORA_DIR, "junk");
        junk.mkdir();
        // "Old" is not created here; the -index run below builds the index in it.
        File old = new File(Constants.CORPORA_DIR, "Old");
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat.");
        Files.writeString(dir.resolve("b.txt"), "A cat and a dog met.");
        CommandLineKwic.main(new String[]{"-index", dir.toString(), old.getPath()});
        // Rewriting the recorded version to an older one makes an otherwise current index count as
        // outdated, so the program offers to upgrade it.
        TsvUtil.setValue(new File(old, "metadata.tsv"), "cynezoVersion", "5.5.0");

        Fx.startProgram();
        checkAllAndPressOk(); // the folders that are not corpora
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // they were deleted
        checkAllAndPressOk(); // the outdated corpora
        // The upgrade is not done when OK has been pressed, so the test polls until the corpus
        // list is filled; dialogs() then closes any dialog still open.
        Fx.waitUntil(() -> !CorporaManager.getCorpora().isEmpty(), Duration.ofSeconds(60));
        Fx.dialogs();

        assertFalse(junk.exists());
        assertEquals("5.5.1.3", TsvUtil.readValue(new File(old, "metadata.tsv"), "cynezoVersion"));
        Corpus corpus = CorporaManager.getCorpora().get(0);
        assertEquals(old, corpus.getIndexDir());
        // a.txt and b.txt each hold "cat" once, so the search gives 2 document extents.
        assertEquals(2, new IndexSearcher(old).search(corpus.getQueryParser().parse("cat")).docExtents.size());
    }

    /**
     * Only the first checkbox is ticked, which covers the whole list here because each dialog
     * lists exactly one folder.
     */
    private static void checkAllAndPressOk() throws Exception {
        DialogPane dialog = Fx.dialog("#checkableList");
        Fx.run(() -> ((CheckBox) ((Pane) dialog.lookup("#checkableList")).getChildren().get(0)).fire());
        Fx.press(dialog, ButtonType.OK);
    }
}
