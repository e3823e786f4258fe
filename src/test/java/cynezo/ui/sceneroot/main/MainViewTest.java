/*
 * Runs ordered tests against one program window started in @BeforeAll, after indexing three small
 * texts into a corpus named Small. State carries from test to test: the table holds the last
 * search, test 5 closes every tool and reopens one, and test 6 uses the table left by test 5.
 * Searches go through the Search button and are read back through the table's Copy item on the
 * clipboard. The preferences file is saved before start and written back after all tests, since
 * test 5 changes settings.
 */
package cynezo.ui.sceneroot.main;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.ir.CommandLineKwic;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicTable;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicToolView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user searches a corpus of small text files in the main window's KWIC tool, saves the lines and changes settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainViewTest {
    /**
     * Shared by all ordered tests; set once, when the program starts.
     */
    static Scene scene;
    static byte[] preferences;

    @TempDir
    Path dir;

    @BeforeAll
    static void startWithACorpus(@TempDir Path texts) throws Exception {
        // Emptying the folder leaves Small as the only corpus the program finds.
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.writeString(texts.resolve("a.txt"), "The cat sat on the mat. The dog ate the bone.");
        Files.writeString(texts.resolve("b.txt"), "A cat and a dog met in the park. Most of the time they played.");
        Files.writeString(texts.resolve("c.txt"), "This is the end of the story, told to them.");
        CommandLineKwic.main(new String[]{"-index", texts.toString(), new File(Constants.CORPORA_DIR, "Small").getPath()});
        preferences = Files.readAllBytes(PreferencesManager.PREFERENCES_FILE.toPath());
        scene = Fx.startProgram();
    }

    @AfterAll
    static void restorePreferences() throws Exception {
        Files.write(PreferencesManager.PREFERENCES_FILE.toPath(), preferences);
    }

    static KwicTable table() {
        // The table is found by its style class; there may be none once all tools are closed.
        return (KwicTable) scene.lookup(".column-filter-table");
    }

    static void typeQuery(String query) throws Exception {
        // replaceText replaces the field's whole content, so earlier queries do not linger.
        Fx.run(() -> ((QueryField) scene.lookup("#searchField")).replaceText(query));
    }

    /** Searches with the Search button and returns the lines the table copies, without their numbers, sorted. */
    static List<String> search(String query) throws Exception {
        typeQuery(query);
        // The button is clicked later so that a failure dialog cannot block this thread.
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
        // The short pause gives the search time to show its progress control, so the wait below
        // does not end before the search has begun.
        Thread.sleep(300);
        Fx.waitUntil(() -> !scene.lookup("#searchProgressControl").isVisible(), Duration.ofSeconds(30));
        return rows(copied());
    }

    /** The table's lines in its order, as its Copy menu item puts them on the clipboard. */
    static List<String> copied() throws Exception {
        return Fx.call(() -> {
            // Selecting all rows first makes the first context-menu item copy every line as
            // tab-separated text.
            table().getSelectionModel().selectAll();
            table().getContextMenu().getItems().get(0).fire();
            String copied = Clipboard.getSystemClipboard().getString();
            // An empty clipboard gives an empty list, since splitting "" would give one empty
            // line.
            return copied.isEmpty() ? List.of() : Arrays.asList(copied.split("\n"));
        });
    }

    /** The rows without their first column, their cells joined by " | ", sorted. */
    static List<String> rows(List<String> tsvLines) {
        // "3\ta\tmat. \tThe \tdog " loses its number, and each tab with the spaces around it
        // becomes " | ", giving "a | mat. | The | dog". An empty left context shows as "a |  | The
        // | cat".
        return tsvLines.stream().map(line -> line.substring(line.indexOf('\t') + 1).replaceAll(" *\t *", " | ").trim()).sorted().toList();
    }

    static Optional<Parent> window(String selector) throws Exception {
        // Gives the first window whose scene root holds a node matching the selector, such as a
        // picker popup or a dialog.
        return Fx.call(() -> Window.getWindows().stream().filter(window -> window.getScene() != null)
                .map(window -> window.getScene().getRoot()).filter(root -> root.lookup(selector) != null).findFirst());
    }

    /** Picks the KWIC tool in the tool picker that the button opens. */
    static void pickKwicTool(Node button) throws Exception {
        Fx.run(((Button) button)::fire);
        // The picker opens in a window of its own, so the KWIC button is looked up across all
        // windows.
        Node kwicButton = window(".kwic-tool-button").orElseThrow().lookup(".kwic-tool-button");
        Fx.run(((Button) kwicButton)::fire);
    }

    static String activity() throws Exception {
        // The status bar label shows the last action, e.g. "Created a KWIC tool".
        return Fx.call(() -> ((Label) scene.lookup(".status-bar .label")).getText());
    }

    @Test
    @Order(1)
    void aQueryGivesItsKwicLinesAndAMalformedOneIsRefused() throws Exception {
        // a.txt holds 4 "the", b.txt 2 and c.txt 2. The first line has no left context because
        // "The" opens a.txt.
        assertEquals(List.of("a |  | The | cat sat on the mat.", "a | The cat sat on | the | mat. The dog ate the",
                "a | cat sat on the mat. | The | dog ate the bone.", "a | the mat. The dog ate | the | bone.",
                "b | and a dog met in | the | park. Most of the time", "b | in the park. Most of | the | time they played.",
                "c | This is the end of | the | story, told to them.", "c | This is | the | end of the story, told"), search("the"));
        assertEquals(14, search("[word=\"t.*\"]").size());
        assertEquals(List.of("b | met in the park. Most | of the | time they played.", "c | This is the end | of the | story, told to them."),
                search("of the"));
        assertEquals(List.of(), search("zebra"));

        // A missing closing bracket marks the field with the invalid pseudo-class, but the search
        // can still be started.
        typeQuery("[word=\"t.*\"");
        assertTrue(scene.lookup("#searchField").getPseudoClassStates().toString().contains("invalid"));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
        Thread.sleep(1000);
        // dialogs() reads the failure message and closes that dialog.
        assertTrue(Fx.dialogs().get(0).startsWith("The search failed: Query string could not be parsed."));
        assertTrue(table().getItems().isEmpty());
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void theLinesSaveToTsvAndTheHeadlessSearchWritesTheSameRows() throws Exception {
        List<String> lines = search("of the");
        // The private kwicToolView field holds an Optional, and reading it lets the test call
        // saveResults directly instead of going through the folder chooser.
        Field kwicToolView = KwicTable.class.getDeclaredField("kwicToolView");
        kwicToolView.setAccessible(true);
        File saved = dir.resolve("saved").toFile();
        saved.mkdir();
        // what Save all does once the user has chosen the folder
        KwicToolView view = ((Optional<KwicToolView>) kwicToolView.get(table())).orElseThrow();
        Fx.run(() -> view.saveResults(saved));
        // The saved folder is new, so it holds only the file just written.
        List<String> tsv = Files.readAllLines(saved.listFiles()[0].toPath());
        assertEquals(List.of("Source\tKWIC", "Headless\tfalse", "Corpus\tSmall"), tsv.subList(0, 3));
        // The column header follows a line of 50 dashes that ends the metadata block.
        assertEquals("#\tFile\tLeft\tNode\tRight", tsv.get(tsv.indexOf("-".repeat(50)) + 1));
        // The last two lines are the two "of the" hits, compared in the same form as the table's
        // rows.
        assertEquals(lines, rows(tsv.subList(tsv.size() - 2, tsv.size())));

        // Search with the shortcut key held asks for a folder and writes the file there
        Node searchField = scene.lookup("#searchField");
        // The four flags are shift, control, alt and meta, so this is Ctrl+Enter in the query
        // field.
        Platform.runLater(() -> Event.fireEvent(searchField, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, true, false, false)));
        Thread.sleep(1000);
        Parent folderDialog = window(".single-path-chooser").orElseThrow();
        Fx.run(() -> {
            ((TextField) folderDialog.lookup(".single-path-chooser .text-field")).setText(dir.toString());
            ((Button) ((DialogPane) folderDialog).lookupButton(ButtonType.OK)).fire();
        });
        // The file name is made of the tool, the corpus, the scope and the query.
        File headless = dir.resolve("KWIC - Small - Whole corpus - of the.tsv").toFile();
        Fx.waitUntil(headless::exists, Duration.ofSeconds(30));
        assertEquals(List.of("The KWIC results were saved."), Fx.dialogs());
        tsv = Files.readAllLines(headless.toPath());
        assertEquals("Headless\ttrue", tsv.get(1));
        // These rows have no line-number column, so a leading tab lets rows() strip an empty first
        // cell instead of the file name.
        assertEquals(lines, rows(tsv.subList(tsv.size() - 2, tsv.size()).stream().map(line -> "\t" + line).toList()));
    }

    @Test
    @Order(3)
    void theAboutDialogShowsTheVersion() throws Exception {
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "About"));
        Thread.sleep(1000);
        Parent about = window("#about-dialog").orElseThrow();
        assertEquals("Version 6.0.2", Fx.call(() -> ((Label) about.lookup("#versionLabel")).getText()));
        // Hiding the window keeps later window lookups from finding the About dialog.
        Fx.run(() -> about.getScene().getWindow().hide());
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void theContextRadiusAndSortingChangeTheLinesAndALineCopiesItsWiderContext() throws Exception {
        search("the");
        Fx.run(() -> ((ComboBox<Integer>) scene.lookup("#contextRadiusComboBox")).setValue(1));
        // Sorting by right context with a radius of 1 puts "bone." first, then "cat", "dog",
        // "end", "mat.", "park.", "story," and "time". The wait checks for the first row from
        // a.txt so that it ends only after the sort.
        Fx.run(() -> table().getSortOrder().setAll(table().rightContextColumn));
        Fx.waitUntil(() -> !table().getIsSortingProperty().get() && table().getItems().get(0).getFileName().equals("a"), Duration.ofSeconds(10));
        assertEquals(List.of("1\ta\tate \tthe \tbone.", "2\ta\t\tThe \tcat ", "3\ta\tmat. \tThe \tdog ", "4\tc\tis \tthe \tend ",
                "5\ta\ton \tthe \tmat. ", "6\tb\tin \tthe \tpark. ", "7\tc\tof \tthe \tstory, ", "8\tb\tof \tthe \ttime "), copied());

        // hovering a line shows its wider context, which its button copies
        Fx.run(() -> {
            // Only rendered rows are cells, so the row whose index is 0 is picked among them.
            TableRow<?> row = (TableRow<?>) table().lookupAll(".table-row-cell").stream()
                    .filter(node -> ((TableRow<?>) node).getIndex() == 0).findFirst().orElseThrow();
            // Calling the tooltip's onShown handler directly fills its wider context without real
            // hovering; the button in its graphic then copies the whole text of a.txt.
            row.getTooltip().getOnShown().handle(null);
            ((Button) ((Parent) row.getTooltip().getGraphic()).lookup(".button")).fire();
        });
        assertEquals("The cat sat on the mat. The dog ate the bone.", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    @Order(5)
    void toolsAreAddedMaximisedRestoredAndClosedAndAChangedSettingIsSavedAndUsed() throws Exception {
        // Test 4 left one tool, and adding one on the right makes 2; maximising shows 1 and
        // pressing again restores 2.
        pickKwicTool(scene.lookup("#rightPlus"));
        assertEquals("Created a KWIC tool", activity());
        assertEquals(2, Fx.call(() -> scene.getRoot().lookupAll(".tool-wrapper").size()));
        Fx.run(((Button) scene.lookup("#maximizeButton"))::fire);
        assertEquals(1, Fx.call(() -> scene.getRoot().lookupAll(".tool-wrapper").size()));
        Fx.run(((Button) scene.lookup("#maximizeButton"))::fire);
        assertEquals(2, Fx.call(() -> scene.getRoot().lookupAll(".tool-wrapper").size()));
        assertEquals("Restored a tool", activity());
        for (int i = 0; i < 2; i++) {
            // The list is looked up again on each pass because the closed tool's header is gone;
            // the second button of the first header closes that tool.
            Fx.run(((Button) new ArrayList<>(scene.getRoot().lookupAll(".tool-header .button")).get(1))::fire);
        }
        assertEquals(0, Fx.call(() -> scene.getRoot().lookupAll(".tool-wrapper").size()));

        // The KWIC settings can be changed once no KWIC tool is open
        Button settings = Fx.labeled(scene.getRoot(), Button.class, "Settings");
        // Focus is taken first, as a real click would take it; the check below expects no
        // searchable dropdown popup to open.
        Fx.run(settings::requestFocus); // as a click does
        Fx.click(settings);
        Thread.sleep(500);
        assertTrue(Fx.call(() -> Window.getWindows().stream().noneMatch(window -> window instanceof PopupControl popup && popup.getStyleClass().contains("searchable-dropdown"))));
        // With a threshold of 3 and a sample size of 2, the 8 hits for "the" later show as 2
        // sampled lines.
        Fx.run(() -> {
            ((RevertingSpinner<Integer>) scene.lookup("#kwicLargeConcordanceThresholdSpinner")).getValueFactory().setValue(3);
            ((RevertingSpinner<Integer>) scene.lookup("#kwicLargeConcordanceSampleSpinner")).getValueFactory().setValue(2);
        });
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Close"));
        String saved = Files.readString(PreferencesManager.PREFERENCES_FILE.toPath());
        // The two keys must appear next to each other in the saved JSON with the new values.
        assertTrue(saved.matches("(?s).*\"largeConcordanceThreshold\" : 3,\\s*\"largeConcordanceSampleSize\" : 2.*"), saved);

        // With no tool open, the first child of the tool pane's first item is the button that
        // opens the tool picker.
        pickKwicTool(((javafx.scene.layout.HBox) ((SplitPane) scene.lookup("#toolPane")).getItems().get(0)).getChildren().get(0));
        assertEquals(2, search("the").size());
        assertEquals("Showing a random sample of 2 lines.", Fx.call(() -> ((Label) scene.lookup("#sampleNotice")).getText()));
    }

    @Test
    @Order(6)
    void theStatusBarCountsTheRowsSelectedInATableThatTookTheFocusWithNoneSelected() throws Exception {
        // The search field takes the focus first, so the table then gains it anew with nothing
        // selected.
        Fx.run(() -> {
            scene.lookup("#searchField").requestFocus();
            table().getSelectionModel().clearSelection();
            table().requestFocus();
            // selectRange excludes its end, so rows 0 and 1 are selected and shown as rows 1 to 2.
            table().getSelectionModel().selectRange(0, 2);
        });
        assertEquals("Rows 1 to 2 selected", Fx.call(() -> ((Label) scene.lookup("#currentSelectionLabel")).getText()));
    }
}
