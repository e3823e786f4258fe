/*
 * Builds a corpus named small from eight one-line texts with the command-line indexer, starts the
 * program and switches it to the GraphColl tool through the tool switcher's popup. The ordered
 * tests share the static scene and toolView. The first test sets toolView, and tab, rows and
 * completed depend on it, so the tests must run in order. They check the collocates of "the" and
 * "cat" with their counts and scores, the graph drawn in a WebView, saving results, the window
 * setting and a headless search. Each result is read on the JavaFX thread through Fx, and each
 * wait polls until the expected state shows.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.ir.CommandLineKwic;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationMeasureColumn;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user switches to a GraphColl tool on a small corpus and looks for the collocates of "the": 17 tokens in 8 texts,
 * "the cat" five times, "the dog" twice and "a dog barked".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GraphCollToolTest {
    /**
     * Each wait fails with an AssertionError after 60 seconds, listing the dialogs still open.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    private static Scene scene;
    private static GraphCollToolView toolView;

    @TempDir
    static Path dir;

    @BeforeAll
    static void openGraphCollTool() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        // Removes the preferences file, so the run starts with no saved preferences and the
        // filters checked in the first test are the program's defaults.
        Files.deleteIfExists(Path.of("preferences.json"));
        // The arguments are "-index", the eight text paths and then the output folder; for example
        // "0.txt" holds "the cat".
        List<String> args = new ArrayList<>(List.of("-index"));
        String[] texts = {"the cat", "the cat", "the cat", "the cat", "the cat", "the dog", "the dog", "a dog barked"};
        for (int i = 0; i < texts.length; i++) {
            // Files.writeString returns the path it wrote, so each text is written and its path
            // added in one step.
            args.add(Files.writeString(dir.resolve(i + ".txt"), texts[i]).toString());
        }
        args.add(new File(Constants.CORPORA_DIR, "small").getPath());
        CommandLineKwic.main(args.toArray(String[]::new));

        scene = Fx.startProgram();
        Fx.waitUntil(() -> scene.lookup("#toolSwitcherImageView") != null, WAIT);
        // Fires a synthesized single click of the primary button at 0,0 on the tool switcher,
        // which opens its popup.
        Fx.run(() -> scene.lookup("#toolSwitcherImageView").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        // Searches the open popup windows for the GraphColl tool button and fires the first one
        // found; orElseThrow fails the setup if no popup holds it.
        Fx.run(() -> ((Button) Window.getWindows().stream().filter(PopupWindow.class::isInstance)
                .map(window -> window.getScene().getRoot().lookup(".graphcoll-tool-button")).filter(node -> node != null)
                .findFirst().orElseThrow()).fire());
        // The window start combo box only appears once the GraphColl tool is shown.
        Fx.waitUntil(() -> scene.lookup("#windowStartComboBox") != null, WAIT);
    }

    /** Types the query into the main search field and clicks Search. */
    static void search(String query) throws Exception {
        Fx.run(() -> ((QueryField) scene.lookup("#searchField")).replaceText(query));
        // Clicked later, so a dialog the search opens does not block the test.
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
    }

    /** The tab of the query once its search is complete, else null. */
    static GraphCollTabView tab(String query) {
        // Returns a tab only once its search state is COMPLETED; it must run on the JavaFX thread
        // and needs toolView set.
        return toolView.getUsableTabViews().stream().filter(tab -> tab.getQueryString().equals(query)
                && tab.getSearchState() == GraphCollSearchState.COMPLETED).findFirst().orElse(null);
    }

    /** Waits until the tab of the query has its rows, filtered, and returns the tab. */
    static GraphCollTabView completed(String query) throws Exception {
        // A complete tab is not enough: its collocates must be filtered and its table must not be
        // filtering, otherwise the filtered rows may still change.
        Fx.waitUntil(() -> tab(query) != null && tab(query).getStatistics().getFilterCollocates() != null
                && !tab(query).getTable().isFiltering(), WAIT);
        return Fx.call(() -> tab(query));
    }

    /** The number of collocates of the query, or -1 while they are computed. */
    static int rows(String query) {
        // Returns -1 while no completed tab of the query exists, so a wait on a count does not
        // match a search still in progress.
        return tab(query) == null ? -1 : tab(query).getUnfilteredRows().size();
    }

    static CollocationRow row(GraphCollTabView tab, String collocate) throws Exception {
        // Fails with an AssertionError naming the collocate when the tab has no row for it.
        return Fx.call(() -> tab.getUnfilteredRows().stream().filter(row -> row.collocate.equals(collocate))
                .findFirst().orElseThrow(() -> new AssertionError(collocate)));
    }

    static double score(GraphCollTabView tab, String measure, CollocationRow row) throws Exception {
        GraphCollTable table = tab.getTable();
        // Finds the column whose measure label matches, such as "MI", and applies its value
        // factory to the row to get the score shown in the table.
        return Fx.call(() -> (Double) table.getColumnValueFactory(table.getColumns().stream()
                .filter(column -> column instanceof CollocationMeasureColumn c && c.measure.label.equals(measure))
                .map(CollocationMeasureColumn.class::cast).findFirst().orElseThrow()).apply(row));
    }

    static Object script(String script) throws Exception {
        // The WebView is found with a type selector; the script then runs on the JavaFX thread.
        WebView webView = Fx.call(() -> (WebView) scene.lookup("WebView"));
        return Fx.call(() -> webView.getEngine().executeScript(script));
    }

    static double log2(double x) {
        // Change of base: log2(8) = ln 8 / ln 2 = 3.
        return Math.log(x) / Math.log(2);
    }

    @Test
    @Order(1)
    void theCollocatesOfAWordShowWithTheirFrequenciesAndScoresInTheTableAndTheGraph() throws Exception {
        search("the");
        // No term list yet: the program offers to compute it first
        Fx.waitUntil(() -> Window.getWindows().stream().anyMatch(window ->
                "term-list-computation-options-dialog".equals(window.getScene().getRoot().getId())), WAIT);
        // Fires the OK button of the dialog whose root id marks the term-list options, which lets
        // the computation run and then the search.
        Fx.run(() -> Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(root -> "term-list-computation-options-dialog".equals(root.getId())).map(DialogPane.class::cast)
                .map(pane -> (Button) pane.lookupButton(ButtonType.OK)).findFirst().orElseThrow().fire());
        Fx.waitUntil(() -> scene.lookup("#graphCollTable") != null, WAIT);
        // The tab view is held in a private field of the table, so reflection reaches it and,
        // through it, the tool view kept in toolView for every later test.
        Field field = GraphCollTable.class.getDeclaredField("graphCollFilterable");
        field.setAccessible(true);
        toolView = ((GraphCollTabView) field.get(scene.lookup("#graphCollTable"))).getGraphCollToolView();
        GraphCollTabView the = completed("the");

        // Two collocates: "cat" and "dog"; "a" and "barked" only occur in the text without "the".
        assertEquals(2, the.getUnfilteredRows().size());
        // Every window position of the 7 hits is counted once all their windows are recorded
        assertEquals(7, Fx.call(the::getWindowPositionCount));
        CollocationRow cat = row(the, "cat");
        CollocationRow dog = row(the, "dog");
        // "cat" occurs 5 times, every time after "the"; "dog" occurs 3 times, twice after "the".
        assertEquals(List.of(5, 5, 2, 3), List.of(cat.collocationFrequency, cat.subcorpusFrequency,
                dog.collocationFrequency, dog.subcorpusFrequency));
        // R1 = 7 hits of "the", N = 17 tokens; MI = log2(O11 / E11), E11 = R1 * C1 / N; log Dice = 14 + log2(2 O11 / (R1 + C1))
        assertEquals(log2(5 / (7 * 5 / 17.0)), score(the, "MI", cat), 1e-9);
        // For "dog", E11 = 7 * 3 / 17 ≈ 1.24, so MI = log2(2 / 1.24) ≈ 0.70; for "cat", E11 ≈ 2.06
        // and MI ≈ 1.28.
        assertEquals(log2(2 / (7 * 3 / 17.0)), score(the, "MI", dog), 1e-9);
        // For "cat", R1 + C1 = 7 + 5 = 12, so log Dice = 14 + log2(10 / 12) ≈ 13.74; for "dog", 14
        // + log2(4 / 10) ≈ 12.68.
        assertEquals(14 + log2(2 * 5 / 12.0), score(the, "Log Dice", cat), 1e-9);
        assertEquals(14 + log2(2 * 2 / 10.0), score(the, "Log Dice", dog), 1e-9);

        // The default filters: collocation frequency at least 5 (so no "dog") and the edge-length measure's own minimum
        assertEquals("\"Collocation frequency\"=numberRange(5.0, Infinity) & \"Log Dice\"=numberRange(6.0, Infinity, NaN)",
                Fx.call(() -> the.getTable().getFilterString()));
        // Only "cat" passes: its collocation frequency is 5, while "dog" has 2.
        assertEquals(List.of(cat), Fx.call(() -> List.copyOf(the.getFilteredRows())));

        // The graph: the query node and its one collocate, on the right, where "cat" comes
        Fx.waitUntil(() -> "the,cat".equals(labels()), WAIT);
        // slice(10) drops the ten characters of "translate(", and parseFloat stops at the comma,
        // so each label maps to its node's x; "cat" must have the larger x.
        assertEquals(true, script("var x = {}; document.querySelectorAll('#nodes g').forEach(g => x[g.textContent]"
                + " = parseFloat(g.getAttribute('transform').slice(10))); x['cat'] > x['the']"));
    }

    /**
     * The labels are sorted and reversed, so "the" and "cat" join as "the,cat". A script error or
     * a WebView not yet present yields null, so waitUntil keeps polling.
     */
    static String labels() {
        try {
            WebView webView = (WebView) scene.lookup("WebView");
            return (String) webView.getEngine().executeScript(
                    "Array.prototype.map.call(document.querySelectorAll('#nodes text'), t => t.textContent).sort().reverse().join()");
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Test
    @Order(2)
    void doubleClickingACollocateInTheGraphSearchesItAndExtendsTheGraph() throws Exception {
        // A bubbling dblclick is sent to the graph group whose text is "cat".
        script("Array.prototype.filter.call(document.querySelectorAll('#nodes g'), g => g.textContent == 'cat')[0]"
                + ".dispatchEvent(new MouseEvent('dblclick', {bubbles: true}))");
        GraphCollTabView cat = completed("cat");
        // "the" is the only filtered collocate of "cat": it comes before "cat" 5 times, which
        // meets the minimum of 5.
        assertEquals(List.of("the"), Fx.call(() -> cat.getFilteredRows().stream().map(row -> row.collocate).toList()));
        // The double click opened a second tab, for "cat", next to the one for "the".
        assertEquals(2, Fx.call(() -> ((TabPane) scene.lookup("#tabPane")).getTabs().size()));
        // Two query nodes, each with its collocate
        Fx.waitUntil(() -> "the,the,cat,cat".equals(labels()), WAIT);
        // Two bold labels, one for each query node.
        assertEquals(2, script("document.querySelectorAll('#nodes text[font-weight=bold]').length"));
    }

    @Test
    @Order(3)
    void theTablesAndTheGraphAreSaved(@TempDir Path out) throws Exception {
        Fx.run(() -> toolView.saveResults(out.toFile()));
        List<String> files = Arrays.stream(out.toFile().list()).sorted().toList();
        // Three files are expected from the two tabs; the table of "the" and the .svg file are
        // checked below.
        assertEquals(3, files.size(), files.toString());
        String table = Files.readString(out.resolve(files.stream().filter(f -> f.endsWith(" - the.tsv")).findFirst().orElseThrow()));
        // The table must hold a line starting with 1 with "cat" in its next column.
        assertTrue(table.contains("\n1\tcat\t"), table);
        String svg = Files.readString(out.resolve(files.stream().filter(f -> f.endsWith(".svg")).findFirst().orElseThrow()));
        assertTrue(svg.contains("<svg xmlns=\"http://www.w3.org/2000/svg\"") && svg.contains(">cat</text>"), svg);
    }

    @Test
    @Order(4)
    void theWindowLimitsTheCollocatesToItsSide() throws Exception {
        // The casts are unchecked because lookup returns a Node.
        ComboBox<Integer> start = Fx.call(() -> (ComboBox<Integer>) scene.lookup("#windowStartComboBox"));
        ComboBox<Integer> end = Fx.call(() -> (ComboBox<Integer>) scene.lookup("#windowEndComboBox"));
        Fx.run(() -> end.setValue(-1)); // L5 to L1: "the" comes first in every text, "cat" after it
        // "the" has nothing to its left, so it has no collocates, while "cat" keeps "the".
        Fx.waitUntil(() -> rows("the") == 0 && rows("cat") == 1, WAIT);
        Fx.run(() -> end.setValue(5));
        // With the end back at 5 both sides count again: two collocates for "the", one for "cat".
        Fx.waitUntil(() -> rows("the") == 2 && rows("cat") == 1, WAIT);
        Fx.run(() -> start.setValue(1)); // R1 to R5
        // "cat" ends each of its texts, so from R1 to R5 it has no collocates, while "the" still
        // has both.
        Fx.waitUntil(() -> rows("the") == 2 && rows("cat") == 0, WAIT);
        Fx.run(() -> start.setValue(-5));
        // The window is back to L5 to R5, giving the counts of the earlier tests.
        Fx.waitUntil(() -> rows("the") == 2 && rows("cat") == 1, WAIT);
    }

    @Test
    @Order(5)
    void aHeadlessSearchWritesTheTableAndTheGraphOfEachQuery(@TempDir Path out) throws Exception {
        Fx.run(() -> toolView.headlessSearch(List.of("cat"), out.toFile()));
        // The headless search reports when it is done with a dialog, so the wait is for any open
        // dialog.
        Fx.waitUntil(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof DialogPane), WAIT);
        // Fx.dialogs reads the dialog's text and closes it.
        assertEquals(List.of("The collocates were saved."), Fx.dialogs());
        File[] files = out.toFile().listFiles();
        Arrays.sort(files);
        // With the names sorted, the table of "cat" comes second and the graph first.
        String table = Files.readString(files[1].toPath());
        // The table must record that it came from a headless search and hold a row for "the".
        assertTrue(files[1].getName().endsWith(" - cat.tsv") && table.contains("Headless\ttrue") && table.contains("\nthe\t"), table);
        assertTrue(Files.readString(files[0].toPath()).contains(">the</text>"));
    }
}
