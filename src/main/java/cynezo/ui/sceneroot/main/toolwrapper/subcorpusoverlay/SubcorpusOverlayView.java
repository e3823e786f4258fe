/*
 * Lets the user create or edit a subcorpus by choosing attribute values for each element of a
 * corpus. Setup loads the corpus's attribute values through the overlay config, builds sorted
 * option catalogs for numeric and date attributes, and then rebuilds an accordion of element panes
 * on a background thread. Every selector writes back into the shared selectedValues tree through
 * updateSelectedValuesForAttribute, which recolors panes and labels, regenerates the automatic
 * name and, when the filter toggle is on, rebuilds the accordion. Saving builds a Subcorpus from
 * the name field and the selection, computes its extents and statistics, and adds it or replaces
 * the edited one through a command.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import com.sun.javafx.scene.control.LabeledText;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Pair;

import cynezo.command.Command;
import cynezo.command.CommandInvoker;
import cynezo.corpus.AttributeValueGraph;
import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalFilterView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.LocalDateUtil;
import cynezo.util.collection.CollectionUtil;

public class SubcorpusOverlayView implements ToolOverlayView {
    /**
     * Switched on for element panes and attribute labels that have at least one selected value, so
     * the stylesheet can highlight them.
     */
    private static final PseudoClass CORPUS_COLOR_PSEUDO_CLASS = PseudoClass.getPseudoClass("corpus-color");

    private SubcorpusComboBox subcorpusComboBox;
    private Subcorpus originalSubcorpus; // null if forCreating is true
    private Corpus corpus;

    private OverlayConfigApplier overlayConfigApplier;
    /**
     * Element name mapped to its attribute names and their values, in the order produced by the
     * overlay config's filterAndReorder.
     */
    private List<Map.Entry<String, List<Map.Entry<String, List<String>>>>> elementEntries;
    /**
     * Keyed by element name, a space, then attribute name. Attributes without a single parseable
     * value get no entry.
     */
    private Map<String, AttributeOptionCatalog<Double>> numberAttributeOptions;
    private Map<String, AttributeOptionCatalog<LocalDate>> dateAttributeOptions;
    private AttributeValueGraph attributeValueGraph;

    /**
     * The working selection. Selectors change it in place, and clear() replaces it with an empty
     * tree.
     */
    private AttributeValueTree selectedValues;

    @FXML
    private VBox overlayContent;
    @FXML
    private Label heading;
    @FXML
    private TextField nameTextField;
    @FXML
    private ToggleButton filterToggleButton;
    @FXML
    private Button clearButton;
    @FXML
    private Accordion accordion;
    @FXML
    private ProgressIndicator progressIndicator;

    /**
     * While true, every change to the selection rewrites the name field with
     * generateAutomaticName; deactivateAutoName turns it off.
     */
    private boolean autoName = false;
    private Map<String, TitledPane> elementTitledPanes; // Keys are element names
    private Map<String, Label> attributeLabels; // Keys are element name, then space, then attribute name

    /**
     * Uses the FXML-injected controls, so it must run after the FXML has been loaded. The option
     * catalogs read elementEntries and overlayConfigApplier, so those two are assigned first.
     */
    public void setUpForCreating(SubcorpusComboBox subcorpusComboBox, Corpus corpus) throws IOException {
        this.subcorpusComboBox = subcorpusComboBox;
        this.originalSubcorpus = null;
        this.corpus = corpus;
        overlayConfigApplier = new OverlayConfigApplier(corpus.getSubcorpusOverlayConfig());
        elementEntries = overlayConfigApplier.filterAndReorder(corpus.getAttributeValues());
        numberAttributeOptions = getNumberAttributeOptions();
        dateAttributeOptions = getDateAttributeOptions();
        attributeValueGraph = corpus.getAttributeValueGraph();
        selectedValues = new AttributeValueTree();

        heading.textProperty().bind(I18n.getMessageProperty("subcorpusOverlay.create.heading"));
        // Set before the name update so that the empty selection fills the field with the default
        // name.
        autoName = true;
        updateNameFieldIfNecessary();

        updateClearButtonDisabledStatus();
        disableOverlayAndRepopulateAccordion();
    }

    /**
     * Starts from a copy of the existing subcorpus's selection, and the heading and name field are
     * set for editing.
     */
    public void setUpForEditing(SubcorpusComboBox subcorpusComboBox, Corpus corpus,
                                Subcorpus existingSubcorpus) throws IOException {
        this.subcorpusComboBox = subcorpusComboBox;
        this.originalSubcorpus = existingSubcorpus;
        this.corpus = corpus;
        overlayConfigApplier = new OverlayConfigApplier(corpus.getSubcorpusOverlayConfig());
        elementEntries = overlayConfigApplier.filterAndReorder(corpus.getAttributeValues());
        numberAttributeOptions = getNumberAttributeOptions();
        dateAttributeOptions = getDateAttributeOptions();
        attributeValueGraph = corpus.getAttributeValueGraph();
        selectedValues = new AttributeValueTree(existingSubcorpus.getAttributeValues());

        heading.textProperty().bind(I18n.getMessageProperty("subcorpusOverlay.edit.heading"));
        nameTextField.setText(existingSubcorpus.getCanonicalName());
        // Automatic naming stays on only when the stored name equals the name generated from its
        // selection, so a name the user typed is never overwritten.
        if (generateAutomaticName().equals(existingSubcorpus.getCanonicalName())) {
            autoName = true;
        }

        updateClearButtonDisabledStatus();
        disableOverlayAndRepopulateAccordion();
    }

    public boolean isForCreating() {
        return originalSubcorpus == null;
    }

    @Override // Called from FXML file
    @FXML
    public void cancelAndClose() {
        CommandInvoker.invoke(new CloseOverlayCommand(subcorpusComboBox.getToolWrapperView(), this));
    }

    @FXML // Called from FXML file
    protected void clear() {
        // Drops all selections, then refreshes the name, the clear button and the accordion in the
        // same order used after setup.
        selectedValues = new AttributeValueTree();
        updateNameFieldIfNecessary();
        updateClearButtonDisabledStatus();
        disableOverlayAndRepopulateAccordion();
    }

    @FXML // Called from FXML file
    protected void deactivateAutoName() {
        autoName = false;
    }

    @FXML // Called from FXML file
    protected void repopulateAccordionIfValuesSelected() {
        // With an empty selection every value counts as relevant, so the filtered accordion would
        // look the same as the unfiltered one and rebuilding it is skipped.
        if (!selectedValues.isEmpty()) {
            disableOverlayAndRepopulateAccordion();
        }
    }

    @FXML // Called from FXML file
    protected void saveAndClose() throws IOException, InterruptedException {
        Subcorpus newSubcorpus = new Subcorpus(nameTextField.getText(), selectedValues);
        // Extents and statistics are computed from the corpus index directory before the command
        // runs, and this blocks the calling thread.
        newSubcorpus.computeExtentsAndStatistics(corpus.getIndexDir());

        Command command = isForCreating()
                ? new AddSubcorpusCommand(corpus, newSubcorpus)
                : new ReplaceSubcorpusCommand(corpus, originalSubcorpus, newSubcorpus);
        // If the command reports failure, the overlay stays open and the combo box keeps its
        // current value.
        boolean success = CommandInvoker.invoke(command);
        if (success) {
            subcorpusComboBox.setActualValue(newSubcorpus);
            subcorpusComboBox.getToolWrapperView().removeOverlay();
        }
    }

    private Map<String, AttributeOptionCatalog<Double>> getNumberAttributeOptions() {
        return getAttributeOptions(List.of(AttributeType.INTEGER, AttributeType.REAL),
                this::getNumbersAndStrings);
    }

    private Map<String, AttributeOptionCatalog<LocalDate>> getDateAttributeOptions() {
        return getAttributeOptions(List.of(AttributeType.DATE),
                this::getDatesAndStrings);
    }

    /**
     * For each attribute whose configured type is in attributeTypes, splits its values into
     * parsed, sorted pairs and unparseable strings. For example, values 3, 1 and x give typed
     * options (1,"1") and (3,"3") with min 1, max 3, and string option x.
     */
    private <T> Map<String, AttributeOptionCatalog<T>> getAttributeOptions(
            List<AttributeType> attributeTypes,
            Function<List<String>, Pair<List<Pair<T, String>>, List<String>>> valueTyper) {
        Map<String, AttributeOptionCatalog<T>> result = new HashMap<>();
        for (var elementEntry : elementEntries) {
            String elementName = elementEntry.getKey();
            for (var attributeEntry : elementEntry.getValue()) {
                String attributeName = attributeEntry.getKey();
                AttributeType attributeType = overlayConfigApplier.getAttributeType(elementName, attributeName);
                if (attributeTypes.contains(attributeType)) {
                    var typedValuesAndStrings = valueTyper.apply(attributeEntry.getValue());
                    var typedValues = typedValuesAndStrings.getKey();
                    if (!typedValues.isEmpty()) {
                        T min = typedValues.get(0).getKey();
                        T max = typedValues.get(typedValues.size() - 1).getKey();
                        result.put(elementName + " " + attributeName,
                                new AttributeOptionCatalog<>(min, max, typedValues, typedValuesAndStrings.getValue()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds one piece per selected attribute, in tree order, separated by single spaces. For
     * example, a year selection of 2001 and 2003 plus a genre selection of news gives "2001-2003
     * news".
     */
    private String generateAutomaticName() {
        StringBuilder stringBuilder = new StringBuilder();
        for (var elementAttributes : selectedValues.getElementEntries()) {
            String elementName = elementAttributes.getKey();
            for (var attributeEntry : elementAttributes.getValue().entrySet()) {
                String attributeName = attributeEntry.getKey();
                List<String> values = attributeEntry.getValue();
                stringBuilder.append(generateAutomaticNamePiece(
                                overlayConfigApplier.getAttributeType(elementName, attributeName), values))
                        .append(" ");
            }
        }

        // No attribute was selected, so the localized default name is used in place of an empty
        // string.
        if (stringBuilder.length() == 0) {
            return I18n.getMessage("subcorpusOverlay.defaultNameWhenNoRestrictions");
        }

        stringBuilder.deleteCharAt(stringBuilder.length() - 1); // Delete trailing space
        return stringBuilder.toString();
    }

    /**
     * Numbers and dates are collapsed into a "min-max" range over the values that parse, and
     * unparseable values are then left out. For example, 5, 2 and 2.5 give "2-5", and 1 with abc
     * gives "1". If nothing parses, or for strings, the values are joined with "|".
     */
    private String generateAutomaticNamePiece(AttributeType attributeType, List<String> values) {
        switch (attributeType) {
            case INTEGER:
            case REAL:
                List<Double> doubleValues = CollectionUtil.mapAndFilterOutNull(values, value -> {
                    try {
                        return Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                });
                if (doubleValues.isEmpty()) {
                    return String.join("|", values);
                }
                // The list is non-empty here, so min and max always find a value.
                double min = doubleValues.stream().min(Double::compareTo).get(); // This really can't be null
                double max = doubleValues.stream().max(Double::compareTo).get(); // This really can't be null
                if (min == max) {
                    return formatNumber(min);
                } else {
                    return formatNumber(min) + "-" + formatNumber(max);
                }
            case DATE:
                List<LocalDate> dateValues = CollectionUtil.mapAndFilterOutNull(values, LocalDateUtil::parseIsoDate);
                if (dateValues.isEmpty()) {
                    return String.join("|", values);
                }

                LocalDate min_ = dateValues.stream().min(LocalDate::compareTo).get(); // This really can't be null
                LocalDate max_ = dateValues.stream().max(LocalDate::compareTo).get(); // This really can't be null
                if (min_.equals(max_)) {
                    return min_.toString();
                } else {
                    return min_ + "-" + max_;
                }
            default: // STRING
                return String.join("|", values);
        }
    }

    /**
     * Drops a zero fraction: 3.0 gives "3" and 2.5 gives "2.5".
     */
    private String formatNumber(double number) {
        long floor = (long) number;
        return number == floor ? String.valueOf(floor) : String.valueOf(number);
    }

    /**
     * Runs on the background thread started by disableOverlayAndRepopulateAccordion. It builds all
     * panes off the FX thread and hands them over with runLater. The previously expanded pane is
     * matched by title, falling back to the first pane.
     */
    private void populateAccordion() throws IOException {
        TitledPane prevExpandedPane = accordion.getExpandedPane();
        String prevExpandedPaneTitle = prevExpandedPane == null ? null : prevExpandedPane.getText();

        // Fresh maps, so the color update below only touches panes and labels of this rebuild.
        elementTitledPanes = new HashMap<>();
        attributeLabels = new HashMap<>();
        TitledPane titledPaneToExpand = null;
        List<TitledPane> newTitledPanes = new ArrayList<>();
        for (var elementEntry : elementEntries) {
            String elementName = elementEntry.getKey();
            FlowPane flowPane = createFlowPane(elementName, elementEntry.getValue());
            if (flowPane != null) {
                TitledPane titledPane = new TitledPane(overlayConfigApplier.getElementLabel(elementName), flowPane);
                bindTitleFontSize(titledPane);
                newTitledPanes.add(titledPane);
                elementTitledPanes.put(elementName, titledPane);

                if (titledPane.getText().equals(prevExpandedPaneTitle)) {
                    titledPaneToExpand = titledPane;
                }
            }
        }
        // Colors are set before the panes are attached, so they appear already highlighted.
        updatePaneAndLabelColors();

        if (titledPaneToExpand == null && !newTitledPanes.isEmpty()) {
            titledPaneToExpand = newTitledPanes.get(0);
        }

        TitledPane finalTitledPaneToExpand = titledPaneToExpand;
        // Attaching panes to the live accordion is done on the FX application thread.
        Platform.runLater(() -> {
            accordion.getPanes().setAll(newTitledPanes);
            accordion.setExpandedPane(finalTitledPaneToExpand);
        });
    }

    /**
     * Returns null when filtering removed every attribute of the element, and the caller then
     * leaves out the whole pane.
     */
    private FlowPane createFlowPane(String elementName, List<Map.Entry<String, List<String>>> attributeEntries)
            throws IOException {
        FlowPane flowPane = new FlowPane();
        flowPane.getStyleClass().add("subcorpus-flowpane");
        for (var attributeEntry : attributeEntries) {
            String attributeName = attributeEntry.getKey();
            List<String> values = attributeEntry.getValue();

            // With the filter on, only values compatible with the current selection in the
            // attribute value graph are offered.
            if (filterToggleButton.isSelected()) {
                values = CollectionUtil.filter(values,
                        value -> isValueRelevantToSelection(elementName, attributeName, value));
            }

            if (values.isEmpty()) {
                // Skip creating this attribute
                continue;
            }

            Label attributeLabel = new Label(overlayConfigApplier.getAttributeLabel(elementName, attributeName));
            attributeLabel.getStyleClass().add("h3");
            attributeLabels.put(elementName + " " + attributeName, attributeLabel);

            VBox attributeContainer = new VBox(attributeLabel);

            // Fewer than 10 values get a plain checkbox list, while larger sets get a selector
            // chosen by the attribute's configured type.
            if (values.size() < 10) {
                CheckBoxListView<String> listView = new CheckBoxListView<>(FXCollections.observableList(values));
                listView.selectedValues.addAll(selectedValues.getValues(elementName, attributeName));
                listView.selectedValues.addListener((InvalidationListener) observable ->
                        updateSelectedValuesForAttribute(listView.selectedValues, elementName, attributeName));
                attributeContainer.getChildren().add(listView);
            } else {
                Node selector;
                AttributeType attributeType = overlayConfigApplier.getAttributeType(elementName, attributeName);
                switch (attributeType) {
                    case INTEGER:
                    case REAL:
                        selector = createTypedSelector(elementName, attributeName,
                                numberAttributeOptions.get(elementName + " " + attributeName),
                                this::getNumbersAndStrings, attributeType, values);
                        break;
                    case STRING:
                        selector = createStringSelector(elementName, attributeName, values);
                        break;
                    default: // DATE
                        // Every type other than INTEGER, REAL and STRING is treated as DATE here.
                        assert attributeType == AttributeType.DATE;
                        selector = createTypedSelector(elementName, attributeName,
                                dateAttributeOptions.get(elementName + " " + attributeName),
                                this::getDatesAndStrings, attributeType, values);
                        break;
                }
                attributeContainer.getChildren().add(selector);
            }

            flowPane.getChildren().add(attributeContainer);

        }
        return flowPane.getChildren().isEmpty() ? null : flowPane;
    }

    /**
     * A value is relevant if its attribute is excluded from the graph, if it is already selected,
     * or if for every other non-excluded selected attribute at least one of that attribute's
     * selected values shares an undirected edge with it. Vertices are element, attribute and value
     * joined by tabs, for example "text\tgenre\tnews". An empty selection makes every value
     * relevant.
     */
    private boolean isValueRelevantToSelection(String elementName, String attributeName, String value) {
        if (attributeValueGraph.isAttributeExcluded(elementName, attributeName) ||
                selectedValues.contains(elementName, attributeName, value)) {
            // Definitely relevant
            return true;
        }

        String vertexToCheck = elementName + "\t" + attributeName + "\t" + value;
        for (var selectedElement : selectedValues.getElementEntries()) {
            String selectedElementName = selectedElement.getKey();
            for (var selectedAttribute : selectedElement.getValue().entrySet()) {
                String selectedAttributeName = selectedAttribute.getKey();
                // The value's own attribute is skipped, so the choices within one attribute never
                // narrow each other.
                if (!attributeValueGraph.isAttributeExcluded(selectedElementName, selectedAttributeName) &&
                        !(selectedElementName.equals(elementName) && selectedAttributeName.equals(attributeName))) {
                    boolean isEdgeForThisAttribute = false;
                    for (var selectedValue : selectedAttribute.getValue()) {
                        String selectedVertex = selectedElementName + "\t" + selectedAttributeName + "\t" + selectedValue;
                        if (attributeValueGraph.containsUndirectedEdge(selectedVertex, vertexToCheck)) {
                            isEdgeForThisAttribute = true;
                            break;
                        }
                    }

                    if (!isEdgeForThisAttribute) {
                        // Not relevant
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * With nothing selected for the attribute, the selector starts disabled and treats every
     * option as selected. The range widget is used only when the selected typed values form an
     * unbroken run of the sorted catalog. Otherwise a string selector over the relevant values is
     * returned.
     */
    private <T> Node createTypedSelector(String elementName, String attributeName,
                                        AttributeOptionCatalog<T> optionCatalog,
                                        Function<List<String>, Pair<List<Pair<T, String>>, List<String>>> valuesTyper,
                                        AttributeType attributeType, List<String> relevantValues)
            throws IOException {
        boolean enabled = true;
        List<String> selectedValuesForAttribute = selectedValues.getValues(elementName, attributeName);
        if (selectedValuesForAttribute.isEmpty()) {
            enabled = false;
            selectedValuesForAttribute = CollectionUtil.map(optionCatalog.typedOptions, Pair::getValue);
            selectedValuesForAttribute.addAll(optionCatalog.stringOptions);
        }

        // Its output is sorted, so the first and last pairs give the lower and upper bounds of the
        // range.
        var selectedTypedValuesAndStrings = valuesTyper.apply(selectedValuesForAttribute);
        List<Pair<T, String>> selectedTypedValues = selectedTypedValuesAndStrings.getKey();

        // For example, with options 1, 2, 3 and 4, a selection of 2 and 3 starts at index 1 and
        // matches subList(1,3), so a range is shown. A selection of 1 and 3 is compared against 1
        // and 2, so a string selector is used.
        if (isContinuousRangeWithin(selectedTypedValues, optionCatalog.typedOptions)) {
            ControlledFxml<TypedSelectorWrapperView<T>, Parent> selectorWrapper =
                    new ControlledFxml<>(TypedSelectorWrapperView.class, "TypedSelectorWrapper.fxml");
            TypedSelectorWrapperView<T> typedSelectorWrapperView = selectorWrapper.getController();
            typedSelectorWrapperView.setUp(enabled, attributeType, optionCatalog.typedOptions,
                    optionCatalog.stringOptions,
                    selectedTypedValues.get(0).getKey(),
                    selectedTypedValues.get(selectedTypedValues.size() - 1).getKey(),
                    selectedTypedValuesAndStrings.getValue());
            typedSelectorWrapperView.selectedValues.addListener((InvalidationListener) observable ->
                    updateSelectedValuesForAttribute(typedSelectorWrapperView.selectedValues,
                            elementName, attributeName));
            return selectorWrapper.getRoot();
        } else {
            return createStringSelector(elementName, attributeName, relevantValues);
        }
    }

    /**
     * Pairs are compared by both the typed value and the original string, so "1.0" and "1" count
     * as different options.
     */
    private <T> boolean isContinuousRangeWithin(List<Pair<T, String>> selectedNumbers,
                                                List<Pair<T, String>> numberOptions) {
        if (selectedNumbers.isEmpty()) {
            return false;
        }
        int indexOfMinSelected = numberOptions.indexOf(selectedNumbers.get(0));
        return indexOfMinSelected >= 0 &&
                selectedNumbers.equals(
                        numberOptions.subList(indexOfMinSelected, indexOfMinSelected + selectedNumbers.size()));
    }

    /**
     * The categorical filter lists the given values and is pre-checked with the attribute's
     * current selection.
     */
    private Node createStringSelector(String elementName, String attributeName, List<String> relevantValues)
            throws IOException {
        CategoricalFilterView categoricalFilterView = new CategoricalFilterView();
        ControlledFxml<CategoricalFilterView, Parent> stringSelector =
                new ControlledFxml<>(categoricalFilterView, "CategoricalFilter.fxml");
        categoricalFilterView.setUp(relevantValues, selectedValues.getValues(elementName, attributeName));
        categoricalFilterView.getSelectedValues().addListener((InvalidationListener) observable ->
                updateSelectedValuesForAttribute(categoricalFilterView.getSelectedValues(),
                        elementName, attributeName));
        return stringSelector.getRoot();
    }

    /**
     * Replaces the attribute's whole selection with the selector's current set. An empty set
     * leaves the attribute with no restriction.
     */
    private void updateSelectedValuesForAttribute(Collection<String> newSelectedValues, String elementName, String attributeName) {
        selectedValues.remove(elementName, attributeName);
        for (String selectedValue : newSelectedValues) {
            selectedValues.put(elementName, attributeName, selectedValue);
        }
        refreshOverlay();
    }

    /**
     * Colors, name and clear button are updated at once, and the accordion is rebuilt only when
     * filtering can change which values are shown.
     */
    private void refreshOverlay() {
        updatePaneAndLabelColors();
        updateNameFieldIfNecessary();
        updateClearButtonDisabledStatus();
        repopulateAccordionIfFilteringOn();
    }

    private void updatePaneAndLabelColors() {
        for (var entry : elementTitledPanes.entrySet()) {
            entry.getValue().pseudoClassStateChanged(CORPUS_COLOR_PSEUDO_CLASS, selectedValues.contains(entry.getKey()));
        }
        // Keys are split on the space to recover the element and attribute names.
        for (var entry : attributeLabels.entrySet()) {
            String[] elementAndAttributeNames = entry.getKey().split(" ");
            entry.getValue().pseudoClassStateChanged(CORPUS_COLOR_PSEUDO_CLASS,
                    selectedValues.contains(elementAndAttributeNames[0], elementAndAttributeNames[1]));
        }
    }

    private void updateNameFieldIfNecessary() {
        if (autoName) {
            nameTextField.setText(generateAutomaticName());
        }
    }

    private void updateClearButtonDisabledStatus() {
        clearButton.setDisable(selectedValues.isEmpty());
    }

    private void repopulateAccordionIfFilteringOn() {
        if (filterToggleButton.isSelected()) {
            disableOverlayAndRepopulateAccordion();
        }
    }

    /**
     * The overlay is disabled and the spinner shown until the rebuild ends. The finally block
     * restores both on the FX thread even if building fails. The daemon thread does not keep the
     * application alive.
     */
    private void disableOverlayAndRepopulateAccordion() {
        overlayContent.setDisable(true);
        progressIndicator.setVisible(true);
        Thread backgroundThread = new Thread(() -> {
            try {
                populateAccordion();
            } catch (IOException e) {
                // The Runnable cannot throw IOException, so it is rethrown unchecked after the
                // finally block has re-enabled the overlay.
                throw new UncheckedIOException(e);
            } finally {
                Platform.runLater(() -> {
                    overlayContent.setDisable(false);
                    progressIndicator.setVisible(false);
                });
            }
        });
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private Pair<List<Pair<Double, String>>, List<String>> getNumbersAndStrings(List<String> values) {
        return getTypedValuesAndStrings(values, Double::parseDouble, Double::compareTo);
    }

    private Pair<List<Pair<LocalDate, String>>, List<String>> getDatesAndStrings(List<String> values) {
        // A null result is turned into an exception so that the shared catch in
        // getTypedValuesAndStrings moves the value into the string list.
        return getTypedValuesAndStrings(values, dateString -> {
            LocalDate date = LocalDateUtil.parseIsoDate(dateString);
            if (date == null) {
                throw new DateTimeException("Could not parse string as ISO date.");
            }
            return date;
        }, LocalDate::compareTo);
    }

    /**
     * Any Throwable from the parser files the value under strings. The typed pairs are sorted
     * ascending by parsed value, while the strings keep their input order.
     */
    private <T> Pair<List<Pair<T, String>>, List<String>> getTypedValuesAndStrings(
            List<String> values, Function<String, T> valueParser, Comparator<T> comparator) {
        List<Pair<T, String>> typedValues = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        values.forEach(stringValue -> {
            try {
                T typedValue = valueParser.apply(stringValue);
                typedValues.add(new Pair<>(typedValue, stringValue));
            } catch (Throwable e) {
                // Failed to parse
                strings.add(stringValue);
            }
        });
        typedValues.sort((pair1, pair2) -> comparator.compare(pair1.getKey(), pair2.getKey()));
        return new Pair<>(typedValues, strings);
    }

    /**
     * The title text node exists only once the skin has built its children, so the lookup is
     * repeated whenever they change. The font is rebound to 14 times the zoom preference, after
     * removing any earlier binding.
     */
    private void bindTitleFontSize(TitledPane titledPane) {
        titledPane.getChildrenUnmodifiable().addListener((InvalidationListener) observable -> {
            LabeledText labeledText = (LabeledText) titledPane.lookup(".text");
            if (labeledText != null) {
                labeledText.fontProperty().unbind();
                labeledText.fontProperty().bind(Bindings.createObjectBinding(
                        () -> new Font(14*PreferencesManager.getZoom()), PreferencesManager.getZoomProperty()));
            }
        });
    }

    /**
     * Holds the sorted parsed options of one attribute, with min and max taken from their first
     * and last entries, plus the values that did not parse.
     */
    private static class AttributeOptionCatalog<T> {
        public T min;
        public T max;
        public List<Pair<T, String>> typedOptions;
        public List<String> stringOptions;

        public AttributeOptionCatalog(T min, T max, List<Pair<T, String>> typedOptions, List<String> stringOptions) {
            this.min = min;
            this.max = max;
            this.typedOptions = typedOptions;
            this.stringOptions = stringOptions;
        }
    }
}
