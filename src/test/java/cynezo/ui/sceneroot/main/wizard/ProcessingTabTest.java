/*
 * Tests the Wizard's Processing tab by running R scripts on one small result table. The tests run
 * in their @Order and share one tab, one HTTP server and one temp folder, all set up once in
 * openTheTabWithATable. The server sends files from the r-scripts folder, and the
 * cynezo.scriptInfoUrl property points the program at that server. The first test runs a catalogue
 * script, answers its prompt and checks the printed summary and the plot. The second runs a script
 * that fails, and the third selects the whole folder, into which it writes an svg file.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Fx;
import cynezo.ui.node.BetterMonacoFX;
import cynezo.ui.node.pathchooser.MultiPathChooser;
import cynezo.ui.util.ControlledFxml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user runs R scripts in the Wizard's Processing tab on a result table: one from the stand-in script catalogue
 * (stubs/r-scripts, served from this machine) that asks a question and draws a plot, and one of their own with an error.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProcessingTabTest {
    /** The stand-in catalogue's folder (the tests run in target/data) */
    static final Path STUB = Path.of("../../stubs/r-scripts");
    static HttpServer server;
    @TempDir
    static Path dir;
    static Parent tab;
    static Button run;

    @BeforeAll
    static void openTheTabWithATable() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        // The real port is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            byte[] body = Files.readString(STUB.resolve(exchange.getRequestURI().getPath().substring(1)))
                    .replace("http://127.0.0.1:8766/", url).getBytes(UTF_8);
            // The length sent is the number of UTF-8 bytes, not the number of characters, so text
            // with non-ASCII characters is still sent whole.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is set before the tab is built below.
        System.setProperty("cynezo.scriptInfoUrl", url + "script-info.xml");

        File table = dir.resolve("words.tsv").toFile();
        // The table has header lines, a line of 50 dashes, then the column row and three data
        // rows. Its Range column holds 2, 1 and 3; sorted that is 1, 2, 3, so R's summary gives a
        // minimum of 1.0, quartiles of 1.5 and 2.5, a median and mean of 2.0 and a maximum of 3.0.
        // The three rows are also the source of "only 3 rows" in the second test.
        Files.writeString(table.toPath(), "Source\tTerm list\nDecimal separator\t.\nGrouping separator\t,\n"
                + "-".repeat(50) + "\n1\tFrequency\tRange\nfox\t6\t2\ncrow\t4\t1\nthe\t24\t3\n");
        Fx.start();
        Fx.run(() -> {
            try {
                ControlledFxml<WizardTabView, Parent> fxml = new ControlledFxml<>(ProcessingTabView.class, "ProcessingTab.fxml");
                tab = fxml.getRoot();
                run = fxml.getController().getButton();
                Stage stage = new Stage();
                stage.setScene(new Scene(tab, 1200, 800));
                stage.show();
                ((MultiPathChooser) tab.lookup("#fileSelector")).files.setAll(List.of(table));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so FXML loading errors are wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    @Order(1)
    void aCatalogueScriptReadsTheTablesAsksAQuestionAndDrawsAPlot() throws Exception {
        ScriptComboBox scripts = (ScriptComboBox) tab.lookup("#scriptComboBox");
        BetterMonacoFX editor = (BetterMonacoFX) tab.lookup("#scriptEditor");
        // orElseThrow fails the test if the catalogue has no script of that name.
        Fx.run(() -> scripts.setActualValue(scripts.getActualItems().stream()
                .filter(script -> script.getName().equals("Histogram of a column")).findFirst().orElseThrow()));
        // Choosing the script puts the exact text of column-histogram.R into the editor.
        assertEquals(Files.readString(STUB.resolve("column-histogram.R")), Fx.call(editor::getText));

        TextArea output = (TextArea) tab.lookup("#outputTextArea");
        TextField input = (TextField) tab.lookup("#inputTextField");
        Fx.click(run);
        // The answer is typed only after the prompt has been printed and the input field is
        // enabled.
        Fx.waitUntil(() -> output.getText().contains("Which column?") && !input.isDisabled(), Duration.ofSeconds(60));
        Fx.run(() -> {
            input.setText("Range");
            // The ActionEvent reaches the field's onAction handler, as pressing Enter would.
            input.fireEvent(new ActionEvent());
        });
        WebView graphic = (WebView) tab.lookup("#graphicsWebView");
        // The run is finished when the button's label is "Run" again. The plot is in when the
        // WebView's document holds exactly one svg element.
        Fx.waitUntil(() -> run.getText().equals("Run") && graphic.getEngine().getDocument() != null
                && graphic.getEngine().getDocument().getElementsByTagName("svg").getLength() == 1, Duration.ofSeconds(60));

        // The answer is echoed after the prompt as "> Range".
        assertTrue(output.getText().startsWith("Numeric columns: Frequency, Range \nWhich column? \n> Range\n"), output.getText());
        // The summary of the Range column (2, 1, 3)
        assertTrue(output.getText().replaceAll("\\s+", " ").contains(" 1.0 1.5 2.0 2.0 2.5 3.0 "), output.getText());
        assertFalse(tab.lookup("#saveGraphicButton").isDisabled());
    }

    @Test
    @Order(2)
    void anErrorInAScriptIsReported() throws Exception {
        // The script's message is built from nrow of the first table, so the three data rows give
        // "only 3 rows".
        Fx.run(() -> ((BetterMonacoFX) tab.lookup("#scriptEditor")).setText("n <- nrow(tables[[1]])\nstop(\"only \", n, \" rows\")\n"));
        Fx.click(run);
        // The error has arrived when any open window's root is a DialogPane.
        Fx.waitUntil(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof DialogPane),
                Duration.ofSeconds(60));
        List<String> dialogs = Fx.dialogs();
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0).contains("only 3 rows"), dialogs.get(0));
        // Waits for the button to read "Run" again, so the next test does not click while this run
        // is still finishing.
        Fx.waitUntil(() -> run.getText().equals("Run"), Duration.ofSeconds(10));
    }

    @Test
    @Order(3)
    void aFolderGivesItsTablesNotItsGraphs() throws Exception {
        // An svg file is put next to words.tsv. When the folder is chosen, "[1] 1" then shows that
        // only the table was read into tables.
        Files.writeString(dir.resolve("words.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>\n");
        Fx.run(() -> {
            ((MultiPathChooser) tab.lookup("#fileSelector")).files.setAll(List.of(dir.toFile()));
            ((BetterMonacoFX) tab.lookup("#scriptEditor")).setText("print(length(tables))\n");
        });
        Fx.click(run);
        TextArea output = (TextArea) tab.lookup("#outputTextArea");
        // "[1] 1" is how R prints a length of 1.
        Fx.waitUntil(() -> output.getText().contains("[1] 1"), Duration.ofSeconds(30));
    }
}
