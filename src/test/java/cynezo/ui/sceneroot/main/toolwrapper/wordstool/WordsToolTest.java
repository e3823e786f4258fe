/*
 * Six tests share one scene and the WordsTable found in @BeforeAll, and @Order fixes their
 * sequence because each test builds on the state left by those before it. The setup deletes
 * preferences.json and the corpora, indexes the corpora focus and reference, and opens the Words
 * tool through the tool switcher's popup. The tests then cover, in turn, the frequency list and
 * its two graphs, the main search, saving and headless search, key words against reference, a
 * 2-gram pattern, and a newly created skip-gram pattern that is saved to preferences.json.
 * computeTermLists drives the options dialog each time a list is computed. The other helpers read
 * the scene on the JavaFX thread through Fx.call, and one reaches the table's private tool view by
 * reflection.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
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
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.termlist.TermDatum;
import cynezo.ir.CommandLineKwic;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.HopscotchComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay.KeyTermRow;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay.KeyTermsTable;
import cynezo.util.collection.CollectionUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user opens a Words tool on a small corpus, computes its term lists and works with them. */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WordsToolTest {
    private static Scene scene;
    private static WordsTable table;

    /** Indexes the texts as a corpus in the program's corpora folder. */
    static void makeCorpus(String name, String... texts) throws Exception {
        // Each corpus gets its own temporary folder, and its texts are named 0.txt, 1.txt and so
        // on.
        Path dir = Files.createTempDirectory(name);
        List<String> args = new ArrayList<>(List.of("-index"));
        for (int i = 0; i < texts.length; i++) {
            // Files.writeString returns the written path, which becomes one input argument.
            args.add(Files.writeString(dir.resolve(i + ".txt"), texts[i]).toString());
        }
        // The last argument is the target folder, and its name becomes the corpus name.
        args.add(new File(Constants.CORPORA_DIR, name).getPath());
        CommandLineKwic.main(args.toArray(String[]::new));
    }

    @BeforeAll
    static void openWordsTool() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.deleteIfExists(Path.of("preferences.json")); // the default n-grams only
        // The focus texts have 6, 3 and 8 words, 17 in all, and 8 distinct terms once The and the,
        // and A and a, count as one.
        makeCorpus("focus", "The cat sat on the mat", "The dog sat", "A cat and a dog and a cat");
        // The reference texts have 9 words, and neither cat nor a occurs in them.
        makeCorpus("reference", "The dog sat on the mat", "The dog ran");
        scene = Fx.startProgram();
        Fx.waitUntil(() -> scene.lookup("#toolSwitcherImageView") != null, Duration.ofSeconds(30));
        // A synthesized primary single click, as in the Text tool test, opens the switcher popup.
        Fx.run(() -> scene.lookup("#toolSwitcherImageView").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        // The Words tool button is found in whichever popup window holds it.
        Fx.run(() -> ((Button) Window.getWindows().stream().filter(PopupWindow.class::isInstance)
                .map(window -> window.getScene().getRoot().lookup(".words-tool-button")).filter(node -> node != null)
                .findFirst().orElseThrow()).fire());
        Fx.waitUntil(() -> scene.lookup("#computeTermListsOverlay") != null, Duration.ofSeconds(30));
        // The table sits beside the compute overlay, so it is looked up from the overlay's parent.
        table = (WordsTable) Fx.call(() -> scene.lookup("#computeTermListsOverlay").getParent().lookup("#table"));
    }

    /** Clicks the compute button and OK in the options dialog, then waits for the table to fill. */
    static void computeTermLists() throws Exception {
        Node overlay = Fx.call(() -> scene.lookup("#computeTermListsOverlay"));
        Fx.click(Fx.labeled(overlay, Button.class, "Compute term lists"));
        // The options dialog opens only after the click is handled, so the test polls for it.
        Fx.waitUntil(() -> optionsDialog() != null, Duration.ofSeconds(30));
        Fx.run(() -> ((Button) optionsDialog().lookupButton(ButtonType.OK)).fire());
        // The test waits both for rows and for the overlay to hide.
        Fx.waitUntil(() -> !table.unfilteredRows.isEmpty() && !overlay.isVisible(), Duration.ofSeconds(60));
    }

    static DialogPane optionsDialog() {
        // The dialog is told apart from other windows by its id.
        return Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(root -> root instanceof DialogPane && "term-list-computation-options-dialog".equals(root.getId()))
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    static TermDatum row(String... term) throws Exception {
        // Terms are lists of words, so a bigram is matched by passing two strings; a missing term
        // fails with an AssertionError naming it.
        return Fx.call(() -> table.unfilteredRows.stream().filter(datum -> datum.getTerm().equals(List.of(term)))
                .findFirst().orElseThrow(() -> new AssertionError(List.of(term))));
    }

    static WordsToolView toolView() throws Exception {
        // wordsToolView is a private field of WordsTable, so it is read by reflection.
        Field field = WordsTable.class.getDeclaredField("wordsToolView");
        field.setAccessible(true);
        return (WordsToolView) field.get(table);
    }

    static Object script(String script) throws Exception {
        WebView webView = (WebView) Fx.call(() -> scene.lookup("#webView"));
        // The script runs on the JavaFX thread, as the web engine requires, and its result is
        // returned.
        return Fx.call(() -> webView.getEngine().executeScript(script));
    }

    /** The selected terms, read on the JavaFX thread. */
    static String selectedTerms() {
        // Each term is a list, so one selected word prints as [[cat]].
        return table.getSelectionModel().getSelectedItems().stream().map(TermDatum::getTerm).toList().toString();
    }

    @Test
    @Order(1)
    void theFrequencyListShowsCountsAndDispersionsAndItsGraphs() throws Exception {
        computeTermLists();
        // All 8 distinct focus terms become rows.
        assertEquals(8, table.unfilteredRows.size());
        TermDatum cat = row("cat"); // in texts of 6, 3 and 8 words: 1, 0 and 2 times
        // cat occurs 1 + 0 + 2 times and in 2 of the 3 texts.
        assertEquals(3, cat.frequency);
        assertEquals(2, cat.range);
        assertEquals(10 / 51.0, cat.dp, 1e-9); // (|1/3 - 6/17| + |0 - 3/17| + |2/3 - 8/17|) / 2
        // a occurs three times, all in the third text, so its range is 1.
        assertEquals(3, row("a").frequency);
        assertEquals(1, row("a").range);

        // The lollipop graph draws a lollipop with its text for each of the 8 terms
        waitForScript("document.querySelectorAll('#view text').length == 8");
        // A selected term, one of the least frequent, is drawn once, in bold, among the others
        TermDatum mat = row("mat");
        // mat occurs once, like several other terms, so the check below also proves that it is not
        // drawn twice.
        Fx.run(() -> table.getSelectionModel().select(mat));
        waitForScript("Array.prototype.some.call(document.querySelectorAll('#view text'), t => t.getAttribute('font-weight') == 'bold')");
        // Bold mat, exactly one text element reading mat, and 8 text elements in all.
        assertEquals("mat,1,8", script("Array.prototype.filter.call(document.querySelectorAll('#view text'), t => t.getAttribute('font-weight') == 'bold')"
                + ".map(t => t.textContent) + ',' + Array.prototype.filter.call(document.querySelectorAll('#view text'), t => t.textContent == 'mat').length"
                + " + ',' + document.querySelectorAll('#view text').length"));

        // The word cloud shows every term; clicking one selects its row
        Fx.click((Button) Fx.call(() -> scene.lookup("#switchGraphButton")));
        waitForScript("window.texts !== undefined && texts.length == 8"); // the word cloud's own list
        // The click is dispatched inside the page on the cloud's cat text.
        script("Array.prototype.filter.call(document.querySelectorAll('#view text'), t => t.textContent == 'cat')[0]"
                + ".dispatchEvent(new MouseEvent('click'))");
        // Clicking in the cloud selects the matching table row.
        assertEquals("[[cat]]", Fx.call(WordsToolTest::selectedTerms));
        waitForScript("Array.prototype.filter.call(document.querySelectorAll('#view text'), t => t.textContent == 'cat')[0]"
                + ".getAttribute('font-weight') == 'bold'");
    }

    static void waitForScript(String condition) throws Exception {
        WebView webView = (WebView) Fx.call(() -> scene.lookup("#webView"));
        // The script is evaluated only once the page has loaded, and a non-boolean result counts
        // as false, so the wait keeps polling.
        Fx.waitUntil(() -> webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && Boolean.TRUE.equals(webView.getEngine().executeScript(condition)), Duration.ofSeconds(30));
    }

    @Test
    @Order(2)
    void theMainSearchFieldFindsTermsInTheList() throws Exception {
        QueryField searchField = (QueryField) Fx.call(() -> scene.lookup("#searchField"));
        Button search = Fx.labeled(scene.getRoot(), Button.class, "Search");
        // A term in the list selects its row.
        Fx.run(() -> searchField.replaceText("the"));
        Fx.click(search);
        Fx.waitUntil(() -> selectedTerms().equals("[[the]]"), Duration.ofSeconds(10));
        Fx.run(() -> searchField.replaceText("zzz"));
        Fx.click(search);
        // A query that matches no term yields this dialog text.
        assertEquals(List.of("No term matches zzz."), Fx.dialogs());
    }

    @Test
    @Order(3)
    void theListAndGraphAreSavedAndAHeadlessSearchWritesTheMatchingTerms(@TempDir Path dir) throws Exception {
        WordsToolView toolView = toolView();
        // Saving writes exactly two files, an SVG graph and a tab-separated list.
        Fx.run(() -> toolView.saveResults(dir.toFile()));
        File[] saved = dir.toFile().listFiles();
        assertEquals(2, saved.length);
        for (File file : saved) {
            String content = Files.readString(file.toPath());
            // The SVG must contain a cat text element, and the list must contain cat with its
            // frequency of 3 between tabs.
            assertTrue(file.getName().endsWith(".svg") ? content.contains("<svg ") && content.contains(">cat<")
                                                       : content.contains("\tcat\t3\t"), content);
        }

        Path headlessDir = Files.createDirectory(dir.resolve("headless"));
        // The pattern ca* matches cat but not the, and the output is one file.
        Fx.run(() -> toolView.headlessSearch(List.of("ca*"), headlessDir.toFile()));
        Fx.waitUntil(() -> headlessDir.toFile().list().length == 1, Duration.ofSeconds(30));
        String content = Files.readString(headlessDir.toFile().listFiles()[0].toPath());
        assertTrue(content.contains("\tcat\t3\t") && !content.contains("\tthe\t"), content);
        Fx.dialogs();
    }

    @Test
    @Order(4)
    void keyWordsAgainstAReferenceCorpusRankTheFocusCorpusWordsFirst() throws Exception {
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Key words"));
        Fx.waitUntil(() -> scene.lookup("#corpusComboBox") != null, Duration.ofSeconds(10));
        KeyTermsTable keyTerms = (KeyTermsTable) Fx.call(() -> scene.lookup("#corpusComboBox").getParent().getParent().lookup("#table"));
        // runLater does not wait, so the poll for the options dialog below covers the delay.
        Platform.runLater(() -> ((ComboBox<Corpus>) scene.lookup("#corpusComboBox")).setValue(CorporaManager.getCorpora().stream()
                .filter(corpus -> corpus.getName().equals("reference")).findFirst().orElseThrow()));
        Fx.waitUntil(() -> optionsDialog() != null, Duration.ofSeconds(30));
        Fx.run(() -> ((Button) optionsDialog().lookupButton(ButtonType.OK)).fire());
        // The test waits until all 8 key terms are computed and the log-likelihood column can be
        // sorted.
        Fx.waitUntil(() -> keyTerms.unfilteredRows.size() == 8 && keyTerms.logLikelihoodColumn.isSortable(), Duration.ofSeconds(60));

        // Sorting by log-likelihood puts the highest values first.
        Fx.run(() -> keyTerms.getSortOrder().setAll(keyTerms.logLikelihoodColumn));
        // The wait ends once the sort has put a larger value above the third row.
        Fx.waitUntil(() -> keyTerms.getItems().get(0).logLikelihood > keyTerms.getItems().get(2).logLikelihood, Duration.ofSeconds(10));
        List<KeyTermRow> rows = Fx.call(() -> List.copyOf(keyTerms.getItems()));
        // cat and a both occur 3 times in focus and never in reference, so they tie and their
        // order is not checked.
        assertEquals(Set.of(List.of("cat"), List.of("a")), Set.of(rows.get(0).term, rows.get(1).term));
        // cat: 3 of 17 words here, 0 of 9 there; expected 17 * 3 / 26 here
        assertEquals(2 * 3 * Math.log(3 / (17 * 3 / 26.0)), rows.get(0).logLikelihood, 1e-9);
        // The key words view is closed so that later tests work on the main table.
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Close"));
    }

    @Test
    @Order(5)
    void aBigramPatternGivesBigrams() throws Exception {
        HopscotchComboBox hopscotchComboBox = (HopscotchComboBox) Fx.call(() -> scene.lookup(".hopscotch-combo-box"));
        // Choosing the 2-grams pattern makes the next computation count word pairs.
        Fx.run(() -> hopscotchComboBox.setValue(hopscotchComboBox.getItems().stream()
                .filter(hopscotch -> hopscotch.name().equals("2-grams")).findFirst().orElseThrow()));
        computeTermLists();
        // a cat twice, both in the third text, and the cat once in the first.
        assertEquals(2, row("a", "cat").frequency);
        assertEquals(1, row("a", "cat").range);
        assertEquals(1, row("the", "cat").frequency);
    }

    @Test
    @Order(6)
    void aSkipGramPatternIsCreatedSavedAndUsed() throws Exception {
        HopscotchComboBox hopscotchComboBox = (HopscotchComboBox) Fx.call(() -> scene.lookup(".hopscotch-combo-box"));
        // The final item opens the pattern creator, which shows the position list the test waits
        // for.
        Fx.run(() -> hopscotchComboBox.setValue(CollectionUtil.getFinal(hopscotchComboBox.getItems())));
        Fx.waitUntil(() -> scene.lookup("#positionList") != null, Duration.ofSeconds(10));
        // The size spinner is set to 3 and one position is deselected; the pairs asserted below,
        // the with sat and a with and, show that the first and third words are counted.
        Fx.run(() -> {
            ((RevertingSpinner<Integer>) scene.lookup("#sizeSpinner")).getValueFactory().setValue(3);
            ((CheckBoxListView<Integer>) scene.lookup("#positionList")).selectedValues.remove(1);
        });
        Fx.click((Button) Fx.call(() -> scene.lookup("#okButton")));
        // The new pattern is named X-X-skip-gram and becomes the combo box's value.
        Fx.waitUntil(() -> hopscotchComboBox.getActualValue().name().equals("X-X-skip-gram"), Duration.ofSeconds(10));
        // The created pattern is written to preferences.json, which the setup deleted.
        assertTrue(Files.readString(Path.of("preferences.json")).contains("X-X-skip-gram"));

        computeTermLists();
        assertEquals(2, row("the", "sat").frequency); // the cat sat, the dog sat
        assertEquals(2, row("a", "and").frequency); // a cat and, a dog and
    }
}
