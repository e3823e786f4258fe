/*
 * Backs the options page of a words-tool wizard, where the user picks a corpus, subcorpus, token
 * tag and hopscotch value, arranges the result columns and types queries. initialize builds a
 * WordsToolConfig from the FXML controls and the column objects, then keeps the query options
 * disabled, and a compute overlay shown, whenever no term-list file exists for the current corpus,
 * subcorpus, hopscotch and token tag. computeTermLists creates those files and re-runs the same
 * check when it succeeds. The valid property combines visible columns, query validity and that
 * enablement, and getHeadlessSearch packages the queries with a frozen config for a search that
 * writes to an output directory.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ui.node.queryarea.QueryArea;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.HeadlessWordsToolSearch;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.ScaleValueColumn;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.WordsTable;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.WordsToolConfig;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.HopscotchComboBox;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

public class WordsToolOptionsView implements ToolOptionsView {

    @FXML protected CorpusTextField corpusTextField;
    @FXML protected SubcorpusComboBox subcorpusComboBox;
    @FXML protected Label subcorpusSizeLabel;
    @FXML protected TokenTagComboBox tokenTagComboBox;
    @FXML protected HopscotchComboBox hopscotchComboBox;
    @FXML protected TableView<TermDatum> table;
    @FXML protected VBox queryOptionsVBox;
    @FXML protected QueryArea queryArea;
    @FXML protected VBox computeTermListsOverlay;

    /**
     * Bound once in initialize and handed out only as its read-only view.
     */
    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();

    /**
     * One column per hopscotch position; the same list object goes to WordsToolConfig, so it is
     * cleared and refilled in place rather than replaced.
     */
    private final ObservableList<TableColumn<TermDatum, String>> termColumns = FXCollections.observableArrayList();
    /**
     * Passed to the config, but unlike the statistic columns below it is not added to the table by
     * setUpTableColumns.
     */
    private final ScaleValueColumn<TermDatum, Integer> numberColumn = WordsTable.createNumberColumn();
    private final ScaleValueColumn<TermDatum, Integer> frequencyColumn = WordsTable.createFrequencyColumn();
    private final ScaleValueColumn<TermDatum, Double> relativeFrequencyColumn = WordsTable.createRelativeFrequencyColumn();
    private final ScaleValueColumn<TermDatum, Double> arfColumn = WordsTable.createArfColumn();
    private final ScaleValueColumn<TermDatum, Integer> rangeColumn = WordsTable.createRangeColumn();
    private final ScaleValueColumn<TermDatum, Double> rangePercentColumn = WordsTable.createRangePercentColumn();
    private final ScaleValueColumn<TermDatum, Double> cvColumn = WordsTable.createCvColumn();
    private final ScaleValueColumn<TermDatum, Double> juillandsDColumn = WordsTable.createJuillandsDColumn();
    private final ScaleValueColumn<TermDatum, Double> dpColumn = WordsTable.createDpColumn();

    private WordsToolConfig config;

    @FXML
    public void initialize() {
        // The config receives the controls' live properties and columns, not snapshots of their
        // current values.
        config = new WordsToolConfig(
                corpusTextField.corpusProperty,
                subcorpusComboBox.actualValueProperty,
                table, termColumns,
                numberColumn, frequencyColumn,
                relativeFrequencyColumn, arfColumn,
                rangeColumn, rangePercentColumn,
                cvColumn, juillandsDColumn, dpColumn,
                tokenTagComboBox.actualValueProperty,
                hopscotchComboBox.actualValueProperty);
        TableViewUtil.bindAdditionalPseudoClasses(table);

        setUpSubcorpusChooserNodes();

        tokenTagComboBox.setUp(corpusTextField.corpusProperty);
        hopscotchComboBox.setUp();
        // hopscotchComboBox is set up first because the column listener fires at once and calls
        // getHopscotch().size().
        setUpTableColumns();

        // Runs the term-list check once now and again whenever the subcorpus, token tag or
        // hopscotch value changes.
        BindingUtil.addEagerListenersAndFire(this::updateQueryOptionsDisability,
                subcorpusComboBox.actualValueProperty,
                tokenTagComboBox.actualValueProperty,
                hopscotchComboBox.actualValueProperty);
        // The overlay follows queryOptionsVBox.disableProperty, which the check just above has
        // already set.
        setUpComputeTermListsOverlay();

        // The query area sees a set holding only the currently chosen corpus.
        queryArea.bindSelectedCorpora(BindingUtil.observableSetFromValues(corpusTextField.corpusProperty));

        // Valid only with at least one visible column, valid query lines and enabled query
        // options, that is, with a term-list file present; the listed dependencies make the
        // binding recompute when any of them changes.
        validProperty.bind(Bindings.createBooleanBinding(
                () -> !table.getVisibleLeafColumns().isEmpty()
                        && queryArea.isValid()
                        && !queryOptionsVBox.isDisable(),
                table.getVisibleLeafColumns(), queryArea.getIsValidProperty(),
                queryOptionsVBox.disableProperty()));
    }

    public WordsToolConfig getFrozenConfig() {
        // Returns a copy rather than the config built from the live controls.
        return config.getFrozenCopy();
    }

    public List<AugmentedQuery> getQueries() {
        // Each corrected query line becomes one AugmentedQuery with the current corpus and
        // subcorpus, so three lines give three queries sharing the same corpus.
        return CollectionUtil.map(queryArea.getCorrectedLines(),
                queryString -> new AugmentedQuery(queryString, getCorpus(), getSubcorpus()));
    }

    @Override
    public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override
    public boolean isValid() {
        return validProperty.get();
    }

    @Override
    public HeadlessWordsToolSearch getHeadlessSearch(File outputDir) {
        return new HeadlessWordsToolSearch(getQueries(), getFrozenConfig(), outputDir);
    }

    @Override
    public Corpus getCorpus() {
        return corpusTextField.getCorpus();
    }

    @Override
    public void setCorpus(Corpus corpus) {
        corpusTextField.setCorpus(corpus);
    }

    @Override
    public Subcorpus getSubcorpus() {
        return subcorpusComboBox.getActualValue();
    }

    @Override
    public void setSubcorpus(Subcorpus subcorpus) {
        subcorpusComboBox.setActualValue(subcorpus);
    }

    @FXML
    protected void computeTermLists() {
        // The manager is keyed by corpus, subcorpus and hopscotch; the token tag is chosen only
        // when the files are created. The assertion is checked only when the JVM runs with
        // assertions enabled.
        final TermListFileManager termListFileManager = new TermListFileManager(getCorpus(), getSubcorpus(),
                getHopscotch());
        assert !termListFileManager.filesExist();

        // On success the disability check runs again, which enables the query options and hides
        // the overlay.
        termListFileManager.createFilesAndIfSuccessfulForTokenTagThen(getTokenTag(),
                this::updateQueryOptionsDisability);
    }

    private void setUpTableColumns() {
        // Fires now and on every hopscotch change. It drops the old term columns and inserts
        // size() new ones at the front, headed from 1, so a size of 3 gives columns "1", "2" and
        // "3" at indices 0 to 2, ahead of the statistic columns.
        BindingUtil.addEagerListenerAndFire(hopscotchComboBox.actualValueProperty, () -> {
            table.getColumns().removeAll(termColumns);
            termColumns.clear();
            IntStream.range(0, getHopscotch().size()).forEach(i -> {
                final TableColumn<TermDatum, String> termColumn = new TableColumn<>(String.valueOf(i + 1));
                termColumns.add(termColumn);
                termColumn.setMaxWidth(6000D);
                table.getColumns().add(i, termColumn);
            });
        });
        // Added after the first listener run, so at that point the term columns are already in the
        // table and these land after them.
        table.getColumns().addAll(frequencyColumn, relativeFrequencyColumn, arfColumn, rangeColumn,
                rangePercentColumn, cvColumn, juillandsDColumn, dpColumn);
        // An empty Pane replaces the table's default empty-table text.
        table.setPlaceholder(new Pane());
    }

    private void setUpSubcorpusChooserNodes() {
        // The callback moves focus to the subcorpus combo box.
        corpusTextField.setUp(subcorpusComboBox::requestFocus);
        subcorpusComboBox.setUp(corpusTextField.corpusProperty);
        // Picks the first registered corpus as the default; get(0) throws when the corpora list is
        // empty, so at least one corpus must exist before this view initializes.
        corpusTextField.setCorpus(CorporaManager.getCorpora().get(0));
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
    }

    private void updateQueryOptionsDisability() {
        // Builds a fresh manager on each call and disables the query options when no term-list
        // file exists for the current token tag.
        queryOptionsVBox.setDisable(!new TermListFileManager(getCorpus(), getSubcorpus(), getHopscotch())
                .fileExistsFor(getTokenTag()));
    }

    private void setUpComputeTermListsOverlay() {
        // The overlay is laid out and visible exactly while the query options are disabled; once
        // it is unmanaged it takes no layout space.
        computeTermListsOverlay.managedProperty().bind(queryOptionsVBox.disableProperty());
        computeTermListsOverlay.visibleProperty().bind(computeTermListsOverlay.managedProperty());
    }

    private TokenTag getTokenTag() {
        return tokenTagComboBox.getActualValue();
    }

    private Hopscotch getHopscotch() {
        return hopscotchComboBox.getActualValue();
    }
}
