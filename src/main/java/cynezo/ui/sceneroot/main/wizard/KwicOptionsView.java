/*
 * Builds the option panel for a keyword-in-context search. In initialize, the injected controls
 * are wired into a KwicConfig that shares the corpus, context radius and text layer properties
 * with the result table columns. Each corpus change rebuilds the table columns, adding the corpus
 * attribute columns hidden. The view is valid only while at least one leaf column is visible and
 * the query area is valid. Queries come from the query area's corrected lines, each tied to the
 * current corpus and subcorpus, and go with a frozen config copy into a headless search that
 * writes to an output directory.
 */
package cynezo.ui.sceneroot.main.wizard;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.queryarea.QueryArea;
import cynezo.ui.sceneroot.main.toolwrapper.CorpusTextField;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.HeadlessKwicSearch;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicConfig;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicTable;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.TextLayerMenu;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.NaturalListComparator;

public class KwicOptionsView implements ToolOptionsView {
    @FXML
    protected CorpusTextField corpusTextField;
    @FXML
    protected SubcorpusComboBox subcorpusComboBox;
    @FXML
    protected Label subcorpusSizeLabel;
    @FXML
    protected ComboBox<Integer> contextRadiusComboBox;
    @FXML
    protected MenuButton textLayerMenuButton;
    @FXML
    protected TableView<ContextWindow> table;
    @FXML
    protected QueryArea queryArea;

    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();
    private final TextLayerMenu textLayerMenu = new TextLayerMenu();

    private final TableColumn<ContextWindow, Integer> numberColumn = KwicTable.createNumberColumn();
    private final TableColumn<ContextWindow, String> fileColumn = KwicTable.createFileColumn();
    private final TableColumn<ContextWindow, List<Token>> leftContextColumn = KwicTable.createLeftContextColumn();
    private final TableColumn<ContextWindow, List<Token>> nodeColumn = KwicTable.createNodeContextColumn();
    private final TableColumn<ContextWindow, List<Token>> rightContextColumn = KwicTable.createRightContextColumn();


    private KwicConfig config;

    @FXML
    public void initialize() {
        // The config keeps references to live properties and columns, so it follows the controls;
        // getFrozenConfig copies it to get a fixed snapshot.
        config = new KwicConfig(
                corpusTextField.corpusProperty,
                table,
                numberColumn,
                fileColumn,
                leftContextColumn,
                nodeColumn,
                rightContextColumn,
                contextRadiusComboBox.valueProperty(),
                textLayerMenu.getValueProperty()
        );

        // Left contexts are compared reversed so sorting starts at the word nearest the node: for
        // [a, b] against [c, a] the comparator sees [b, a] against [a, c].
        leftContextColumn.setComparator((list1, list2) -> new NaturalListComparator<Token>().compare(Lists.reverse(list1), Lists.reverse(list2)));
        rightContextColumn.setComparator(new NaturalListComparator<>());
        nodeColumn.setComparator(new NaturalListComparator<>());

        numberColumn.setSortable(false);

        TableViewUtil.bindAdditionalPseudoClasses(table);

        // Runs before the validity binding, so the table columns for the first corpus exist when
        // the binding is first computed.
        setUpSubcorpusChooserNodes();
        setUpContextRadiusComboBox();
        setUpTextLayerMenuButton();

        queryArea.bindSelectedCorpora(BindingUtil.observableSetFromValues(corpusTextField.corpusProperty));
        // Recomputed whenever the visible leaf columns change or the query area's validity flips;
        // hiding every column makes the view invalid.
        validProperty.bind(Bindings.createBooleanBinding(
                () -> !table.getVisibleLeafColumns().isEmpty() && queryArea.isValid(),
                table.getVisibleLeafColumns(),
                queryArea.getIsValidProperty()
        ));
    }

    /**
     *
     * @return a config object that is not changed if the options in this view change
     */
    public KwicConfig getFrozenConfig() {
        return config.getFrozenCopy();
    }

    public List<AugmentedQuery> getQueries() {
        // Builds one AugmentedQuery per corrected line, each reading the corpus and the subcorpus
        // combo box's getValue at call time; getSubcorpus uses getActualValue instead.
        return CollectionUtil.map(queryArea.getCorrectedLines(), queryString ->
                new AugmentedQuery(queryString, corpusTextField.getCorpus(), subcorpusComboBox.getValue()));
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
    public HeadlessKwicSearch getHeadlessSearch(File outputDir) {
        // Queries and config are captured at call time, so later edits in this view do not change
        // the returned search.
        return new HeadlessKwicSearch(getQueries(), getFrozenConfig(), outputDir);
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


    private void setUpSubcorpusChooserNodes() {
        corpusTextField.setUp(subcorpusComboBox::requestFocus);
        subcorpusComboBox.setUp(corpusTextField.corpusProperty);

        // Starts on the first known corpus; an empty corpus list makes get(0) throw.
        corpusTextField.setCorpus(CorporaManager.getCorpora().get(0));

        // Registered so the table columns are rebuilt for each newly chosen corpus.
        BindingUtil.addEagerListenerAndFire(corpusTextField.corpusProperty, this::onCorpusChange);

        subcorpusSizeLabel.textProperty().bind(subcorpusComboBox.getAbbreviatedSubcorpusSizeProperty());
        subcorpusSizeLabel.setTooltip(subcorpusComboBox.getSubcorpusSizeTooltip());
    }

    private void onCorpusChange() {
        updateTableColumns();
    }

    private void updateTableColumns() {
        // setAll drops the attribute columns of the previous corpus; the number column is not
        // placed in the table here.
        table.getColumns().setAll(fileColumn, leftContextColumn, nodeColumn, rightContextColumn);

        final List<AttributeColumn<ContextWindow>> attributeColumns = KwicTable.createAttributeColumns(corpusTextField.getCorpus());
        // Attribute columns start hidden, so they do not count toward validity until the user
        // shows them.
        attributeColumns.forEach(attributeColumn -> attributeColumn.setVisible(false));

        table.getColumns().addAll(attributeColumns);
        // An empty Pane replaces the default placeholder shown while the table has no rows.
        table.setPlaceholder(new Pane());
    }

    private void setUpContextRadiusComboBox() {
        int maxContextRadius = PreferencesManager.getKwic().getMaxContextRadius();
        // Offers every radius from 0 to the preferred maximum inclusive, for example 11 choices
        // when the maximum is 10.
        contextRadiusComboBox.getItems().addAll(IntStream.rangeClosed(0, maxContextRadius).boxed().toList());

        // Defaults to 5 but is clamped to the maximum, so a maximum of 3 selects 3.
        contextRadiusComboBox.setValue(Math.min(5, maxContextRadius));
    }

    private void setUpTextLayerMenuButton() {
        // The listener is added before setUp so that items created by setUp are copied into the
        // menu button as well.
        textLayerMenu.getItems().addListener((ListChangeListener<Object>) change -> textLayerMenuButton.getItems().setAll(textLayerMenu.getItems()));
        textLayerMenu.setUp(corpusTextField.corpusProperty);
    }

}
