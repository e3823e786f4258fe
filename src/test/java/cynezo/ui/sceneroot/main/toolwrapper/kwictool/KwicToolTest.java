/*
 * Indexes three small XML texts whose text elements carry a genre, a year and a date, and
 * describes those attributes in subcorpus-overlay.json. It then drives the KWIC tool through
 * annotating lines, the summary table and its sunburst graph, the column filters, deleting an
 * annotation from its tooltip, and opening a full concordance from a sample tooltip. The tests run
 * in @Order order and build on one another. Test 1 makes the two "Topic" annotations that tests 2
 * and 5 read, and test 5 deletes one of them. The static scene, view and indexDir are shared by
 * all tests. Each search or filter is followed by a wait until the tool has completed and is not
 * filtering.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.RangeSlider;
import org.fxmisc.richtext.event.MouseOverTextEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Constants;
import cynezo.Fx;
import cynezo.corpus.Corpus;
import cynezo.corpus.userannotation.AnnotationCategory;
import cynezo.corpus.userannotation.AnnotationCategoryComboBox;
import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.sceneroot.main.toolwrapper.KwicSampleTooltipView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter.ContextFilter;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay.SummaryCategory;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay.SummaryTableRow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user annotates KWIC lines, breaks the hits down in the summary table and filters the table's columns. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KwicToolTest {
    static final Duration WAIT = Duration.ofSeconds(30);
    static File indexDir;
    static Scene scene;
    static KwicToolView view;

    /**
     * An instance field, so with JUnit's default per-method lifecycle each test gets a new, empty
     * folder. The save checks count the files in it or take the first one, and both rely on that.
     */
    @TempDir
    Path dir;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startWithACorpus(@TempDir Path texts) throws Exception {
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        // Read case by case, "the" occurs 4 times in a, 2 times in b and 3 times in c, which makes
        // 9 hits. "of the" occurs once in a, once in b and twice in c, which makes 4 hits.
        Files.writeString(texts.resolve("a.xml"), "<text genre=\"news\" year=\"2001\" date=\"2001-05-03\"><s>The cat sat on the mat. Most of the dogs ate the bone.</s></text>");
        Files.writeString(texts.resolve("b.xml"), "<text genre=\"fiction\" year=\"2005\" date=\"2005-01-10\"><s>A cat and a dog met in the park. Most of the time they played.</s></text>");
        Files.writeString(texts.resolve("c.xml"), "<text genre=\"news\" year=\"2010\" date=\"2010-11-20\"><s>This is the end of the story, told to them. Some of the cats left.</s></text>");
        indexDir = new File(Constants.CORPORA_DIR, "Small");
        CommandLineKwic.main(new String[]{"-index", texts.toString(), indexDir.getPath()});
        // The overlay labels the attributes of the text element and types year as INTEGER and date
        // as DATE. These labels give the column names "Text: Genre", "Text: Year" and "Text:
        // Date", whose filters below offer a list of values, a range slider and a date picker. The
        // overlay is written into the index folder after indexing and before the program starts.
        Files.writeString(new File(indexDir, "subcorpus-overlay.json").toPath(), "{\"elementConfigs\": [{\"name\": \"text\", \"label\": \"Text\", \"attributeConfigs\": ["
                + "{\"name\": \"genre\", \"label\": \"Genre\"}, {\"name\": \"year\", \"label\": \"Year\", \"type\": \"INTEGER\"}, {\"name\": \"date\", \"label\": \"Date\", \"type\": \"DATE\"}]}]}");
        scene = Fx.startProgram();
        // KwicTable holds its tool view in the private field kwicToolView, an Optional, which is
        // read by reflection; orElseThrow fails the setup if it is empty.
        Field field = KwicTable.class.getDeclaredField("kwicToolView");
        field.setAccessible(true);
        view = ((Optional<KwicToolView>) field.get(table())).orElseThrow();
    }

    static KwicTable table() {
        // lookup returns the first node with the style class column-filter-table, which is the
        // main KWIC table.
        return (KwicTable) scene.lookup(".column-filter-table");
    }

    static void search(String query) throws Exception {
        Fx.run(() -> ((QueryField) scene.lookup("#searchField")).replaceText(query));
        Fx.click(Fx.labeled(scene.getRoot(), Button.class, "Search"));
        // The pause lets the new search begin, so the wait that follows is not met by the
        // completed state left over from the previous search.
        Thread.sleep(300);
        waitForTheLines();
    }

    static void waitForTheLines() throws Exception {
        // Both conditions are needed, because a completed search can still be filtering its lines.
        Fx.waitUntil(() -> view.getSearchStateProperty().get() == KwicSearchState.COMPLETED && !view.isFiltering(), WAIT);
    }

    /** The file names of the lines the table shows, sorted. */
    static List<String> files() throws Exception {
        // Sorting makes the comparison independent of the table's row order. The names compare as
        // "a", "b" and "c" for the three texts.
        return Fx.call(() -> table().getItems().stream().map(ContextWindow::getFileName).sorted().toList());
    }

    static TableColumn<ContextWindow, ?> column(String text) throws Exception {
        return Fx.call(() -> table().getColumns().stream().filter(column -> column.getText().equals(text)).findFirst().orElseThrow());
    }

    /** Clicks the filter button of the column and returns the popup's content. */
    static Parent openFilter(TableColumn<ContextWindow, ?> column) throws Exception {
        Fx.run(() -> {
            // Makes the column visible and lays out the table before the filter button is looked
            // up in the column's header graphic.
            column.setVisible(true);
            table().layout();
        });
        Fx.run(() -> ((Button) column.getGraphic().lookup(".filter-button")).fire());
        // Tooltip is itself a PopupWindow, so tooltips are excluded. The filter popup is the
        // showing popup whose content has the disjunctive check box.
        return Fx.call(() -> Window.getWindows().stream().filter(window -> window instanceof PopupWindow && !(window instanceof Tooltip) && window.isShowing())
                .map(window -> window.getScene().getRoot()).filter(root -> root.lookup("#disjunctiveCheckBox") != null).findFirst().orElseThrow());
    }

    static ButtonBase button(Parent root, String text) throws Exception {
        return Fx.labeled(root, ButtonBase.class, text);
    }

    static void apply(Parent popup) throws Exception {
        // Uses the same pause and wait as a search, since applying a filter filters the lines
        // again.
        Fx.run(button(popup, "Apply")::fire);
        Thread.sleep(300);
        waitForTheLines();
    }

    @Test
    @Order(1)
    void twoLinesAnnotatedInANewCategoryAreHighlightedShownInColumnsAndKeptAfterARestart() throws Exception {
        assertTrue(Fx.call(Fx.labeled(scene.getRoot(), Button.class, "Summary")::isDisabled)); // no summary before a search
        search("of the");
        AnnotationCategoryComboBox categories = (AnnotationCategoryComboBox) scene.lookup(".annotation-category-combo-box");
        Fx.run(() -> categories.setValue(categories.getItems().get(categories.getItems().size() - 1))); // "Add category"
        Fx.run(() -> ((ValidatedTextField) scene.lookup("#nameTextField")).setText("Topic"));
        Fx.run(Fx.labeled(scene.getRoot(), Button.class, "OK")::fire);
        assertEquals("Topic", Fx.call(() -> categories.getActualValue().getName()));

        // The end of selectRange is exclusive, so rows 0 and 1 are selected: the first two of the
        // four "of the" lines.
        Fx.run(() -> table().getSelectionModel().selectRange(0, 2));
        Fx.run(Fx.labeled(scene.getRoot(), Button.class, "Annotate")::fire);
        Thread.sleep(500);
        // the annotated nodes are highlighted, and the annotations' attributes have columns
        assertEquals(2, Fx.call(() -> scene.getRoot().lookupAll(".node-column .styled-text-area").stream()
                .filter(area -> !((RichTextAreaWithAnnotations) area).getAnnotationsAt(1).isEmpty()).count()));
        TableColumn<ContextWindow, ?> categoryColumn = column("lb-annotation: category");
        // There is one cell for each of the four lines. The two annotated lines show the category
        // name, and the other two show an empty list.
        assertEquals(List.of(List.of("Topic"), List.of("Topic"), List.of(), List.of()),
                Fx.call(() -> table().getItems().stream().map(line -> categoryColumn.getCellData(line)).toList()));

        // a restart reads the annotations and the category from the corpus folder
        Corpus restarted = new Corpus(indexDir);
        // The categories read back from the folder begin with one whose name is null, followed by
        // "Topic".
        assertEquals(Arrays.asList(null, "Topic"), restarted.getUserAnnotationCategories().stream().map(AnnotationCategory::getName).toList());
        assertEquals(2, restarted.getUncommittedUserAnnotations().size());
        // Both annotations have the colour RedHighlight, which test 2 finds as the value in the
        // "Category: Topic" breakdown.
        assertEquals(List.of("RedHighlight", "RedHighlight"), restarted.getUncommittedUserAnnotations().stream().map(annotation -> annotation.getColor()).toList());
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void theSummaryTableBreaksTheHitsDownByGenreAndByTheAnnotationsWithASunburstAndCopiesAndSavesItsRows() throws Exception {
        search("of the");
        Fx.run(Fx.labeled(scene.getRoot(), Button.class, "Summary")::fire);
        Thread.sleep(500);
        ComboBox<SummaryCategory> categories = (ComboBox<SummaryCategory>) scene.lookup("#comboBoxContainer").lookup(".combo-box");
        TableView<SummaryTableRow> summary = (TableView<SummaryTableRow>) scene.lookup("#summaryTable");
        Fx.run(() -> categories.setValue(categories.getItems().stream().filter(category -> category.toString().equals("Text: Genre")).findFirst().orElseThrow()));
        Fx.waitUntil(() -> summary.getItems().size() == 2 && !summary.isDisabled(), WAIT);
        // Three "of the" hits are in news texts, one in a and two in c, and one is in fiction, in
        // b.
        assertEquals(List.of("[news] 3", "[fiction] 1"), Fx.call(() -> summary.getItems().stream().map(row -> row.getValues() + " " + row.getHits()).toList()));

        // the sunburst graph has an arc for each genre
        Node graph = scene.lookup("#graphView");
        // The graph's SVG string may still be missing at first, so the wait requires it to exist
        // and to contain the "fiction" label.
        Fx.waitUntil(() -> ((cynezo.ui.node.DynamicWebView) graph).getSvgString() != null
                && ((cynezo.ui.node.DynamicWebView) graph).getSvgString().contains(">fiction<"), WAIT);
        String svg = Fx.call(() -> ((cynezo.ui.node.DynamicWebView) graph).getSvgString());
        // Splitting on "<path " gives one more piece than there are path elements, so a length of
        // 3 means two arcs, one for each genre.
        assertTrue(svg.startsWith("<svg ") && svg.contains(">news<") && svg.split("<path ").length == 3, svg);

        Fx.run(() -> {
            summary.getSelectionModel().selectAll();
            // The first context menu item copies the selected rows. Each clipboard line is
            // tab-separated and begins with the genre.
            summary.getContextMenu().getItems().get(0).fire();
        });
        assertEquals(List.of("news", "fiction"), Arrays.stream(Fx.call(() -> Clipboard.getSystemClipboard().getString()).split("\n"))
                .map(line -> line.split("\t")[0]).toList());

        // Save all writes the KWIC lines, the summary table and the graph
        Fx.run(() -> view.getToolWrapperView().saveResults(dir.toFile()));
        // The colon of "Text: Genre" does not appear in the saved file's name.
        File saved = Arrays.stream(dir.toFile().listFiles()).filter(file -> file.getName().startsWith("Summary table - Text Genre")).findFirst().orElseThrow();
        List<String> tsv = Files.readAllLines(saved.toPath());
        assertTrue(tsv.contains("Summary table type\tText: Genre"), tsv.toString());
        // The last two lines of the file are the rows, in table order: news before fiction.
        assertTrue(tsv.get(tsv.size() - 2).startsWith("news\t") && tsv.get(tsv.size() - 1).startsWith("fiction\t"), tsv.toString());
        // The empty folder now holds exactly three files: the KWIC lines, the summary table and
        // the graph.
        assertEquals(3, dir.toFile().list().length);

        // the annotations break the hits down by their colour
        Fx.run(() -> categories.setValue(categories.getItems().stream().filter(category -> category.toString().equals("Category: Topic")).findFirst().orElseThrow()));
        // The annotation breakdown has a single row whose value is the colour RedHighlight, and it
        // holds both annotated hits.
        Fx.waitUntil(() -> summary.getItems().size() == 1 && !summary.isDisabled() && summary.getItems().get(0).getValues().get(0).equals("RedHighlight"), WAIT);
        assertEquals(2, Fx.call(() -> summary.getItems().get(0).getHits()));
        Fx.run(Fx.labeled(scene.getRoot(), Button.class, "Close")::fire);
    }

    @Test
    @Order(3)
    void filteringTheRightContextByAWordKeepsItsLinesTheSavedTsvSaysSoAndRemovingTheFilterBringsAllBack() throws Exception {
        search("the");
        // These are the 9 hits of "the" counted across the three texts.
        assertEquals(9, files().size());
        Parent popup = openFilter(view.getRightContextColumn());
        Fx.run(() -> ((QueryField) popup.lookup(".query-field")).replaceText("time"));
        apply(popup);
        // Only b's two lines keep "time" within the right context.
        assertEquals(List.of("b", "b"), files());
        // The label sums up the filter: the column, positions 1 to 5 and the word.
        assertEquals("Right 1-5 contains time", Fx.call(() -> ((javafx.scene.control.Label) scene.lookup("#filterLabel")).getText()));

        Fx.run(() -> view.saveResults(dir.toFile()));
        List<String> tsv = Files.readAllLines(dir.toFile().listFiles()[0].toPath());
        // The saved TSV states the filter as an expression that lists the word and each position.
        assertTrue(tsv.contains("Filter\t\"Right\"=context(\"time\", 1, 2, 3, 4, 5)"), tsv.toString());
        assertTrue(tsv.contains("Filtered concordance lines\t2"), tsv.toString());
        // The 50 dashes are followed by one header line and then the lines. With the dashes at
        // index k and two lines, the size is k + 4, and k + 4 - k - 2 = 2.
        assertEquals(2, tsv.size() - tsv.indexOf("-".repeat(50)) - 2);

        Parent again = openFilter(view.getRightContextColumn());
        // The filter is removed from a newly opened popup for the same column.
        Fx.run(button(again, "Remove filter")::fire);
        Thread.sleep(300);
        waitForTheLines();
        assertEquals(9, files().size());
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void eachFilterKeepsItsLinesAndEmptyOrInvalidInputIsRefused() throws Exception {
        // The query matches every word that starts with t, and all holds the number of such lines
        // with no filter.
        search("[word=\"t.*\"]");
        int all = files().size();

        // node: lines whose node matches a query; an empty query cannot be applied
        Parent node = openFilter(column("Node"));
        // Apply stays disabled while the query field is empty.
        assertTrue(button(node, "Apply").isDisabled());
        Fx.run(() -> ((QueryField) node.lookup(".query-field")).replaceText("the"));
        apply(node);
        // Only the 9 hits whose node is "the" remain, the same lines the search for "the" gave.
        assertEquals(9, files().size());
        Fx.run(button(openFilter(column("Node")), "Remove filter")::fire);
        waitForTheLines();
        assertEquals(all, files().size());

        // categorical: the values chosen; with none chosen nothing can be applied
        Parent genre = openFilter(column("Text: Genre"));
        // No genre value is chosen yet, so Apply is disabled.
        assertTrue(button(genre, "Apply").isDisabled());
        Fx.run(() -> ((TextField) genre.lookup(".text-field")).setText("fic"));
        // "Select matching" chooses the values that match the typed "fic", and here that is
        // fiction alone.
        Fx.run(button(genre, "Select matching")::fire);
        apply(genre);
        // b, the only fiction text, has four words that start with t: "the" twice, "time" and
        // "they".
        assertEquals(List.of("b", "b", "b", "b"), files());

        // number: a range of years, from 2004 up
        Parent year = openFilter(column("Text: Year"));
        Fx.run(() -> {
            RangeSlider slider = (RangeSlider) year.lookup(".range-slider");
            // A low value of 2004 keeps b (2005) and c (2010) and drops a (2001). The genre filter
            // still applies, so b's lines alone remain.
            slider.setLowValue(2004);
        });
        apply(year);
        assertEquals(List.of("b", "b", "b", "b"), files());
        Fx.run(button(openFilter(column("Text: Genre")), "Remove filter")::fire);
        waitForTheLines();
        // With the genre filter gone, the year filter by itself keeps b's 4 lines and c's 7 lines.
        assertEquals(List.of("b", "b", "b", "b", "c", "c", "c", "c", "c", "c", "c"), files());

        // date: a range of dates; a start that is no date is marked and ignored
        Fx.run(button(openFilter(column("Text: Year")), "Remove filter")::fire);
        waitForTheLines();
        Parent date = openFilter(column("Text: Date"));
        DatePicker start = (DatePicker) date.lookup(".date-picker");
        Fx.run(() -> start.getEditor().setText("2005-06-01"));
        // The valid start date is typed first and then replaced by text that is not a date. The
        // result below keeps only c (2010-11-20) and drops b (2005-01-10), so 2005-06-01 still
        // bounds the range.
        Fx.run(() -> start.getEditor().setText("not a date"));
        assertTrue(Fx.call(() -> start.getEditor().getPseudoClassStates().toString().contains("invalid")));
        apply(date);
        assertEquals(List.of("c", "c", "c", "c", "c", "c", "c"), files());
        String filter = Fx.call(() -> view.getFilterString());
        // The filter string begins with the date column, which shows that the date filter is
        // applied.
        assertTrue(filter.startsWith("\"Text: Date\"="), filter);
    }

    @Test
    @Order(5)
    void anAnnotationIsDeletedFromItsTooltip() throws Exception {
        search("of the");
        // The area found is the node of a line annotated in test 1 and still carrying its
        // annotation.
        RichTextAreaWithAnnotations area = Fx.call(() -> (RichTextAreaWithAnnotations) scene.getRoot().lookupAll(".node-column .styled-text-area").stream()
                .filter(node -> !((RichTextAreaWithAnnotations) node).getAnnotationsAt(1).isEmpty()).findFirst().orElseThrow());
        // Starts a mouse-over at character 1, the position whose annotation was checked, at a
        // screen point 5 pixels into the area.
        Fx.run(() -> Event.fireEvent(area, MouseOverTextEvent.beginAt(area.localToScreen(new Point2D(5, 5)), 1)));
        // the tooltip, of two lines' height, stays as the pointer leaves the text for its delete button
        Fx.run(() -> Event.fireEvent(area, new MouseEvent(MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null)));
        Tooltip tooltip = Fx.call(() -> (Tooltip) Window.getWindows().stream().filter(window -> window instanceof Tooltip shown
                && shown.getStyleClass().contains("user-annotation-tooltip") && shown.isShowing()).findFirst().orElseThrow());
        // Less than 100 pixels fits the height of two lines expected above.
        assertTrue(Fx.call(tooltip::getHeight) < 100);
        // The tooltip's graphic holds the delete button.
        Fx.run(() -> ((Button) tooltip.getGraphic().lookup(".button")).fire());
        assertEquals(1, Fx.call(() -> view.getCorpus().getUncommittedUserAnnotations().size()));
        // A corpus read anew from the folder also has one annotation, so the deletion was written
        // to disk.
        assertEquals(1, new Corpus(indexDir).getUncommittedUserAnnotations().size());
    }

    @Test
    @Order(6)
    void theSampleTooltipOpensTheFullFilteredConcordanceInANewKwicTool() throws Exception {
        Corpus corpus = view.getCorpus();
        // These are the 9 hits of "the" across the default subcorpus's file extents.
        List<CorpusExtent> hits = new IndexSearcher(indexDir).search(corpus.getQueryParser().parse("the"), corpus.getDefaultSubcorpus().getFileExtents()).fileExtents;
        // Keeps lines with "time" at right positions 1 to 5, the filter test 3 applied through the
        // popup.
        ColumnFilter<CorpusExtent> timeOnTheRight = new ColumnFilter<>(new ContextFilter(corpus, "time", false, Set.of(1, 2, 3, 4, 5)));
        Button open = Fx.call(() -> {
            // The sample tooltip is loaded from its FXML and set up with the hits, the corpus, its
            // default subcorpus, the number 5 and the filter.
            ControlledFxml<KwicSampleTooltipView, Parent> tooltip = new ControlledFxml<>(KwicSampleTooltipView.class, "KwicSampleTooltip.fxml");
            tooltip.getController().setUp(hits, corpus, corpus.getDefaultSubcorpus(), 5, Optional.empty(), Optional.of(timeOnTheRight), TextLayer.STRUCTURES);
            tooltip.getController().enableFullConcordance(view.getToolWrapperView(), "the");
            // The sample table shows 5 lines, while the full concordance opened below keeps only
            // the 2 lines that pass the filter.
            assertEquals(5, ((KwicTable) tooltip.getRoot().lookup(".column-filter-table")).getItems().size());
            return (Button) tooltip.getRoot().lookup(".button");
        });
        Fx.run(open::fire);
        // These are the KWIC tools on the same corpus other than view; the button must have opened
        // exactly one.
        List<KwicToolView> others = Fx.call(() -> view.getToolWrapperView().getMainView().getToolWrappersUsingCorpus(corpus).stream()
                .map(toolWrapper -> (KwicToolView) toolWrapper.getToolView()).filter(tool -> tool != view).toList());
        assertEquals(1, others.size());
        KwicToolView full = others.get(0);
        // The new tool must finish its search and also carry the "time" filter before its rows are
        // read.
        Fx.waitUntil(() -> full.getSearchStateProperty().get() == KwicSearchState.COMPLETED && !full.isFiltering() && full.getFilterString().contains("time"), WAIT);
        // Both remaining lines come from b, as with the same filter in test 3.
        assertEquals(List.of("b", "b"), Fx.call(() -> full.getFilteredRows().stream().map(ContextWindow::getFileName).toList()));
    }
}
