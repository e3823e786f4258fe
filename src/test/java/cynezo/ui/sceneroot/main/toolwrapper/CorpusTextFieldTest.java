/*
 * Drives the corpus chooser of the running program through three scenarios, run in a fixed order,
 * on one corpus named Demo: adding a text to it, exporting it to a 7z archive, and deleting it.
 * Before the UI starts, the setup indexes two texts into Demo with the command-line indexer, so
 * the program finds exactly one corpus. The tests share the static scene, field and temp folder,
 * and each one relies on the state the previous one left. Test 1 grows Demo to three files, test 2
 * expects three in the export, and test 3 deletes the enlarged Demo.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ui.node.pathchooser.MultiPathChooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The actions on a corpus in the corpus chooser of a tool: add texts to it, export it, delete it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CorpusTextFieldTest {
    /**
     * JUnit creates this static folder once for the whole class, so texts written in one test and
     * the Demo.7z archive stay available to later tests.
     */
    @TempDir
    static Path dir;
    static Scene scene;
    static CorpusTextField corpusTextField;

    @BeforeAll
    static void startWithOneCorpus() throws Exception {
        // Empties the shared corpora folder so Demo is the only corpus and get(0) always means
        // Demo.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.createDirectory(dir.resolve("texts"));
        Files.writeString(dir.resolve("texts/a.txt"), "The cat sat on the mat.");
        Files.writeString(dir.resolve("texts/b.txt"), "A cat and a dog met.");
        // Builds Demo on disk before the program starts, so the program's own loading of corpora
        // picks it up.
        CommandLineKwic.main(new String[]{"-index", dir.resolve("texts").toString(), new File(Constants.CORPORA_DIR, "Demo").getPath()});
        scene = Fx.startProgram();
        // lookup returns the first node in the scene with this style class.
        corpusTextField = (CorpusTextField) scene.lookup(".corpus-text-field");
    }

    /**
     * Counts matching documents in any index folder, but parses the query with the first listed
     * corpus's parser, even when it searches the extracted copy.
     */
    static int hits(File indexDir, String query) throws Exception {
        return new IndexSearcher(indexDir).search(CorporaManager.getCorpora().get(0).getQueryParser().parse(query)).docExtents.size();
    }

    @Test
    @Order(1)
    void addedTextsBecomeSearchable() throws Exception {
        Files.writeString(dir.resolve("c.txt"), "The owl and the cat went to sea.");
        Corpus demo = CorporaManager.getCorpora().get(0);
        // Builds a cell graphic for Demo through the field's factory and fires its edit button,
        // which brings up the view that holds #fileSelector.
        Fx.run(() -> ((Button) corpusTextField.cellGraphicFactoryProperty.get().apply(demo).lookup(".edit-button")).fire());
        // Fills the chooser's file list directly rather than through a file dialog.
        Fx.run(() -> ((MultiPathChooser) scene.lookup("#fileSelector")).files.setAll(List.of(dir.resolve("c.txt").toFile())));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Add texts"));
        // Adding texts must leave one listed corpus that holds three files: a.txt, b.txt and
        // c.txt.
        Fx.waitUntil(() -> CorporaManager.getCorpora().size() == 1 && CorporaManager.getCorpora().get(0).getNumberOfFiles() == 3, Duration.ofSeconds(60));
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // the corpus was made
        assertEquals(List.of(), Fx.dialogs()); // and no errors

        Corpus enlarged = CorporaManager.getCorpora().get(0);
        assertSame(enlarged, corpusTextField.getCorpus()); // the tool moved on to the enlarged corpus
        // Only c.txt mentions the owl.
        assertEquals(1, hits(enlarged.getIndexDir(), "owl"));
        // All three texts contain cat, so there are 3 hits.
        assertEquals(3, hits(enlarged.getIndexDir(), "cat"));
    }

    @Test
    @Order(2)
    void anExportedCorpusHoldsItsTexts() throws Exception {
        Corpus demo = CorporaManager.getCorpora().get(0);
        CommandInvoker.invoke(new ExportCorpusCommand(demo, dir.toFile()));
        Fx.press(Fx.dialog(".information"), ButtonType.OK); // where it was exported to

        File extracted = dir.resolve("extracted").toFile();
        try (SevenZFile archive = new SevenZFile(dir.resolve("Demo.7z").toFile())) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (SevenZArchiveEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry()) {
                File file = new File(extracted, entry.getName());
                // Entries sit under a Demo folder, so parent folders must exist before each file
                // is written.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), archive.getInputStream(entry).readAllBytes());
            }
        }
        // Opening the extracted Demo folder as a Corpus shows that the archive holds a whole index
        // with all three texts.
        assertEquals(3, new Corpus(new File(extracted, "Demo")).getNumberOfFiles());
        assertEquals(3, hits(new File(extracted, "Demo"), "cat"));
    }

    @Test
    @Order(3)
    void aDeletedCorpusIsGone() throws Exception {
        Files.writeString(dir.resolve("d.txt"), "Another text.");
        File other = new File(Constants.CORPORA_DIR, "Other");
        // Indexes the single file d.txt into a second corpus, Other, and reloadCorpus makes the
        // manager list it, so the tool has a corpus to switch to.
        CommandLineKwic.main(new String[]{"-index", dir.resolve("d.txt").toString(), other.getPath()});
        CorporaManager.reloadCorpus(other);
        Corpus demo = corpusTextField.getCorpus();

        // Runs on the FX thread because the command also changes the field's corpus.
        Fx.run(() -> CommandInvoker.invoke(new DeleteCorpusCommand(corpusTextField, demo)));

        assertFalse(demo.getIndexDir().exists());
        assertFalse(CorporaManager.getCorpora().contains(demo));
        // Other is the only corpus left, so the field must now show it.
        assertEquals(other, corpusTextField.getCorpus().getIndexDir()); // the tool switched away
        assertTrue(other.isDirectory());
    }
}
