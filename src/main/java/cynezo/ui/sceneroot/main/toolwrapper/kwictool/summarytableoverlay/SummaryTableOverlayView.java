/*
 * Builds and shows a summary table of KWIC concordance results grouped by one chosen category:
 * node, left-context or right-context tokens, up to three combined corpus attributes, or one
 * attribute of a user annotation category. setUp wires the controls and fills the category choices
 * from the corpus. It then attaches one shared listener to every option source, so each change
 * cancels and awaits any running ComputeTableTask before starting a new one. The category combo
 * boxes feed selectedCategories, and numberOfCategoriesProperty is derived from it; together they
 * control which extra attribute boxes appear and which value column is styled last. Attribute
 * summaries also get a sunburst graph that moves between a small preview pane and the full stack
 * pane. Rows can be copied as tab-separated text, or saved as TSV files with a statistics header,
 * plus either an SVG of the graph or a TSV holding the full token-tag breakdowns.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.userannotation.AnnotationCategory;
import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.RoundedProgressBar;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.Savable;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicStatistics;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicToolView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.ClipboardUtil;
import cynezo.util.DelayDebouncedInvalidationListener;
import cynezo.util.StatisticsFormatter;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.WaitableTask;

import static java.util.Comparator.comparingInt;
import static javafx.beans.binding.Bindings.equal;
import static cynezo.command.CommandInvoker.invoke;
import static cynezo.ui.util.Alerter.showErrorAndWait;
import static cynezo.ui.util.ComboBoxUtil.addLanguagePackListener;
import static cynezo.ui.util.LabelUtil.createLabel;
import static cynezo.ui.util.StringConverterUtil.makeStringConverter;
import static cynezo.ui.util.TableViewUtil.bindAdditionalPseudoClasses;
import static cynezo.ui.util.TableViewUtil.getSortingDescription;
import static cynezo.ui.util.TableViewUtil.setInternationalText;
import static cynezo.util.BindingUtil.addEagerListener;
import static cynezo.util.BindingUtil.addEagerListenerAndFire;
import static cynezo.util.BindingUtil.concatObservably;
import static cynezo.util.BindingUtil.observableListFromValues;
import static cynezo.util.Escaper.escapeDoubleQuotes;
import static cynezo.util.StatisticsFormatter.abbreviateTokenCount;
import static cynezo.util.collection.CollectionUtil.addAll;
import static cynezo.util.collection.CollectionUtil.listOf;
import static cynezo.util.collection.CollectionUtil.map;
import static cynezo.util.collection.CollectionUtil.subListFrom;
import static cynezo.util.file.FileUtil.cleanTruncateAndNumber;
import static cynezo.util.file.FileUtil.createSvgFileFromEmbeddedSvg;
import static cynezo.util.file.TsvUtil.writeTableToFile;

/** Displays summary table of the KWIC results. */
public class SummaryTableOverlayView implements ToolOverlayView, Savable {

    /**
     * Count of category combo boxes and matching value columns built by listOf; index 0 is the
     * main category box and the rest hold additional attributes.
     */
    private static final int MAX_CATEGORIES = 3;
    /**
     * Caps the rows of a token-tag breakdown tooltip; entries past this are collapsed into one
     * "omitted" row, while saved tooltip data keeps every entry.
     */
    private static final int MAX_BREAKDOWN_DISPLAY_ROWS = 20;

    /**
     * Derived from the main combo box value by getCategoryType and mirrored in
     * categoryTypeProperty; it decides which controls, graph state and saved files apply.
     */
    public enum CategoryType { TOKENS, ATTRIBUTE, ANNOTATION}

    /**
     * Sentinel for the additional attribute boxes: numberOfCategoriesProperty counts only the
     * categories before its first occurrence in selectedCategories, and getCategoryType maps it to
     * null.
     */
    private static final SummaryCategory NO_ATTRIBUTE = new SummaryCategory(I18n.getMessage("kwic.summaryTable.options.none"));

    private static final String BREAKDOWN_COUNT_STYLE_CLASS = "count";
    /**
     * Added only to the value column whose index equals numberOfCategories - 1, and removed from
     * the other value columns.
     */
    private static final String LAST_STYLE_CLASS = "last";

    @FXML
    protected FontSizeFontIcon searchSummaryIcon;
    @FXML
    protected CopyableLabel queryLabel;
    @FXML
    protected CopyableLabel hitsLabel;
    @FXML
    protected CopyableLabel textsLabel;
    @FXML
    protected HBox optionsContainer;
    @FXML
    protected VBox comboBoxContainer;
    @FXML
    protected ComboBox<TokenTag> tokenTagComboBox;
    @FXML
    protected ComboBox<String> annotationAttributeComboBox;
    /**
     * Its selectedValues set holds the chosen context distances, from 1 up to the preference's
     * maximum context radius; it is shown only for left or right context.
     */
    @FXML
    protected CheckBoxListView<Integer> contextPositionList;
    @FXML
    protected StackPane graphPreview;
    /**
     * The same node is moved between graphPreview (minimised, controls hidden) and stackPane
     * (maximised, controls shown) by minimizeGraph and maximizeGraph.
     */
    @FXML
    protected SunburstGraphView graphView;
    @FXML
    protected HBox incompleteNotice;
    /**
     * Bound to the size of the KWIC tool's filtered rows, so it shows how many concordance lines
     * the incomplete token counts are based on.
     */
    @FXML
    protected Label incompleteNoticeNumber;
    @FXML
    protected StackPane stackPane;
    @FXML
    protected TableView<SummaryTableRow> summaryTable;
    @FXML
    protected TableColumn<SummaryTableRow, String> tokensColumn;
    @FXML
    protected TableColumn<SummaryTableRow, Integer> instancesColumn;
    @FXML
    protected TableColumn<SummaryTableRow, Integer> sizeColumn;
    @FXML
    protected TableColumn<SummaryTableRow, Integer> frequencyColumn;
    @FXML
    protected TableColumn<SummaryTableRow, Double> relativeFrequencyColumn;
    /**
     * The pair holds the text hits as key and the total texts as value; a value of -1 makes the
     * cell show only the hits.
     */
    @FXML
    protected TableColumn<SummaryTableRow, Pair<Integer,Integer>> textsColumn;

    /**
     * Disabled whenever the table's selected index is -1, i.e. nothing is selected.
     */
    @FXML
    protected MenuItem tableCopyMenuItem;
    @FXML
    protected RoundedProgressBar progressBar;

    /**
     * Starts as TOKENS but is overwritten right away by the listener in setUp, and from then on
     * follows the main combo box value, including null for a category that getCategoryType does
     * not recognise.
     */
    protected final ObjectProperty<CategoryType> categoryTypeProperty = new SimpleObjectProperty<>(CategoryType.TOKENS);

    /**
     * Instance fields are initialised in textual order, so the listeners created here read fields
     * declared further down, such as nodeOption and kwicInProgress, only when they fire after
     * construction.
     */
    protected final List<ComboBox<SummaryCategory>> categoryComboBoxes = listOf(this::createCategoryComboBox, MAX_CATEGORIES);
    protected final ComboBox<SummaryCategory> mainCategoryComboBox = categoryComboBoxes.get(0);
    /**
     * Live list of the three combo box values in box order; a change in any box fires
     * numberOfCategoriesProperty and the debounced recompute listener.
     */
    protected final ObservableList<SummaryCategory> selectedCategories =
            observableListFromValues(map(categoryComboBoxes, ComboBoxBase::valueProperty).toArray(ObjectProperty[]::new));
    /**
     * Non-attribute main categories always count as 1. For attributes, the count is the position
     * of the first NO_ATTRIBUTE, or all 3 if none is selected. Example: [A, B, NO_ATTRIBUTE] gives
     * 2, and [A, NO_ATTRIBUTE, C] gives 1, so C is ignored.
     */
    protected final ReadOnlyObjectProperty<Integer> numberOfCategoriesProperty = BindingUtil.createEagerProperty(() -> {
        if (!(selectedCategories.get(0) instanceof Attribute)) {
            return 1;
        }
        int index = selectedCategories.indexOf(NO_ATTRIBUTE);
        return index == -1 ? selectedCategories.size() : index;
    }, selectedCategories);
    /**
     * One column per combo box. Its header is bound to that box's selected category text, and its
     * cells show the row value at the same index.
     */
    protected final List<TableColumn<SummaryTableRow, String>> valueColumns = listOf(this::createValueColumn, MAX_CATEGORIES);
    /**
     * The three token options are compared both with contains and by identity (==), so these exact
     * instances must be the ones placed in the main combo box.
     */
    protected final SummaryCategory nodeOption = new SummaryCategory(I18n.getMessage("kwic.summaryTable.options.node"));
    protected final SummaryCategory leftOption = new SummaryCategory(I18n.getMessage("kwic.summaryTable.options.leftContext"));
    protected final SummaryCategory rightOption = new SummaryCategory(I18n.getMessage("kwic.summaryTable.options.rightContext"));

    /**
     * Filled in populateComponents with one column per token tag of the corpus; createTableCell
     * also uses its values to recognise breakdown columns.
     */
    protected final Map<TokenTag, TableColumn<SummaryTableRow, TokenTagBreakdown>> tokenTagColumns = new HashMap<>();
    /**
     * Corpus attributes in the order they are offered. After populateComponents, index 0 is
     * NO_ATTRIBUTE, and indexOf on this list gives the position where a released attribute is
     * reinserted into the following boxes.
     */
    private final List<SummaryCategory> attributeCategories = new ArrayList<>();
    /**
     * Bound in setUpComponents and true while the concordance is loading or being filtered; it
     * disables and rejects the three token options.
     */
    private final BooleanProperty kwicInProgress = new SimpleBooleanProperty();
    /**
     * Starts with the value columns; setUpComponents appends the five statistic columns, and every
     * column in the list gets createTableCell as its cell factory.
     */
    protected List<TableColumn<SummaryTableRow, ?>> attributeTableColumns = new ArrayList<>(valueColumns);
    private KwicToolView kwicToolView;
    private KwicStatistics kwicStatistics;
    /**
     * The latest background computation. stopAndRecomputeContents cancels and awaits it before
     * creating the next one, so at most one task is expected to run at a time.
     */
    private WaitableTask<Boolean> computeTableTask = null;
    /**
     * Category type used by the previous computation, handed to the next task; empty before the
     * first computation.
     */
    private Optional<CategoryType> previousCategoryType = Optional.empty();

    /**
     * Order matters here. The main combo box listener is attached and fired first, and with no
     * value yet it sets the type to null. populateComponents then selects a default category,
     * which updates the type. The recompute listener is attached last and fired once, so the first
     * computation sees fully populated controls.
     */
    public void setUp(KwicToolView kwicToolView, KwicStatistics kwicStatistics, CopyableLabel kwicQueryLabel) {
        this.kwicToolView = kwicToolView;
        this.kwicStatistics = kwicStatistics;

        bindAdditionalPseudoClasses(summaryTable);

        addEagerListenerAndFire(mainCategoryComboBox.valueProperty(), () -> categoryTypeProperty.set(getCategoryType(mainCategoryComboBox.getValue())));

        Corpus corpus = kwicToolView.getCorpus();
        Subcorpus filteredSubcorpus = kwicToolView.getFilteredSubcorpus();

        setUpComponents(filteredSubcorpus);
        populateComponents(corpus, filteredSubcorpus, kwicQueryLabel);

        setTableToComputeOnOptionChangeAndStartFirstComputation(corpus, filteredSubcorpus);
    }

    /**
     * Savability depends only on the table's disable flag; no other state is checked here.
     */
    @Override
    public boolean hasSavableResults() {
        return !summaryTable.isDisable();
    }

    /**
     * A basic TSV is always written. Attribute summaries add an SVG of the graph; token and
     * annotation summaries add a TSV with the full breakdown data. Each file name comes from
     * getNewResultsOutputFile.
     */
    @Override
    public void saveResults(File outputDir) {
        String subcorpusInternationalName = kwicToolView.getFilteredSubcorpus().getInternationalName();
        saveTable(outputDir, subcorpusInternationalName);
        if (categoryTypeProperty.get() == CategoryType.ATTRIBUTE) {
            saveGraph(outputDir, subcorpusInternationalName);
        } else {
            saveTableWithTooltipData(outputDir, subcorpusInternationalName);
        }
    }

    /**
     * Waits for the running computation to stop before issuing the close command. If that wait is
     * interrupted, the stack trace is printed and the overlay still closes.
     */
    @Override
    @FXML
    public void cancelAndClose() {
        try {
            stopTaskIfRunning();
        } catch (InterruptedException e) {
            System.err.println("Attempt to stop summary table task was interrupted " +
                    "(see stacktrace). Continuing to close summary table overlay anyway.");
            e.printStackTrace();
        }
        invoke(new CloseOverlayCommand(kwicToolView.getToolWrapperView(), this));
    }

    /**
     * The parent check makes repeated calls move the graph only once. It is inserted just below
     * the stack pane's last child, and unmanaging the preview also hides it, because the preview's
     * visibility is bound to its managed flag.
     */
    @FXML
    protected void maximizeGraph() {
        if (graphView.getParent() == graphPreview) {
            graphPreview.getChildren().remove(graphView);
            stackPane.getChildren().add(stackPane.getChildren().size() - 1, graphView);
        }

        graphView.showControls();
        graphPreview.setManaged(false);
    }

    /**
     * rowsToString ends every row with a newline, so only the final one is trimmed; an empty
     * selection copies an empty string.
     */
    @FXML
    protected void copySelectedRows() {
        ObservableList<SummaryTableRow> selectedRows = summaryTable.getSelectionModel().getSelectedItems();

        String stringToCopy = rowsToString(selectedRows);
        if (stringToCopy.length() > 0) {
            stringToCopy = stringToCopy.substring(0, stringToCopy.length() - 1);
        }

        ClipboardUtil.setClipboard(stringToCopy);
    }

    private ComboBox<SummaryCategory> createCategoryComboBox(int index) {
        ComboBox<SummaryCategory> categoryComboBox = new ComboBox<>();

        // List cells are reused for different items, so each update must either bind the disable
        // state (token options) or unbind and clear it. Otherwise a recycled cell would stay bound
        // to kwicInProgress.
        categoryComboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(SummaryCategory item, boolean isEmpty) {
                super.updateItem(item, isEmpty);

                if (!isEmpty && item != null) {
                    setText(item.toString());
                } else {
                    setText(null);
                }

                // Token options are disabled while the concordance is loading or being filtered
                if (!isEmpty && item != null
                        && List.of(nodeOption, leftOption, rightOption).contains(item)) {
                    disableProperty().bind(kwicInProgress);
                } else {
                    // Re enable disabled items in the list for other categories (e.g. attributes)
                    disableProperty().unbind();
                    setDisable(false);
                }
            }
        });

        // Only the main box can hold token options, so only it gets the rejection listener and the
        // reset of context positions.
        if (index == 0) {
            // Reject token options while the concordance is loading or being filtered
            categoryComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                if (kwicInProgress.get()
                        && List.of(nodeOption, leftOption, rightOption).contains(newValue)) {
                    categoryComboBox.setValue(oldValue);
                } else if (List.of(leftOption, rightOption).contains(newValue)) {
                    // Picking left or right context always resets the positions to {1}. The clear
                    // and the add both notify the recompute listener attached to selectedValues.
                    contextPositionList.selectedValues.clear();
                    contextPositionList.selectedValues.add(1); // Default ±1
                }
            });
        } else {
            // Initialize combo boxes (other than the first) to no attribute
            categoryComboBox.setValue(NO_ATTRIBUTE);
        }

        return categoryComboBox;
    }

    /**
     * The header follows the matching combo box through a null-handling mapping of its value.
     * numberOfCategoriesProperty is watched so that only the column at index numberOfCategories -
     * 1 carries the "last" style class.
     */
    private TableColumn<SummaryTableRow, String> createValueColumn(int index) {
        TableColumn<SummaryTableRow, String> valueColumn = new TableColumn<>();
        ReadOnlyObjectProperty<String> selectedCategoryProperty =
                BindingUtil.mapToPropertyHandlingNull(categoryComboBoxes.get(index).valueProperty(), SummaryCategory::toString);
        valueColumn.textProperty().bind(selectedCategoryProperty);
        valueColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleStringProperty(CollectionUtil.getOrNull(cellDataFeatures.getValue().getValues(), index)));
        valueColumn.setMaxWidth(3000);
        valueColumn.getStyleClass().add("value-column");
        addEagerListenerAndFire(numberOfCategoriesProperty, numberOfCategories -> {
            if (numberOfCategories - 1 == index) {
                valueColumn.getStyleClass().add(LAST_STYLE_CLASS);
            } else {
                valueColumn.getStyleClass().remove(LAST_STYLE_CLASS);
            }
        });

        return valueColumn;
    }

    private void setUpComponents(Subcorpus filteredSubcorpus) {
        // The whole options row disappears while the graph is expanded, and managed follows
        // visible so it also gives up its layout space.
        optionsContainer.visibleProperty().bind(graphView.getIsExpandedProperty().not());
        optionsContainer.managedProperty().bind(optionsContainer.visibleProperty());
        // Only the main box is placed directly into the container; the additional boxes are added
        // below, each wrapped in a labelled HBox.
        comboBoxContainer.getChildren().add(0, categoryComboBoxes.get(0));
        // Keeps each attribute in at most one box by updating the boxes after box i whenever box i
        // changes. Example with attributeCategories [NO, A, B, C]: box 0 picks B, so the later
        // lists become [NO, A, C]. When box 0 then picks A, B is reinserted at index 2, giving
        // [NO, A, B, C], and A is then removed, giving [NO, B, C]. The last box has no followers
        // and gets no listener.
        IntStream.range(0, categoryComboBoxes.size() - 1)
                .forEach(i -> addEagerListener(categoryComboBoxes.get(i).valueProperty(),
                        (observable, oldCategory, newCategory) -> {
                            if (getCategoryType(oldCategory) == CategoryType.ATTRIBUTE) {
                                // Add removed attribute back into following combo boxes
                                subListFrom(categoryComboBoxes, i + 1).forEach(categoryComboBox ->
                                        categoryComboBox.getItems().add(attributeCategories.indexOf(oldCategory), oldCategory));
                            }
                            if (getCategoryType(newCategory) == CategoryType.ATTRIBUTE) {
                                // Remove attribute from following combo boxes
                                subListFrom(categoryComboBoxes, i + 1).forEach(categoryComboBox ->
                                        categoryComboBox.getItems().remove(newCategory));
                            }

                        }));
        // Box i is shown only for attribute summaries with numberOfCategories >= i, so one empty
        // box appears after the chosen attributes. Example: count 1 shows box 1 only; choosing an
        // attribute there raises the count to 2 and reveals box 2.
        IntStream.range(1, categoryComboBoxes.size()).forEach(i -> {
            HBox hBox = new HBox();
            hBox.getStyleClass().add("additional-attribute");
            hBox.managedProperty().bind(Bindings.createBooleanBinding(
                    () -> numberOfCategoriesProperty.get() >= i && categoryTypeProperty.get() == CategoryType.ATTRIBUTE,
                    numberOfCategoriesProperty, categoryTypeProperty));
            hBox.visibleProperty().bind(hBox.managedProperty());
            hBox.getChildren().add(createLabel(I18n.getMessageProperty("kwic.summaryTable.additionalAttribute", i + 1)));
            hBox.getChildren().add(categoryComboBoxes.get(i));

            comboBoxContainer.getChildren().add(hBox);
        });


        // Completed means the search state is COMPLETED and no filtering is running; it also
        // drives the incomplete-counts notice below.
        BooleanProperty kwicCompleted = new SimpleBooleanProperty();
        // Concordance loading is complete and filtering is not in progress
        kwicCompleted.bind(Bindings.createBooleanBinding(
                () -> kwicToolView.getSearchStateProperty().get() == KwicSearchState.COMPLETED
                        && !kwicToolView.getFilteringInProgressProperty().get(),
                kwicToolView.getSearchStateProperty(), kwicToolView.getFilteringInProgressProperty()));
        // In progress requires both not completed and either LOADING_CONCORDANCE or active
        // filtering; any other incomplete search state leaves token options enabled.
        kwicInProgress.bind(kwicCompleted.not()
                .and(kwicToolView.getSearchStateProperty().isEqualTo(KwicSearchState.LOADING_CONCORDANCE)
                        .or(kwicToolView.getFilteringInProgressProperty())));

        // Context positions apply only to left and right context, while the token tag unit applies
        // to all three token options.
        BooleanBinding contextOptionSelected =
                mainCategoryComboBox.valueProperty().isEqualTo(leftOption)
                        .or(mainCategoryComboBox.valueProperty().isEqualTo(rightOption));
        BooleanBinding tokenOptionSelected =
                contextOptionSelected.or(mainCategoryComboBox.valueProperty().isEqualTo(nodeOption));

        addLanguagePackListener(tokenTagComboBox);
        tokenTagComboBox.managedProperty().bind(tokenOptionSelected);
        tokenTagComboBox.visibleProperty().bind(tokenTagComboBox.managedProperty());
        // The word tag is labelled as case sensitive, which tells it apart from the lowercase word
        // tag that is selected by default.
        tokenTagComboBox.setConverter(makeStringConverter(tokenTag -> tokenTag.equals(TokenTag.WORD_TOKEN_TAG) ? I18n.getMessage("wordTokenTag.caseSensitive") : tokenTag.getInternationalName()));

        contextPositionList.managedProperty().bind(contextOptionSelected);
        contextPositionList.visibleProperty().bind(contextPositionList.managedProperty());
        // Create the skin eagerly
        contextPositionList.setSkin(new ListViewSkin<>(contextPositionList));

        annotationAttributeComboBox.managedProperty().bind(categoryTypeProperty.isEqualTo(CategoryType.ANNOTATION));
        annotationAttributeComboBox.visibleProperty().bind(annotationAttributeComboBox.managedProperty());

        // Notice of incomplete counts
        incompleteNotice.managedProperty().bind(tokenOptionSelected.and(kwicCompleted.not()));
        incompleteNotice.visibleProperty().bind(incompleteNotice.managedProperty());

        // Recomputed whenever the filtered row list changes; "%,d" inserts grouping separators for
        // the default locale.
        incompleteNoticeNumber.textProperty().bind(Bindings.createStringBinding(
                ()-> String.format("%,d", kwicToolView.getFilteredRows().size()),
                kwicToolView.getFilteredRows()));

        // Define window contents
        summaryTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        summaryTable.setOnKeyPressed(this::handleTableKeyPress);
        setInternationalText(tokensColumn, "kwic.summaryTable.tokensColumn");
        setInternationalText(instancesColumn, "kwic.summaryTable.overallInstancesColumn");
        setInternationalText(sizeColumn, "kwic.summaryTable.sizeColumn");
        setInternationalText(frequencyColumn, "kwic.summaryTable.frequencyColumn");
        setInternationalText(relativeFrequencyColumn, "kwic.summaryTable.relativeFrequencyColumn");
        setInternationalText(textsColumn, "kwic.summaryTable.textsColumn");
        // The tokens column reads the first of the row's values, unlike the value columns, which
        // read by their own index.
        tokensColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleStringProperty(cellDataFeatures.getValue().getValues().get(0)));
        instancesColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(cellDataFeatures.getValue().getElementCount()));
        sizeColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(cellDataFeatures.getValue().getTokenCount()));
        frequencyColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(cellDataFeatures.getValue().getHits()));
        relativeFrequencyColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(cellDataFeatures.getValue().getRelativeFrequency()));
        textsColumn.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(cellDataFeatures.getValue().getFileFrequency()));
        tokensColumn.setCellFactory(this::createTableCell);
        // Don't include column for node
        addAll(attributeTableColumns, instancesColumn, sizeColumn, frequencyColumn, relativeFrequencyColumn, textsColumn);
        attributeTableColumns.forEach(column -> column.setCellFactory(this::createTableCell));
        // Sorts by text hits and breaks ties by total texts, e.g. (5, 10) before (5, 20) in
        // ascending order.
        textsColumn.setComparator(comparingInt(Pair<Integer, Integer>::getKey).thenComparingInt(Pair::getValue));
        List.of(instancesColumn, sizeColumn, frequencyColumn, relativeFrequencyColumn, textsColumn)
                .forEach(TableViewUtil::reverseSorting);

        // selectedIndexProperty is -1 exactly when nothing is selected, so copying is offered only
        // with a selection.
        tableCopyMenuItem.disableProperty().bind(equal(summaryTable.getSelectionModel().selectedIndexProperty(), -1));

        // The preview is kept square: its height follows the combo box container, and its min,
        // preferred and max widths all follow that height.
        graphPreview.prefHeightProperty().bind(comboBoxContainer.prefHeightProperty());
        graphPreview.minWidthProperty().bind(graphPreview.heightProperty());
        graphPreview.prefWidthProperty().bind(graphPreview.heightProperty());
        graphPreview.maxWidthProperty().bind(graphPreview.heightProperty());
        graphPreview.visibleProperty().bind(graphPreview.managedProperty());

        // The graph receives the table's own item list, so it presents the same rows the table
        // shows; its close action minimises it back into the preview.
        graphView.setUp(filteredSubcorpus.getInternationalName(), summaryTable.getItems(), actionEvent -> minimizeGraph());
        // Every type change first minimises the graph. For attributes, the ComputeTableTask.class
        // key is marked running here and ended by the task's onFinished handler in
        // stopAndRecomputeContents, while the categoryTypeProperty key is ended. Other types hide
        // the preview and leave the categoryTypeProperty key running.
        addEagerListenerAndFire(categoryTypeProperty, type -> {
            minimizeGraph();

            if (type == CategoryType.ATTRIBUTE) {
                // Show the preview graph pane as in progress
                graphView.notifyProcessRunning(ComputeTableTask.class);
                graphView.notifyProcessEnded(categoryTypeProperty);
            } else {
                // Hide the graph preview pane
                graphPreview.setManaged(false);
                graphView.notifyProcessRunning(categoryTypeProperty);
            }

        });
    }

    /**
     * Token options are checked first, then annotation, then attribute instances; NO_ATTRIBUTE and
     * null fall through and yield null.
     */
    private CategoryType getCategoryType(SummaryCategory category) {
        if (listOf(nodeOption, leftOption, rightOption).contains(category)) {
            return CategoryType.TOKENS;
        } else if (category instanceof AnnotationSummaryCategory) {
            return CategoryType.ANNOTATION;
        } else if (category instanceof Attribute) {
            return CategoryType.ATTRIBUTE;
        } else {
            return null;
        }
    }

    /**
     * SHORTCUT_DOWN matches Ctrl on Windows and Linux and Cmd on macOS, so the usual copy shortcut
     * copies the selected rows.
     */
    private void handleTableKeyPress(KeyEvent keyEvent) {
        if (new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN).match(keyEvent)
                && summaryTable.getSelectionModel().getSelectedIndex() != -1) {
            // Copy selected row(s)
            copySelectedRows();
        }
    }


    /**
     * Reverses maximizeGraph: the graph is put just before the preview's last child, its controls
     * are hidden and the preview is managed, and therefore visible, again.
     */
    private void minimizeGraph() {
        if (graphView.getParent() != graphPreview) {
            stackPane.getChildren().remove(graphView);
            graphPreview.getChildren().add(graphPreview.getChildren().size() - 1, graphView);
        }

        graphView.hideControls();
        graphPreview.setManaged(true);
    }

    /**
     * The main box gets the three token options, then attributes with at most 5000 distinct values
     * (skipping the "lb-annotation" element), then annotation categories that have extra
     * attributes. The additional boxes get NO_ATTRIBUTE followed by the same attributes. The
     * search summary, context positions and token tag columns are filled here as well.
     */
    private void populateComponents(Corpus corpus, Subcorpus filteredSubcorpus, CopyableLabel kwicQueryLabel) {
        setUpSearchSummary(filteredSubcorpus, kwicQueryLabel);

        OverlayConfigApplier overlayConfigApplier = new OverlayConfigApplier(corpus.getSubcorpusOverlayConfig());
        AttributeValueTree corpusAttributeValueTree = corpus.getAttributeValues();

        ObservableList<SummaryCategory> categories = FXCollections.observableArrayList(nodeOption, leftOption, rightOption);

        List<Entry<String, List<String>>> elementEntries =
                overlayConfigApplier.filterAndReorderAttributes(corpusAttributeValueTree);
        elementEntries.removeIf(elementWithAttribute -> elementWithAttribute.getKey().equals("lb-annotation"));
        for (Entry<String, List<String>> elementEntry : elementEntries) {
            String elementName = elementEntry.getKey();
            for (String attributeName : elementEntry.getValue()) {
                // Attributes whose value count exceeds 5000 are not offered as categories at all.
                // Labels take the form "element label: attribute label" from the overlay
                // configuration.
                if (corpusAttributeValueTree.getValues(elementName, attributeName).size() <= 5000) {
                    String label = overlayConfigApplier.getElementLabel(elementName) + ": " +
                            overlayConfigApplier.getAttributeLabel(elementName, attributeName);
                    attributeCategories.add(new Attribute(label, elementName, attributeName));
                }
            }
        }
        categories.addAll(attributeCategories);

        // An annotation counts if it has any attribute besides its category, which takes one slot
        // when set. Example: {category, note} has size 2 > 1 and counts, while {category} alone
        // does not.
        Set<String> categoryNames =
                corpus.getUncommittedUserAnnotations().stream()
                        .filter(annotation -> annotation.getAttributes().size() > (annotation.getCategory() == null ? 0 : 1)) // Only annotations with attributes besides the category
                        .map(UserAnnotation::getCategory)
                        .collect(Collectors.toSet());
        corpus.getUserAnnotationCategories().stream()
                .filter(annotationCategory -> categoryNames.contains(annotationCategory.getName()))
                .forEach(annotationCategory -> categories.add(new AnnotationSummaryCategory(annotationCategory)));

        mainCategoryComboBox.setItems(categories);
        attributeCategories.add(0, NO_ATTRIBUTE);
        categoryComboBoxes.stream().skip(1).forEach(comboBox ->
                comboBox.setItems(FXCollections.observableArrayList(attributeCategories)));

        // While token options are disabled, the default is the fourth entry, the first category
        // after the three token options.
        if (kwicInProgress.get()) {
            // Token options are disabled while the concordance loads, default to the first category after them
            mainCategoryComboBox.setValue(categories.get(3));
        } else {
            // Otherwise default to the node tokens
            mainCategoryComboBox.setValue(categories.get(0));
        }

        // Offers distances from 1 up to the configured maximum context radius.
        contextPositionList.getItems().addAll(
                IntStream.rangeClosed(1, PreferencesManager.getKwic().getMaxContextRadius()).boxed().toList());
        // The label function is rebuilt when the main category or the language pack changes; left
        // context uses left-position messages, and anything else uses right-position ones.
        contextPositionList.getStringifierProperty().bind(Bindings.createObjectBinding(
                () -> i -> mainCategoryComboBox.getValue() == leftOption ?
                        I18n.getMessage("context.leftPosition", i) : I18n.getMessage("context.rightPosition", i),
                mainCategoryComboBox.valueProperty(), PreferencesManager.getLanguagePackProperty()));

        List<TokenTag> tokenTags = corpus.getTokenTagsIncludingLowercaseWord();

        for (TokenTag tokenTag : tokenTags) {
            // The plain word tag gets the case-sensitive label, and other tags get their
            // international names. Columns sort by distinct value count with reversed sorting, and
            // their cells show that count with the breakdown as a tooltip.
            TableColumn<SummaryTableRow, TokenTagBreakdown> column = tokenTag.equals(TokenTag.WORD_TOKEN_TAG) ? TableViewUtil.createInternationalColumn("wordTokenTag.caseSensitive") : TableViewUtil.createQuasiMutableColumn(tokenTag.getInternationalNameProperty());
            column.setMaxWidth(1000);
            column.setPrefWidth(75);
            column.setCellValueFactory(cellDataFeatures ->
                    new SimpleObjectProperty<>(cellDataFeatures.getValue().getTokenTagBreakdown(tokenTag)));
            column.setCellFactory(this::createTableCell);
            column.setComparator(comparingInt(TokenTagBreakdown::getNumberOfDistinctValues));
            TableViewUtil.reverseSorting(column);
            tokenTagColumns.put(tokenTag, column);
        }

        tokenTagComboBox.getItems().addAll(tokenTags);
        tokenTagComboBox.setValue(TokenTag.LOWERCASE_WORD_TOKEN_TAG);

        // Added after the default value is set, so it runs only on later changes. It lists each
        // distinct attribute name found on uncommitted annotations of the chosen category, and
        // keeps the current choice if it is still listed, otherwise picks the first.
        mainCategoryComboBox.valueProperty().addListener((observable, oldCategory, newCategory) -> {
            if (newCategory instanceof AnnotationSummaryCategory) {
                AnnotationCategory annotationCategory = ((AnnotationSummaryCategory)newCategory).annotationCategory;
                annotationAttributeComboBox.getItems().setAll(
                        corpus.getUncommittedUserAnnotations().stream()
                                .filter(annotation -> Objects.equals(annotation.getCategory(), annotationCategory.getName()))
                                .flatMap(annotation -> annotation.getAttributes().keySet().stream())
                                .distinct()
                                // Exclude the category attribute itself
                                .filter(attributeName -> !attributeName.equals("category"))
                                .toList()
                );
                if (!annotationAttributeComboBox.getItems().contains(annotationAttributeComboBox.getValue())) {
                    annotationAttributeComboBox.setValue(annotationAttributeComboBox.getItems().get(0));
                }
            }
        });
    }

    /**
     * Filter statistics are used whenever filter hits are present, otherwise the plain search
     * statistics. The icon reflects which is used, and the relative frequency always uses the
     * filtered subcorpus token count.
     */
    private void setUpSearchSummary(Subcorpus filteredSubcorpus, CopyableLabel kwicQueryLabel) {
        queryLabel.setText(kwicQueryLabel.getText());
        queryLabel.setCopyText(kwicQueryLabel.getCopyText());
        boolean useUnfilteredHits = kwicStatistics.getFilterHits() == null;
        int hits;
        int fileHits;
        if (useUnfilteredHits) {
            searchSummaryIcon.setIconLiteral("fas-search");
            hits = kwicStatistics.getSearchHits();
            fileHits = kwicStatistics.getSearchFileHits();
        } else {
            searchSummaryIcon.setIconLiteral("fas-filter");
            hits = kwicStatistics.getFilterHits();
            fileHits = kwicStatistics.getFilterFileHits();
        }
        String formattedRelativeFrequency = StatisticsFormatter.formatRelativeFrequency(hits, filteredSubcorpus.getTokenCount());
        hitsLabel.textProperty().bind(I18n.getMessageProperty("tool.statistics.absoluteAndRelativeFrequency",
                StatisticsFormatter.formatInteger(hits), formattedRelativeFrequency));
        // Identity comparison with the corpus default subcorpus. Together with the filter flag it
        // selects one of four tooltip keys; e.g. filtered hits over a non-default subcorpus select
        // "kwic.filteredSubcorpus.frequencyTooltip".
        boolean isWholeCorpus = kwicToolView.getSubcorpus() == kwicToolView.getCorpus().getDefaultSubcorpus();
        String messageKey = useUnfilteredHits ?
                isWholeCorpus ? "tool.statistics.frequencyTooltip.wholeCorpus" : "tool.statistics.frequencyTooltip.subcorpus" :
                isWholeCorpus ? "kwic.filteredCorpus.frequencyTooltip" : "kwic.filteredSubcorpus.frequencyTooltip";
        hitsLabel.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty(messageKey, formattedRelativeFrequency, abbreviateTokenCount(1e6))));
        textsLabel.textProperty().bind(I18n.getMessageProperty("tool.statistics.textFrequency",
                StatisticsFormatter.formatInteger(fileHits), StatisticsFormatter.formatInteger(filteredSubcorpus.getFileCount())));

    }

    /**
     * The stringify function is chosen once per column. Graphic and tooltip are cleared on every
     * update because cells are reused, then breakdown, instances or size tooltips are set as
     * needed.
     */
    private <T> TableCell<SummaryTableRow, T> createTableCell(TableColumn<SummaryTableRow, T> column) {
        Function<T, String> stringifyFunction = getStringifyFunction(column);
        return new TableCell<>() {
            @Override
            protected void updateItem(T item, boolean isEmpty) {
                super.updateItem(item, isEmpty);
                setGraphic(null);
                setTooltip(null);
                if (!isEmpty && item != null) {
                    setText(stringifyFunction.apply(item));
                    if (tokenTagColumns.containsValue(column)) {
                        setTooltip(createTooltip((TokenTagBreakdown)item));
                    } else if (column == instancesColumn) {
                        // The plain instances message is used only when numberOfCategoriesProperty
                        // is 0; any other count selects the intersections wording.
                        setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty(numberOfCategoriesProperty.get() == 0 ?
                                "kwic.summaryTable.instancesCell.tooltip" : "kwic.summaryTable.instancesCell.intersections.tooltip",
                                StatisticsFormatter.formatInteger((Integer)item))));
                    } else if (column == sizeColumn) {
                        setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("kwic.summaryTable.sizeCell.tooltip",
                                StatisticsFormatter.formatInteger((Integer)item))));
                    }
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Builds a two-column grid with counts right-aligned, listing entries from most to least
     * frequent. Example: 25 entries give rows 0 to 19, plus row 20 with the omitted message in
     * both cells.
     */
    private Tooltip createTooltip(TokenTagBreakdown tokenTagBreakdown) {
        GridPane gridPane = new GridPane();
        gridPane.getStyleClass().add("token-tag-breakdown");
        gridPane.getColumnConstraints().add(new ColumnConstraints());
        ColumnConstraints rightAlignConstraint = new ColumnConstraints();
        rightAlignConstraint.setHalignment(HPos.RIGHT);
        gridPane.getColumnConstraints().add(rightAlignConstraint);

        List<Entry<List<String>, Integer>> sortedBreakdownEntries = tokenTagBreakdown.getEntriesInDescendingFrequency();
        for (int i = 0; i < sortedBreakdownEntries.size() && i < MAX_BREAKDOWN_DISPLAY_ROWS; i++) {
            Entry<List<String>, Integer> entry = sortedBreakdownEntries.get(i);
            Label countLabel = new Label(StatisticsFormatter.formatInteger(entry.getValue()));
            countLabel.getStyleClass().add(BREAKDOWN_COUNT_STYLE_CLASS);

            // An entry key may hold several values, which are shown joined by single spaces.
            gridPane.addRow(i, new Label(String.join(" ", entry.getKey())), countLabel);
        }
        if (sortedBreakdownEntries.size() > MAX_BREAKDOWN_DISPLAY_ROWS) {
            Label entryLabel = createLabel(I18n.getMessageProperty("kwic.summaryTable.tokenTagBreakdown.furtherEntriesOmitted"));
            Label countLabel = createLabel(I18n.getMessageProperty("kwic.summaryTable.tokenTagBreakdown.furtherEntriesOmitted"));
            countLabel.getStyleClass().add(BREAKDOWN_COUNT_STYLE_CLASS);

            gridPane.addRow(MAX_BREAKDOWN_DISPLAY_ROWS, entryLabel, countLabel);
        }


        Tooltip tooltip = new Tooltip();
        tooltip.setGraphic(gridPane);
        return tooltip;
    }

    /**
     * One debounced listener serves all four option sources. getFileExtents() is called inside the
     * lambda, so every computation receives a fresh extent iterator. The direct invalidated(null)
     * call starts the first computation.
     */
    private void setTableToComputeOnOptionChangeAndStartFirstComputation(Corpus corpus, Subcorpus filteredSubcorpus) {
        DelayDebouncedInvalidationListener debouncedComboBoxListener = new DelayDebouncedInvalidationListener(observable ->
                stopAndRecomputeContents(corpus, filteredSubcorpus.getFileExtents()));
        selectedCategories.addListener(debouncedComboBoxListener);
        tokenTagComboBox.valueProperty().addListener(debouncedComboBoxListener);
        contextPositionList.selectedValues.addListener(debouncedComboBoxListener);
        annotationAttributeComboBox.valueProperty().addListener(debouncedComboBoxListener);
        debouncedComboBoxListener.invalidated(null);
    }

    /**
     * The old task must be stopped before the new one is created; an interruption while waiting is
     * rethrown unchecked. The previous type is passed on before being replaced: the first run gets
     * empty, and switching from tokens to an attribute passes Optional.of(TOKENS).
     */
    private void stopAndRecomputeContents(Corpus corpus, FiniteExtentIterator filteredSubcorpusExtentIterator) {
        try {
            stopTaskIfRunning();
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException(e);
        }
        computeTableTask = new ComputeTableTask(this, corpus, filteredSubcorpusExtentIterator,
                kwicToolView.getFilteredFileExtents(), kwicToolView.getFilteredRows(), previousCategoryType);
        previousCategoryType = Optional.of(categoryTypeProperty.get());

        if (categoryTypeProperty.get() == CategoryType.ATTRIBUTE) {
            // Only attribute computations end the graph's ComputeTableTask.class key, matching the
            // key marked running on the type change in setUpComponents.
            computeTableTask.setOnFinished(() -> graphView.notifyProcessEnded(ComputeTableTask.class));
        }

        computeTableTask.runInNewThread();
    }

    /**
     * Null only before the first computation. The call can throw InterruptedException while
     * waiting, which callers either log (close) or rethrow (recompute).
     */
    private void stopTaskIfRunning() throws InterruptedException {
        if (computeTableTask != null) {
            computeTableTask.cancelOnceStartedAndWaitUntilFinished();
        }
    }

    private void saveTable(File outputDir, String subcorpusInternationalName) {
        File basicSummaryFile = getNewResultsOutputFile(outputDir, subcorpusInternationalName,false, false);
        saveTableToFile(basicSummaryFile, false);
    }

    private void saveTableWithTooltipData(File outputDir, String subcorpusInternationalName) {
        File tooltipDataSummaryFile = getNewResultsOutputFile(outputDir, subcorpusInternationalName,true, false);
        saveTableToFile(tooltipDataSummaryFile, true);
    }

    /**
     * Writes tab-separated key and value header lines, then the table. Relative frequency is
     * computed in double arithmetic, e.g. 50 hits over 2,000,000 tokens gives 25.0; a zero token
     * count yields Infinity or NaN rather than an exception. The filter block appears only when
     * filter hits exist.
     */
    private void saveTableToFile(File outputFile, boolean useTooltipData) {
        try {
            final String abbreviatedRelativeFrequencyMultiplier = abbreviateTokenCount(1e6);
            String headerInfo =
                    "Source\t" + "KWIC summary table" + "\n" +
                            "Headless\t" + "false" + "\n" +
                            "Corpus\t" + kwicToolView.getCorpus().getName() + "\n" +
                            "Subcorpus\t" +  kwicToolView.getSubcorpus().getCanonicalName() + "\n" +
                            "Subcorpus grammar tokens\t" +  kwicToolView.getSubcorpus().getTokenCount() + "\n" +
                            "Subcorpus texts\t" +  kwicToolView.getSubcorpus().getFileCount() + "\n" +
                            "Query\t" + kwicToolView.getQueryString() + "\n" +
                            "Expanded query\t" + kwicToolView.getSubcorpus().getExpandedQueryString(kwicToolView.getQueryString()) + "\n" +
                            "Frequency\t" + kwicStatistics.getSearchHits() + "\n" +
                            "Relative frequency (per " + abbreviatedRelativeFrequencyMultiplier + ")\t" +
                            ((1e6 * kwicStatistics.getSearchHits()) / kwicToolView.getSubcorpus().getTokenCount()) + "\n" +
                            "Range\t" + kwicStatistics.getSearchFileHits() + "\n" +
                            "Concordance lines loaded\t" + kwicToolView.getUnfilteredRows().size();

            if (kwicStatistics.getFilterHits() != null) {
                headerInfo += "\n" +
                        "Filter\t" + kwicToolView.getFilterString() + "\n" +
                        "Filtered subcorpus grammar tokens\t" +  kwicToolView.getFilteredSubcorpus().getTokenCount() + "\n" +
                        "Filtered subcorpus texts\t" + kwicToolView.getFilteredSubcorpus().getFileCount() + "\n" +
                        "Filtered subcorpus frequency\t" + kwicStatistics.getFilterHits() + "\n" +
                        "Filtered subcorpus relative frequency (per " + abbreviatedRelativeFrequencyMultiplier + ")\t" +
                        ((1e6 * kwicStatistics.getFilterHits()) / kwicToolView.getFilteredSubcorpus().getTokenCount()) + "\n" +
                        "Filtered subcorpus range\t" + kwicStatistics.getFilterFileHits() + "\n" +
                        "Filtered loaded concordance lines\t" + kwicToolView.getFilteredRows().size();

            }

            // Uses list order rather than selection order, e.g. selected {3, 1} under right
            // context gives "R1, R3". Left context gives L prefixes, and every other category
            // gives R.
            String contextPositionsString = contextPositionList.getItems().stream()
                    .filter(contextPositionList.selectedValues::contains)
                    .map(p -> mainCategoryComboBox.getValue() == leftOption ? "L" + p : "R" + p)
                    .collect(Collectors.joining(", "));
            // Optional lines follow the visibility of their controls, so the header records only
            // the options that apply to the current category type.
            headerInfo += "\n" +
                    "Summary table type\t" + mainCategoryComboBox.getValue().toString() +
                    (contextPositionList.isVisible()
                            ? "\nContext positions\t" + contextPositionsString : "") +
                    (tokenTagComboBox.isVisible() ? "\nUnit\t" + tokenTagComboBox.getValue().getCanonicalName()
                            : "") +
                    (annotationAttributeComboBox.isVisible() ? "\nAnnotation attribute\t" + annotationAttributeComboBox.getValue()  : "") +
                    "\nTable rows\t" + summaryTable.getItems().size() +
                    "\nSorting\t" + getSortingDescription(summaryTable) + "\n" +
                            "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n" +
                            "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";

            // Only visible leaf columns are exported, with each cell produced by getCellString, so
            // hidden columns are left out of the file.
            writeTableToFile(outputFile, headerInfo, summaryTable.getVisibleLeafColumns(), summaryTable.getItems(),
                    (column, row) -> getCellString(column, row, useTooltipData));
        } catch (IOException | InterruptedException e) {
            Alerter.showErrorAndWait(
                    I18n.getMessageProperty("kwic.summaryTable.errorSaving", outputFile.getAbsolutePath()), e);
        }
    }

    /**
     * Nothing is written when the graph has no SVG string; a failed write reports the proposed
     * file path.
     */
    private void saveGraph(File outputDir, String subcorpusInternationalName) {
        String svgString = graphView.getSvgString();
        if (svgString != null) {
            File svgFile = getNewResultsOutputFile(outputDir, subcorpusInternationalName,false, true);
            try {
                createSvgFileFromEmbeddedSvg(svgFile, svgString);
            } catch (IOException e) {
                showErrorAndWait(concatObservably(
                        I18n.getMessageProperty("kwic.summaryTable.graph.errorSaving"), "\n\t",
                        I18n.getMessageProperty("error.proposedFile", svgFile.getAbsolutePath())), e);
            }
        }
    }

    /**
     * Tooltip data and graph output exclude each other; the graph uses the basic prefix with
     * ".svg". Names take the form "prefix - category - corpus - subcorpus - query.ext" before
     * cleanTruncateAndNumber produces the final file.
     */
    private File getNewResultsOutputFile(File outputDir, String subcorpusInternationalName,
                                         boolean forTooltipData, boolean forGraph) {
        assert(!forTooltipData || !forGraph);
        String filenamePrefix = I18n.getMessage(
                forTooltipData ? "kwic.summaryTable.tooltipData.filenameStart" : "kwic.summaryTable.basicData.filenameStart");
        String fileExtension = forGraph ? ".svg" : ".tsv";
        String filename = filenamePrefix + " - "
                + mainCategoryComboBox.getValue() + " - "
                + kwicToolView.getCorpus().getDisplayName() + " - "
                + subcorpusInternationalName + " - "
                + kwicToolView.getQueryString() + fileExtension;
        return cleanTruncateAndNumber(outputDir, filename);
    }

    /**
     * Copying always uses the displayed, non-tooltip form of each cell.
     */
    private String rowsToString(List<SummaryTableRow> rows) {
        StringBuilder stringBuilder = new StringBuilder();
        for (SummaryTableRow row : rows) {
            stringBuilder.append(rowToString(row, false));
        }
        return stringBuilder.toString();
    }

    /**
     * Iterates all of the table's top-level columns, including any set invisible, whereas file
     * saving uses only visible leaf columns.
     */
    private String rowToString(SummaryTableRow row, boolean useTooltipData) {
        List<TableColumn<SummaryTableRow, ?>> columns = summaryTable.getColumns();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                result.append("\t");
            }

            result.append(getCellString(columns.get(i), row, useTooltipData));
        }
        result.append("\n");
        return result.toString();
    }

    /**
     * Recomputes each value by calling the column's cell value factory with fresh
     * CellDataFeatures, so it does not depend on rendered cells. Instances and size are exported
     * unabbreviated, and breakdowns expand to their full data only when requested.
     */
    private <U> String getCellString(TableColumn<SummaryTableRow, U> column, SummaryTableRow row, boolean useTooltipData) {
        TableColumn.CellDataFeatures<SummaryTableRow, U> cellDataFeatures = new TableColumn.CellDataFeatures<>(summaryTable, column, row);
        U cellValue = column.getCellValueFactory().call(cellDataFeatures).getValue();
        if (useTooltipData && cellValue instanceof TokenTagBreakdown) {
            return stringifyFullBreakdownData((TokenTagBreakdown) cellValue);
        } else if (List.of(instancesColumn, sizeColumn).contains(column)) {
            return StatisticsFormatter.formatInteger((int) cellValue);
        } else {
            return getStringifyFunction(column).apply(cellValue);
        }
    }

    /**
     * Each value is double-quoted with inner quotes escaped and joined by spaces, then ": " and
     * the formatted count, with entries separated by "; ". Example: (["the", "cat"], 3) and
     * (["a"], 1) give "the" "cat": 3; "a": 1.
     */
    private String stringifyFullBreakdownData(TokenTagBreakdown breakdown) {
        StringBuilder stringBuilder = new StringBuilder();
        List<Entry<List<String>, Integer>> sortedBreakdownEntries = breakdown.getEntriesInDescendingFrequency();
        for (int j = 0; j < sortedBreakdownEntries.size(); j++) {
            Entry<List<String>, Integer> entry = sortedBreakdownEntries.get(j);
            String valueStr = entry.getKey().stream()
                    .map(value -> "\"" +  escapeDoubleQuotes(value) + "\"")
                    .collect(Collectors.joining(" "));
            if (j > 0) {
                stringBuilder.append("; ");
            }
            stringBuilder.append(valueStr).append(": ").append(StatisticsFormatter.formatInteger(entry.getValue()));
        }
        return stringBuilder.toString();
    }

    /**
     * Dispatches on column identity, and any column not matched falls back to the breakdown's
     * distinct value count. The texts column gives "12/40" for (12, 40) and only "12" for (12,
     * -1).
     */
    private <T> Function<T,String> getStringifyFunction(TableColumn<SummaryTableRow, T> column) {
        if (column == tokensColumn || valueColumns.contains(column)) {
            return value -> (String) value;
        } else if (column == instancesColumn) {
            return elementCount -> abbreviateTokenCount((int)elementCount);
        } else if (column == sizeColumn) {
            return tokenCount -> abbreviateTokenCount((int)tokenCount);
        } else if (column == frequencyColumn) {
            return hits -> String.format("%,d", hits);
        } else if (column == relativeFrequencyColumn) {
            return relativeFrequency -> StatisticsFormatter.formatRelativeFrequency((double) relativeFrequency);
        } else if (column == textsColumn) {
            return pair -> {
                Pair<Integer, Integer> textsPair = (Pair<Integer, Integer>) pair;
                int textHits = textsPair.getKey();
                int totalTexts = textsPair.getValue();
                return totalTexts == -1 ? StatisticsFormatter.formatInteger(textHits) :
                        String.format("%,d/%,d", textHits, totalTexts);
            };
        } else {
            return tokenTagBreakdown -> StatisticsFormatter.formatInteger(
                    ((TokenTagBreakdown)tokenTagBreakdown).getNumberOfDistinctValues());
        }
    }


}
