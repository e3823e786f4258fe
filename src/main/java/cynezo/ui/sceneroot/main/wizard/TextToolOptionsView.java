package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.textlist.TextListFileManager;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.node.queryarea.QueryArea;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.HeadlessTextToolSearch;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.TextMeasureColumn;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.TextRow;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.TextToolConfig;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.TextsTable;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * Text tool options for the wizard. The view is valid only while a column is visible, the queries
 * are valid and a text list file exists, which is when the query options are enabled.
 */
public class TextToolOptionsView implements ToolOptionsView {

    @FXML
    protected CorpusTextField corpusTextField;
    @FXML
    protected SubcorpusComboBox subcorpusComboBox;
    @FXML
    protected Label subcorpusSizeLabel;
    @FXML
    protected TableView<TextRow> table;
    @FXML
    protected VBox queryOptionsVBox;
    @FXML
    protected QueryArea queryArea;
    @FXML
    protected VBox computeTextListOverlay;

    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();

    /**
     * The base columns are created once and reused by every refresh, so the user's visibility
     * choices on them survive subcorpus changes. Measure and attribute columns are rebuilt each
     * time.
     */
    private final TableColumn<TextRow, Integer> idColumn = TextsTable.createIdColumn();
    private final TableColumn<TextRow, String> nameColumn = TextsTable.createNameColumn();
    private final TableColumn<TextRow, Integer> tokenCountColumn = TextsTable.createTokenCountColumn();
    private final TableColumn<TextRow, Integer> frequencyColumn = TextsTable.createFrequencyColumn();
    private final TableColumn<TextRow, Double> relativeFrequencyColumn = TextsTable.createRelativeFrequencyColumn();

    private TextToolConfig config;

    @FXML
    public void initialize() {
        // Make the ID column invisible by default (it can be made visible by the user)
        idColumn.setVisible(false);

        // Create the text tool configuration
        config = new TextToolConfig(
                corpusTextField.corpusProperty,
                subcorpusComboBox.actualValueProperty,
                table,
                idColumn,
                nameColumn,
                tokenCountColumn,
                frequencyColumn,
                relativeFrequencyColumn);

        // Bind the table's additional pseudo-classes
        TableViewUtil.bindAdditionalPseudoClasses(table);

        // This must run before the listener below, because the listener's first firing reads the
        // corpus chosen here.
        setUpSubcorpusChooserNodes();

        // Refresh the column for the selected subcorpus whenever the user chooses a different one
        BindingUtil.addEagerListenerAndFire(subcorpusComboBox.actualValueProperty, this::refreshForSubcorpus);

        setUpComputeTextListOverlay();

        queryArea.bindSelectedCorpora(BindingUtil.observableSetFromValues(corpusTextField.corpusProperty));

        // Update the valid property
        validProperty.bind(Bindings.createBooleanBinding(
                () -> !table.getVisibleLeafColumns().isEmpty() && queryArea.isValid() && !queryOptionsVBox.isDisable(),
                table.getVisibleLeafColumns(),
                queryArea.getIsValidProperty(),
                queryOptionsVBox.disableProperty()));
    }

    public TextToolConfig getFrozenConfig() {
        // Callers get config.getFrozenCopy(), never the live config that is bound to the controls.
        return config.getFrozenCopy();
    }

    public List<AugmentedQuery> getQueries() {
        // Produces one query per corrected line of the query area, all for the same corpus and
        // subcorpus.
        return CollectionUtil.map(
                queryArea.getCorrectedLines(),
                queryString -> new AugmentedQuery(queryString, getCorpus(), subcorpusComboBox.getValue()));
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
    public HeadlessTextToolSearch getHeadlessSearch(File outputDir) {
        return new HeadlessTextToolSearch(getQueries(), getFrozenConfig(), outputDir);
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
    protected void computeTextList() {
        // This is only reachable through the overlay, which is shown only while no text list file
        // exists. Once the file is created, the refresh is queued on the JavaFX thread with
        // Platform.runLater.
        TextListFileManager textListFileManager = new TextListFileManager(getCorpus(), getSubcorpus());

        assert !textListFileManager.fileExists();

        // Create the file and refresh the text tool table when it has been created
        textListFileManager.createFileAndThen(() -> Platform.runLater(this::refreshForSubcorpus));
    }

    // Set up the corpus and subcorpus text fields and combo boxes
    private void setUpSubcorpusChooserNodes() {
        // Ensure that when a corpus is chosen in the corpus text field, the subcorpus combo box is populated with the
        // subcorpora of that corpus
        corpusTextField.setUp(subcorpusComboBox::requestFocus);
        subcorpusComboBox.setUp(corpusTextField.corpusProperty);

        // Selects the first corpus by default. If CorporaManager has no corpora, get(0) throws.
        corpusTextField.setCorpus(CorporaManager.getCorpora().get(0));

        // Keep the subcorpus size label up-to-date with the selected subcorpus
        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
    }

    // Refresh the table view's columns for the selected subcorpus
    private void refreshForSubcorpus() {
        // Both steps depend on whether the text list file exists for the current corpus and
        // subcorpus.
        updateQueryOptionsDisability();
        updateTableColumns();
    }

    private void updateQueryOptionsDisability() {
        // Enable query options if and only if there is a text list file
        queryOptionsVBox.setDisable(!new TextListFileManager(getCorpus(), getSubcorpus()).fileExists());
    }

    private void updateTableColumns() {
        // Reset the columns to the base columns
        table.getColumns().setAll(idColumn, nameColumn, tokenCountColumn, frequencyColumn, relativeFrequencyColumn);

        // Add all text measure columns
        //noinspection UseBulkOperation
        TextMeasure.TEXT_MEASURES.forEach(measure -> {
            TextMeasureColumn<?> measureColumn = new TextMeasureColumn<>(measure);
            // Only default measures start visible; the user can show the others.
            measureColumn.setVisible(measure.isADefaultMeasure());
            table.getColumns().add(measureColumn);
        });

        // If a text list already exists for the selected subcorpus then add the available text attribute columns
        TextListFileManager textListFileManager = new TextListFileManager(getCorpus(), getSubcorpus());
        // Attribute names come from the text list file, so attribute columns exist only after it
        // has been computed.
        if (textListFileManager.fileExists()) {
            try {
                // Add a column per text attribute
                List<String> attributeNames = textListFileManager.getAttributeNames();
                // Only attributes present in the file get a column, in the order
                // createTextAttributeColumns returns them. Each starts hidden.
                TextsTable.createTextAttributeColumns(getCorpus()).stream()
                        .filter(column -> attributeNames.contains(column.attributeName))
                        .forEachOrdered(column -> {
                            column.setVisible(false);
                            table.getColumns().add(column);
                        });
            } catch (IOException e) {
                // Report that the text attributes couldn't be read
                Alerter.showErrorAndWait(I18n.getMessageProperty("textList.couldNotReadAttributes"), e);
            }
        }

        // Use an empty JavaFX pane as the table placeholder (this removes the default "No content in table" message)
        table.setPlaceholder(new Pane());
    }

    private void setUpComputeTextListOverlay() {
        // Ensure that when the query options are disabled, the compute text list button is visible, and vice versa
        computeTextListOverlay.managedProperty().bind(queryOptionsVBox.disableProperty());
        // Visibility follows managed, so a hidden overlay also takes up no layout space.
        computeTextListOverlay.visibleProperty().bind(computeTextListOverlay.managedProperty());
    }
}
