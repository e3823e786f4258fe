/*
 * Tests a batch of KWIC searches from the Wizard's Data tab, from start to finish. It first builds
 * a corpus folder named Fables from two small text files with CommandLineKwic's -index option. It
 * then starts the program, opens the Wizard, enters two queries, sets the output folder and clicks
 * Run. Finally it reads the two result tables and checks their header rows, their frequencies and
 * one context row.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.ir.CommandLineKwic;
import cynezo.ui.node.queryarea.QueryArea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user runs a batch of KWIC searches from the Wizard's Data tab: one result table per query in the chosen folder. */
class DataTabTest {
    @TempDir
    Path dir;

    @Test
    void aKwicBatchWritesOneTablePerQuery() throws Exception {
        // Empties the shared corpora folder, so Fables is the only corpus there when the program
        // starts; the result file names below carry that corpus name.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.writeString(dir.resolve("fox.txt"), "The fox saw the grapes. The fox went away.\n");
        Files.writeString(dir.resolve("crow.txt"), "The crow had cheese. The fox praised the crow.\n");
        // The arguments are the two source files and, last, the folder the new corpus is written
        // to.
        CommandLineKwic.main(new String[] {"-index", dir.resolve("fox.txt").toString(), dir.resolve("crow.txt").toString(),
                new File(Constants.CORPORA_DIR, "Fables").getPath()});
        Path out = Files.createDirectory(dir.resolve("out"));
        Scene scene = Fx.startProgram();

        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Wizard"));
        Fx.waitUntil(() -> scene.lookup("#queryArea") != null, Duration.ofSeconds(30));
        // One query per line, so "fox\ncrow" is two queries and should give two tables.
        Fx.run(() -> ((QueryArea) scene.lookup("#queryArea")).getTextArea().replaceText("fox\ncrow"));
        Fx.run(() -> ((TextField) scene.lookup("#outputPathChooser").lookup(".text-field")).setText(out.toString()));
        Button run = Fx.labeled(scene.getRoot(), Button.class, "Run");
        Fx.waitUntil(() -> !run.isDisabled(), Duration.ofSeconds(10));
        Fx.click(run);

        ToolBar searches = (ToolBar) scene.lookup("#headlessSearchesToolBar");
        // The batch counts as done only when the output folder holds both tables and the toolbar
        // of running searches is empty again. Testing only the file count could pass while a file
        // is still being written.
        Fx.waitUntil(() -> out.toFile().list().length == 2 && searches.getItems().isEmpty(), Duration.ofSeconds(60));
        assertEquals(List.of("The results will be saved in the chosen folder.", "The KWIC results were saved."), Fx.dialogs());
        String fox = Files.readString(out.resolve("KWIC - Fables - Whole corpus - fox.tsv"));
        // fox occurs twice in fox.txt and once in crow.txt ("The fox praised"), so its frequency
        // is 3.
        assertTrue(fox.contains("Query\tfox\n") && fox.contains("Frequency\t3\n"), fox);
        // The row's File column is "crow", the file name without its extension. The node keeps its
        // trailing space, the left context ends with one, and the right context ends with one.
        assertTrue(fox.contains("File\tLeft\tNode\tRight\n") && fox.contains("\ncrow\tThe crow had cheese. The \tfox \tpraised the crow. \n"), fox);
        String crow = Files.readString(out.resolve("KWIC - Fables - Whole corpus - crow.tsv"));
        // crow occurs only in crow.txt, twice in its two sentences, so its frequency is 2.
        assertTrue(crow.contains("Query\tcrow\n") && crow.contains("Frequency\t2\n"), crow);
    }
}
