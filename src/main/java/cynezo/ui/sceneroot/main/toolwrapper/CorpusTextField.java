/*
 * A searchable combo box that lists every corpus from CorporaManager and, when a ToolWrapperView
 * is supplied, puts a special add-corpora entry ahead of them. setUp must run after construction:
 * it builds the item list, installs the display, tooltip and cell factories, and links
 * valueProperty and corpusProperty in both directions. Picking a corpus writes corpusProperty.
 * Picking the add-corpora entry puts the previous value back and opens an overlay through a
 * command. Each corpus cell has an export button, plus edit and delete buttons when there is a
 * tool wrapper, and each button goes through dialogs and commands.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.SearchableComboBox;
import cynezo.ui.node.pathchooser.SinglePathChooser;
import cynezo.ui.sceneroot.main.toolwrapper.editcorpusoverlay.EditCorpusOverlayView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.CombinedObservableList;

/**
 * Items are typed Object because the list mixes Corpus instances with the InternationalString
 * add-corpora entry.
 */
public class CorpusTextField extends SearchableComboBox<Object> {

    private static final String LABEL_CONTAINER_CLASS = "label-container";
    private static final String NAME_LABEL_CLASS = "name-label";
    private static final String VERSION_LABEL_CLASS = "version-label";
    private static final String SPACE_TOKEN_LABEL_CLASS = "space-token-label";

    /**
     * Sentinel item for the add-corpora entry; every check compares against this one instance by
     * identity (==), not equals.
     */
    private static final InternationalString ADD_CORPORA_STRING = new InternationalString("corpusTextField.addCorpora");

    /**
     * Selected corpus. Each change is pushed into valueProperty by the listener in setUp, and
     * picking a corpus in the dropdown writes it back. Setting this SimpleObjectProperty to the
     * corpus it already holds fires no change, which stops the round trip.
     */
    public final ObjectProperty<Corpus> corpusProperty = new SimpleObjectProperty<>(null);

    /**
     * Null until setUp runs. When present, it enables the add-corpora entry, the edit and delete
     * buttons, and the overlays they open.
     */
    private Optional<ToolWrapperView> toolWrapperView;

    public CorpusTextField() {
        getStyleClass().add("corpus-text-field");

        dropdown.getStyleClass().add("corpus-dropdown");

        // The default is the first item that is not the add-corpora entry, so the sentinel is
        // never chosen as a default.
        defaultValueSupplier.set(() -> CollectionUtil.getFirstOrNull(getItems(), item -> item != ADD_CORPORA_STRING));

        // Corpora show their display name; the add-corpora entry falls back to toString.
        converter.set(value -> value instanceof Corpus corpus ? corpus.getDisplayName() : value.toString());

        //the add-corpora entry always sorts first
        Comparator<Object> defaultOrdering = itemOrderingProperty.get();
        // Example: (add, add) gives 0, (add, corpus) gives -1, (corpus, add) gives 1. Any two
        // corpora go to the comparator captured before this replacement.
        itemOrderingProperty.set((item1, item2) -> {
            if (item1 == CorpusTextField.ADD_CORPORA_STRING) {
                return item2 == CorpusTextField.ADD_CORPORA_STRING ? 0 : -1;
            }
            if (item2 == CorpusTextField.ADD_CORPORA_STRING) {
                return 1;
            }
            return defaultOrdering.compare(item1, item2);
        });

        //the add-corpora entry is never filtered out
        Predicate<Object> defaultFilter = itemFilterProperty.get();
        itemFilterProperty.set(item -> item == CorpusTextField.ADD_CORPORA_STRING || defaultFilter.test(item));
        // Focuses index 1 so the first entry after the add-corpora entry gets focus. With 5 items
        // min(4, 1) is 1; with a single item min(0, 1) is 0.
        dropdownDefaultFocuserProperty.set(() -> getListViewItems().get(Math.min(getListViewItems().size()-1, 1)));
        scrollToValueOnOpen.set(false);
        // Fixed 27 units per row plus 12 of padding; for example, 4 items give 4 * 27 + 12 = 120.
        listViewHeightSupplier.set(() -> getListViewItems().size() * 27 + 12.0);
        // Activity text names the corpus when the new value is a Corpus, otherwise the raw value.
        valueChangeDescriber.set(value -> value instanceof Corpus corpus ? I18n.getMessage("activity.changedCorpus", corpus.getDisplayName()) : I18n.getMessage("activity.changedValue", value));
    }

    /**
     * Without a tool wrapper there is no add-corpora entry and no edit or delete buttons.
     */
    public void setUp(Runnable moveFocusOn) {
        setUp(Optional.empty(), moveFocusOn);
    }

    public void setUp(ToolWrapperView toolWrapperView, Runnable moveFocusOn) {
        // A null view becomes Optional.empty through ofNullable, so it behaves like the
        // single-argument overload.
        setUp(Optional.ofNullable(toolWrapperView), moveFocusOn);
    }

    public void setUp(Optional<ToolWrapperView> toolWrapperView, Runnable moveFocusOn) {
        // The corpora list sits inside a combined list so that the add-corpora sublist can be
        // placed at index 0, ahead of the corpora.
        CombinedObservableList<?> corpora = new CombinedObservableList<>(CorporaManager.getCorpora());
        CombinedObservableList<Object> items = new CombinedObservableList<>(corpora);
        toolWrapperView.ifPresent(twv -> items.sublists.add(0, List.of(CorpusTextField.ADD_CORPORA_STRING)));
        super.setUp(items, moveFocusOn);

        // The field is assigned before the factories are installed, because createCellGraphic and
        // openEditCorpusOverlay read it.
        this.toolWrapperView = toolWrapperView;
        displayGraphicFactoryProperty.set(this::createLabelContainer);
        // The first tooltip line depends on isSpaceTokenized: either a note that the corpus is
        // tokenized on spaces, or its grammar-token count. Then come the space-token count, the
        // text count and the full name. The version and annotation lines appear only when those
        // values are non-null, and the last line is the name of the index directory. Non-corpus
        // items get no tooltip.
        displayTooltipFactoryProperty.set(
                value -> {
                    if (value instanceof Corpus corpus) {
                        String version = corpus.getVersion();
                        String annotationDescription = corpus.getAnnotationDescription();
                        return new Tooltip((corpus.isSpaceTokenized()
                                ? I18n.getMessage("corpusTextField.tokenizedOnSpaces")
                                : I18n.getMessage("corpusTextField.numberOfGrammarTokens", StatisticsFormatter.formatInteger(corpus.getNumberOfTokens())))
                                + "\n"
                                + I18n.getMessage("corpusTextField.numberOfSpaceTokens", StatisticsFormatter.formatInteger(corpus.getNumberOfWords()))
                                + "\n"
                                + I18n.getMessage("corpusTextField.numberOfTexts", StatisticsFormatter.formatInteger(corpus.getNumberOfFiles()))
                                + "\n"
                                + I18n.getMessage("corpusTextField.fullName", corpus.getName())
                                + (version == null ? "" : "\n" + I18n.getMessage("corpusTextField.version", version))
                                + (annotationDescription == null ? "" : "\n" + I18n.getMessage("corpusTextField.annotations", annotationDescription))
                                + "\n" + I18n.getMessage("corpusTextField.folder", corpus.getIndexDir().getName()));
                    } else {
                        return null;
                    }
                });
        cellGraphicFactoryProperty.set(this::createCellGraphic);
        // A null value is ignored, so corpusProperty keeps its last corpus.
        valueProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue instanceof Corpus corpus) {
                setCorpus(corpus);
            } else if (newValue != null) {
                //choosing the add-corpora entry restores the previous value and opens the overlay
                assert newValue == CorpusTextField.ADD_CORPORA_STRING && toolWrapperView.isPresent();
                // Putting the old value back fires this listener again with oldValue. If it is a
                // corpus, setCorpus finds it already set and nothing more happens.
                setValue(oldValue);
                CommandInvoker.invoke(new OpenAddCorporaOverlayCommand(toolWrapperView.get()));
            }
        });

        corpusProperty.addListener((observable, oldCorpus, newCorpus) -> setValue(newCorpus));
    }

    public Corpus getCorpus() {
        return corpusProperty.get();
    }

    public void setCorpus(Corpus corpus) {
        corpusProperty.set(corpus);
    }

    /**
     * Package-private entry point for DeleteCorpusCommand. If the corpus to delete is the selected
     * one, the selection moves to the first other corpus before CorporaManager deletes it. So even
     * when deletion throws an IOException, which propagates to the command, the field already
     * shows a different corpus.
     */
    void deleteCorpus(Corpus corpusToDelete) throws IOException {
        if (getCorpus() == corpusToDelete) {
            setCorpus(CollectionUtil.getFirst(CorporaManager.getCorpora(), corpusOption -> corpusOption != corpusToDelete));
        }
        CorporaManager.deleteCorpus(corpusToDelete);
    }

    /**
     * Builds a dropdown row: the same label container used for the displayed value, followed by
     * action buttons for corpus rows. Non-corpus rows get the "special" style class instead.
     */
    private HBox createCellGraphic(Object value) {
        HBox cellGraphic = new HBox();
        cellGraphic.setMaxWidth(Double.MAX_VALUE);
        cellGraphic.getChildren().add(createLabelContainer(value));

        if (value instanceof Corpus corpus) {
            HBox buttonContainer = new HBox();
            buttonContainer.getStyleClass().add("button-container");
            // Binding managed to visible means a hidden button container takes no layout space.
            buttonContainer.managedProperty().bind(buttonContainer.visibleProperty());
            Button exportCorpusButton = ButtonUtil.createButton(
                    new FontSizeFontIcon(),
                    TooltipUtil.createTooltip(I18n.getMessageProperty("corpusTextField.export")),
                    "export-button");
            // Each button handler returns focus to the parent and consumes the event so it goes no
            // further.
            exportCorpusButton.setOnAction(actionEvent -> {
                askToExportCorpus(corpus, null);
                getParent().requestFocus();
                actionEvent.consume();
            });
            buttonContainer.getChildren().add(exportCorpusButton);
            if (toolWrapperView.isPresent()) {
                Button editCorpusButton = ButtonUtil.createButton(
                        new FontSizeFontIcon("fas-pen"),
                        TooltipUtil.createTooltip(I18n.getMessageProperty("corpusTextField.addTexts")),
                        "edit-button");
                editCorpusButton.setOnAction(actionEvent -> {
                    openEditCorpusOverlay(corpus);
                    getParent().requestFocus();
                    actionEvent.consume();
                });
                buttonContainer.getChildren().add(editCorpusButton);
            }
            // With the add-corpora entry in the items, a size above 2 means at least two corpora.
            // Example: the entry plus two corpora gives size 3 and the button appears; with one
            // corpus there is no delete button.
            if (toolWrapperView.isPresent() && getItems().size() > 2) {
                Button deleteCorpusButton = ButtonUtil.createButton(
                        new FontSizeFontIcon(),
                        TooltipUtil.createTooltip(I18n.getMessageProperty("deleteButton.tooltip")),
                        "delete-button");
                deleteCorpusButton.setOnAction(actionEvent -> {
                    askToDeleteCorpus(corpus);
                    getParent().requestFocus();
                    actionEvent.consume();
                });
                buttonContainer.getChildren().add(deleteCorpusButton);
            }
            cellGraphic.getChildren().add(buttonContainer);
        } else {
            cellGraphic.getStyleClass().add("special");
        }

        return cellGraphic;
    }

    /**
     * Shared by the displayed value and the dropdown cells. A corpus gets a name label, a version
     * label if the version is non-empty, and an "S" badge if it is space-tokenized. Any other
     * non-null item must be an InternationalString. A null value leaves the container empty.
     */
    private HBox createLabelContainer(Object value) {
        HBox labelContainer = new HBox();

        if (value instanceof Corpus corpus) {
            Label nameLabel = new Label(corpus.getDisplayName());
            nameLabel.getStyleClass().add(NAME_LABEL_CLASS);
            // Sets the -fx-corpus-color looked-up color on the label to the corpus color in rgba
            // form.
            nameLabel.setStyle("-fx-corpus-color: " + ColorUtils.toRgbaString(corpus.getColor()));
            nameLabel.setTooltip(new Tooltip(corpus.getName()));
            labelContainer.getChildren().add(nameLabel);

            String version = corpus.getVersion();
            if (version != null && !version.isEmpty()) {
                Label versionLabel = new Label(version);
                versionLabel.setMinWidth(Double.NEGATIVE_INFINITY); //never shrink below preferred width
                versionLabel.getStyleClass().add(VERSION_LABEL_CLASS);
                labelContainer.getChildren().add(versionLabel);
            }
            if (corpus.isSpaceTokenized()) {
                Label spaceTokenLabel = new Label("S");
                spaceTokenLabel.setMinWidth(Double.NEGATIVE_INFINITY); //never shrink below preferred width
                spaceTokenLabel.getStyleClass().add(SPACE_TOKEN_LABEL_CLASS);
                labelContainer.getChildren().add(spaceTokenLabel);
            }
        } else if (value != null) {
            assert value instanceof InternationalString;
            labelContainer.getChildren().add(LabelUtil.createLabel((InternationalString) value));
        }

        labelContainer.setMaxWidth(Double.MAX_VALUE);
        labelContainer.getStyleClass().add(LABEL_CONTAINER_CLASS);
        // ALWAYS grow lets the labels take the spare row width inside the cell HBox.
        HBox.setHgrow(labelContainer, Priority.ALWAYS);
        return labelContainer;
    }

    /**
     * Shows a directory chooser prefilled with proposedPath, which is null on the first call. OK
     * with a valid directory starts the export on a new thread. OK with no path or an invalid one
     * shows an error and then calls itself with that path, so the dialog repeats until a valid
     * directory is chosen or the user cancels. Cancel or closing the dialog does nothing.
     */
    private void askToExportCorpus(Corpus corpusToExport, File proposedPath) {
        Label label = LabelUtil.createLabel(I18n.getMessageProperty("exportCorpus.chooseLocation.body"));
        label.setWrapText(true);
        SinglePathChooser pathChooser = new SinglePathChooser(SinglePathChooser.ChooserType.DIR, proposedPath == null ? null : proposedPath.getAbsolutePath(), I18n.getMessage("exportCorpus.locationPrompt"));
        VBox dialogContent = new VBox(label, pathChooser);
        dialogContent.getStyleClass().add("path-chooser-dialog-content");
        Optional<ButtonType> buttonTypeClicked = Alerter.showAndWait(
                Alert.AlertType.NONE,
                I18n.getMessageProperty("exportCorpus.chooseLocation.heading"),
                dialogContent,
                ButtonType.OK, ButtonType.CANCEL
        );
        if (buttonTypeClicked.isPresent() && buttonTypeClicked.get() == ButtonType.OK) {
            File newProposedPath = pathChooser.getFile();
            if (isValidExportPath(newProposedPath)) {
                CommandInvoker.invokeInNewThread(new ExportCorpusCommand(corpusToExport, newProposedPath));
            } else {
                //report the invalid location and ask again
                ObservableValue<String> errorMessage = I18n.getMessageProperty(
                        newProposedPath == null ? "exportCorpus.invalidLocation.noneSelected" : "exportCorpus.invalidLocation.doesNotExist"
                );
                Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("exportCorpus.invalidLocation.heading"), errorMessage);
                askToExportCorpus(corpusToExport, newProposedPath);
            }
        }
    }

    /**
     * Reachable only from the edit button, which exists only when toolWrapperView is present, so
     * get() has a value. A failed FXML load is rethrown as UncheckedIOException.
     */
    private void openEditCorpusOverlay(Corpus corpusToEdit) {
        try {
            ControlledFxml<EditCorpusOverlayView, Parent> overlay = new ControlledFxml<>(EditCorpusOverlayView.class, "EditCorpusOverlay.fxml");
            overlay.getController().setUp(toolWrapperView.get(), corpusToEdit);
            toolWrapperView.get().setOverlay(overlay.getController(), overlay.getRoot());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isValidExportPath(File path) {
        // isDirectory is false for a path that does not exist, so a missing folder counts as
        // invalid.
        return path != null && path.isDirectory();
    }

    /**
     * Deletion is refused if any tool wrapper other than this one uses the corpus. This one is
     * removed from the list first because it is itself a user. The command runs only after an
     * explicit YES.
     */
    private void askToDeleteCorpus(Corpus corpusToDelete) {
        assert toolWrapperView.isPresent();
        List<ToolWrapperView> otherToolWrappersUsingCorpus = toolWrapperView.get().getMainView().getToolWrappersUsingCorpus(corpusToDelete);
        otherToolWrappersUsingCorpus.remove(toolWrapperView.get());
        if (!otherToolWrappersUsingCorpus.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("corpus.cannotDelete"));
        } else {
            Optional<ButtonType> result = Alerter.showAndWait(
                    Alert.AlertType.CONFIRMATION,
                    I18n.getMessageProperty("corpus.delete.heading"),
                    I18n.getMessageProperty("corpus.delete.body", corpusToDelete.getDisplayName()),
                    ButtonType.YES,
                    ButtonType.NO
            );
            if (result.isPresent() && result.get() == ButtonType.YES) {
                CommandInvoker.invoke(new DeleteCorpusCommand(this, corpusToDelete));
            }
        }
    }
}
