/*
 * Three tests share one scene opened in @BeforeAll, and @Order fixes their sequence. The setup
 * indexes a corpus of three texts and opens the Text tool through the tool switcher's popup. The
 * first test must come first because it expects the compute-the-text-list dialog, and it then
 * computes the list that the later searches need. The second test searches cat, checks the
 * per-text counts and the text graph, and reads the long text with its hits highlighted. The third
 * runs the same query headlessly and parses the written report. The helper search only types and
 * clicks without waiting, so each caller polls for the effect it expects.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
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
import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.node.richtextfx.StyleClassedTextArea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user opens a Text tool on a corpus of three texts, computes its text list, searches it, reads a text with its hits
 * highlighted and runs the search headlessly.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TextToolTest {
    /** 50 different words, then the 1st and the 3rd again: 52 tokens, "cat" twice; its last letter is shown too. */
    static final String LONG_TEXT;
    static {
        // cat first, then ten consonants times five vowels gives 50 syllables, 51 words in all.
        List<String> words = new ArrayList<>(List.of("cat"));
        for (char consonant : "bdfgklmnpr".toCharArray()) {
            for (char vowel : "aeiou".toCharArray()) {
                words.add("" + consonant + vowel);
            }
        }
        // Cutting to 50 drops the last syllable, which leaves cat plus 49 different syllables.
        words = words.subList(0, 50);
        // get(2) is the third word, so the appended cat and that word make 52 tokens, and the last
        // window of 50 repeats one type.
        LONG_TEXT = String.join(" ", words) + " cat " + words.get(2);
    }

    @TempDir
    static Path dir;
    static Scene scene;

    @BeforeAll
    static void openATextToolOnACorpusOfThreeTexts() throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        Files.writeString(dir.resolve("long.txt"), LONG_TEXT);
        Files.writeString(dir.resolve("b.txt"), "A dog barked at the cat and the dog ran.");
        Files.writeString(dir.resolve("c.xml"), "<text author=\"Ann\"><p>The bird sings.</p><p>The bird flies over the cat.</p></text>");
        CommandLineKwic.main(new String[] {"-index", dir.resolve("long.txt").toString(), dir.resolve("b.txt").toString(),
                dir.resolve("c.xml").toString(), new File(Constants.CORPORA_DIR, "three").getPath()});
        scene = Fx.startProgram();

        Node toolSwitcher = scene.lookup("#toolSwitcherImageView");
        // A synthesized primary single click is fired straight at the switcher image instead of
        // going through the mouse.
        Fx.run(() -> Event.fireEvent(toolSwitcher, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null)));
        // The tool buttons live in a popup window, so every open popup is searched for the
        // text-tool button.
        Fx.run(() -> Window.getWindows().stream().filter(PopupWindow.class::isInstance)
                .map(window -> (Button) window.getScene().getRoot().lookup(".text-tool-button")).filter(b -> b != null)
                .findFirst().orElseThrow().fire());
        // The compute overlay showing means the Text tool is open.
        Fx.waitUntil(() -> scene.lookup("#computeTextListOverlay") != null, Duration.ofSeconds(30));
    }

    @Test
    @Order(1)
    void theTextListGivesEachTextItsTokensAndMeasures() throws Exception {
        search("cat");
        // Before the list exists, a search yields this single dialog text and does not search.
        assertEquals(List.of("Compute the text list of this subcorpus before searching."), Fx.dialogs());

        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Compute text list"));
        TextsTable table = (TextsTable) scene.lookup("#table");
        // Computing takes time, so the test waits up to 60 seconds for all three rows and a
        // visible table.
        Fx.waitUntil(() -> table.unfilteredRows.size() == 3 && table.isVisible(), Duration.ofSeconds(60));

        Map<String, TextRow> rows = rows(table);
        // Punctuation and markup are not tokens: b has 10 words and c has 3 plus 6 words.
        assertEquals(List.of(52, 10, 9), List.of(rows.get("long").getTokenCount(), rows.get("b").getTokenCount(), rows.get("c").getTokenCount()));
        // MATTR-50 of 52 tokens: windows 1-50 and 2-51 have 50 types, 3-52 has 49 (the 3rd word comes back).
        assertEquals((1 + 1 + 0.98) / 3, measure(rows.get("long"), 0), 1e-9);
        assertTrue(Double.isNaN(measure(rows.get("b"), 0))); // shorter than one window
        // MTLD, both ways: "long" never falls to 0.72, ends at 50/52 types: 52 / ((1 - 50/52) / 0.28).
        assertEquals(52 / ((1 - 50 / 52d) / 0.28), measure(rows.get("long"), 1), 1e-9);
        // "b" ends at 8/10 types: 10 / 0.714...; "c" has one full factor ("the bird sings the bird" at 3/5) and a rest of
        // 4 new types, which adds nothing.
        assertEquals(14, measure(rows.get("b"), 1), 1e-9);
        // MTLD divides the tokens by the factors, so c gives 9 tokens over 1 factor.
        assertEquals(9, measure(rows.get("c"), 1), 1e-9);
    }

    @Test
    @Order(2)
    void aQueryCountsItsHitsPerTextAndATextIsShownWithThem() throws Exception {
        // This reuses the table filled by the first test, which @Order runs before this one.
        TextsTable table = (TextsTable) scene.lookup("#table");
        search("cat");
        // The frequency column shows only after the query runs, so the test polls for a nonzero
        // count in the long text.
        Fx.waitUntil(() -> table.frequencyColumn.isVisible() && rows(table).get("long").getFrequency(0) > 0, Duration.ofSeconds(30));
        Map<String, TextRow> rows = rows(table);
        // The long text has cat at its start and again near its end, while b and c have one each.
        assertEquals(List.of(2, 1, 1), List.of(rows.get("long").getFrequency(0), rows.get("b").getFrequency(0), rows.get("c").getFrequency(0)));

        // The text graph shows a circle per text; a double click on one opens its text.
        WebEngine graph = ((WebView) scene.lookup("#webView")).getEngine();
        // One circle per text means the graph has drawn all three texts.
        Fx.waitUntil(() -> graph.executeScript("document.querySelectorAll('circle').length").equals(3), Duration.ofSeconds(30));
        System.gc(); // as it may run before the user double-clicks
        // The double click is dispatched inside the page on the circle whose text names the long
        // text.
        Fx.run(() -> graph.executeScript("Array.from(document.querySelectorAll('circle')).find(c => c.textContent.includes('long'))"
                + ".dispatchEvent(new MouseEvent('dblclick', {bubbles: true}))"));
        ScrollPane textScrollPane = (ScrollPane) scene.lookup("#textScrollPane");
        // The text view is filled after the double click, so the test waits for a styled area
        // inside the scroll pane.
        Fx.waitUntil(() -> textScrollPane.getContent() != null && textScrollPane.getContent().lookup(".styled-text-area") != null,
                Duration.ofSeconds(30));
        // The text area is the second child of the scroll pane's content.
        StyleClassedTextArea textArea = Fx.call(() -> (StyleClassedTextArea) ((javafx.scene.Parent) textScrollPane.getContent())
                .getChildrenUnmodifiable().get(1));

        assertEquals(LONG_TEXT, Fx.call(textArea::getText));
        // Searching from index 1 skips the cat at 0 and finds the appended one.
        int secondCat = LONG_TEXT.indexOf("cat", 1);
        assertEquals(List.of("cat", "cat"), Fx.call(() -> List.of(textArea.getText(0, 3), textArea.getText(secondCat, secondCat + 3))));
        // Positions 1 and secondCat + 1 fall inside the two cats, and position 5 falls inside the
        // second word, which must stay unhighlighted.
        assertTrue(Fx.call(() -> styleAt(textArea, 1).contains("highlight") && styleAt(textArea, secondCat + 1).contains("highlight")
                && !styleAt(textArea, 5).contains("highlight")));
        // Opening the text selects its first hit.
        assertEquals("cat", Fx.call(() -> textArea.getTextArea().getSelectedText().strip()));
        // The next-hit button moves the selection to the second cat.
        Fx.click((Button) scene.lookup("#nextHitButton"));
        Fx.waitUntil(() -> textArea.getTextArea().getSelection().getStart() == secondCat, Duration.ofSeconds(10));
    }

    @Test
    @Order(3)
    void aHeadlessSearchWritesTheHitsPerTextToAFile(@TempDir Path outputDir) throws Exception {
        // A Control key-press fired at the field before clicking Search makes the search ask, in a
        // dialog, for an output folder.
        QueryField searchField = (QueryField) scene.lookup("#searchField");
        Fx.run(() -> {
            searchField.replaceText("cat");
            Event.fireEvent(searchField, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
        });
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
        Fx.waitUntil(() -> dialogPane() != null, Duration.ofSeconds(10));
        Fx.run(() -> {
            ((TextField) dialogPane().lookup(".text-field")).setText(outputDir.toString());
            ((Button) dialogPane().lookupButton(ButtonType.OK)).fire();
        });
        // The search writes a single file, and the test waits for it to appear in the empty
        // folder.
        Fx.waitUntil(() -> outputDir.toFile().list().length == 1, Duration.ofSeconds(30));
        Fx.dialogs();

        List<String> lines = Files.readAllLines(outputDir.toFile().listFiles()[0].toPath());
        // The per-text table starts after the line of 50 dashes.
        List<String> table = lines.subList(lines.indexOf("-".repeat(50)) + 1, lines.size());
        // The header is compared only up to the first MATTR column, so the measure columns after
        // it are not checked.
        assertEquals("Name\tTokens\tcat - Frequency\tcat - Relative frequency", table.get(0).substring(0, table.get(0).indexOf("\tMATTR")));
        // by relative frequency: 1 in 9, 1 in 10, 2 in 52
        assertEquals(List.of("c\t9\t1", "b\t10\t1", "long\t52\t2"),
                table.subList(1, 4).stream().map(line -> String.join("\t", List.of(line.split("\t")).subList(0, 3))).toList());
        // Four hits spread over three texts.
        assertTrue(lines.contains("Frequencies\t4") && lines.contains("Ranges\t3"));
    }

    /**
     * Types the query and clicks Search without waiting, so each caller polls for the result it
     * expects.
     */
    static void search(String query) throws Exception {
        QueryField searchField = (QueryField) scene.lookup("#searchField");
        Fx.run(() -> searchField.replaceText(query));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
    }

    static Map<String, TextRow> rows(TextsTable table) {
        // Rows are keyed by file name, and the tests look them up by name without the extension;
        // toMap would throw on two texts with the same name.
        return table.unfilteredRows.stream().collect(Collectors.toMap(TextRow::getFileName, row -> row));
    }

    static double measure(TextRow row, int index) {
        // The index picks an entry of TextMeasure.TEXT_MEASURES, which the comments above treat as
        // MATTR at 0 and MTLD at 1; a NaN statistic passes through doubleValue unchanged.
        return ((Number) row.getTextDatum().getStatistic(TextMeasure.TEXT_MEASURES.get(index))).doubleValue();
    }

    static Collection<String> styleAt(StyleClassedTextArea textArea, int position) {
        // Returns the style classes of the character at that position in the inner area.
        return textArea.getTextArea().getStyleOfChar(position);
    }

    static DialogPane dialogPane() {
        // Windows without a scene are skipped, and null is returned while no dialog is open, which
        // lets the callers poll for one.
        return Window.getWindows().stream().map(Window::getScene).filter(s -> s != null && s.getRoot() instanceof DialogPane)
                .map(s -> (DialogPane) s.getRoot()).findFirst().orElse(null);
    }
}
