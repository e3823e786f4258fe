/*
 * Tests how a new user creates a corpus in the welcome screen's Load tab. It empties the corpora
 * folder, writes two text files and one XML file, starts the program and selects the tab pane's
 * second tab. It chooses the three files and clicks Create corpus first without a name, then with
 * one. It checks the created corpus's name, file and token counts, its folder, and that Continue
 * is shown.
 */
package cynezo.ui.sceneroot.welcomescreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.Corpus;
import cynezo.corpus.CorporaManager;
import cynezo.ui.node.pathchooser.MultiPathChooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A new user, with an empty data folder, makes a corpus from their own files in the welcome screen's Load tab. */
class WelcomeScreenTest {
    @TempDir
    Path dir;

    @Test
    void aCorpusIsMadeFromTheUsersFiles() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat.");
        Files.writeString(dir.resolve("b.txt"), "A dog barked.");
        Files.writeString(dir.resolve("c.xml"), "<text><s>The bird sings.</s></text>");
        Scene scene = Fx.startProgram();

        Fx.run(() -> ((TabPane) scene.lookup("#tabPane")).getSelectionModel().select(1));
        // The file selector must exist and the tab pane must be enabled before the files are set.
        Fx.waitUntil(() -> scene.lookup("#fileSelector") != null && !scene.lookup("#tabPane").isDisabled(), Duration.ofSeconds(30));
        MultiPathChooser fileSelector = (MultiPathChooser) scene.lookup("#fileSelector");
        Node loadTab = Fx.call(() -> ((TabPane) scene.lookup("#tabPane")).getTabs().get(1).getContent());
        Fx.run(() -> fileSelector.files.setAll(List.of(dir.resolve("a.txt").toFile(), dir.resolve("b.txt").toFile(), dir.resolve("c.xml").toFile())));
        Button create = Fx.labeled(scene.getRoot(), Button.class, "Create corpus");

        Fx.click(create);
        // Without a name, the click gives just this one message and creates no corpus.
        assertEquals(List.of("Give the corpus a name first."), Fx.dialogs());

        Fx.run(() -> ((TextField) loadTab.lookup("#nameTextField")).setText("My texts"));
        Fx.click(create);
        // Corpus creation is finished once the program lists at least one corpus.
        Fx.waitUntil(() -> !CorporaManager.getCorpora().isEmpty(), Duration.ofSeconds(60));
        Fx.dialogs();

        // The folder was emptied at the start, so index 0 is the corpus just made.
        Corpus corpus = CorporaManager.getCorpora().get(0);
        assertEquals("My texts", corpus.getName());
        assertEquals(3, corpus.getIndexDetails().getNumberOfFiles());
        // The counts are 6 for the mat sentence, 3 for the dog and 3 for the bird, 12 in all; the
        // text and s tags of c.xml add none.
        assertEquals(12, corpus.getIndexDetails().getNumberOfTokens()); // words; punctuation is not a token
        // The corpus folder takes the name given in the field, spaces included.
        assertTrue(new File(Constants.CORPORA_DIR, "My texts").isDirectory());
        assertTrue(Fx.labeled(scene.getRoot(), Button.class, "Continue").isVisible());
    }
}
