/*
 * Combo box for choosing one subcorpus of the corpus held in an observable corpus value, with the
 * corpus's default subcorpus included in the list. The item list is rebuilt whenever the corpus is
 * replaced or its subcorpus list changes, and one listener is moved from the old corpus's list to
 * the new one. Given a ToolWrapperView, it adds a "create new" action entry and edit buttons, and
 * the package-private overlay methods show a subcorpus overlay in that wrapper. Creating, editing
 * and deleting all go through commands passed to CommandInvoker. It also offers a size label and a
 * tooltip that follow the selection.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import static cynezo.command.CommandInvoker.invoke;
import static cynezo.util.StatisticsFormatter.formatInteger;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.ActionComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.SubcorpusOverlayView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.StatisticsFormatter;

/**
 * Subcorpus selection widget
 */
public class SubcorpusComboBox extends ActionComboBox<Subcorpus> {
    /**
     * Shared sentinel item passed to the superclass as the action item; doAction checks it by
     * identity (==), so only this exact instance is the "create new" entry.
     */
    public static final Subcorpus CREATE_NEW_SUBCORPUS = new Subcorpus(I18n.getMessage("subcorpusComboBox.newSubcorpus"), null);

    /**
     * Kept in a field so the same listener instance can be removed from the old corpus's subcorpus
     * list; a new lambda at removal time would not match.
     */
    private final ListChangeListener<Subcorpus> subcorporaListener = change -> updateActualItems();

    /**
     * Empty means the box has no overlay host, so there is no "create new" entry and no edit
     * buttons; set only in setUp.
     */
    private Optional<ToolWrapperView> toolWrapperView;
    private ObservableValue<Corpus> corpusProperty;

    public SubcorpusComboBox() {
        getStyleClass().add("subcorpus-combo-box");
    }

    public void setUp(ObservableValue<Corpus> corpusProperty) {
        setUp(Optional.empty(), corpusProperty);
    }

    /**
     * A null wrapper becomes Optional.empty() through ofNullable, giving the same mode as the
     * one-argument overload.
     */
    public void setUp(ToolWrapperView toolWrapperView, ObservableValue<Corpus> corpusProperty) {
        setUp(Optional.ofNullable(toolWrapperView), corpusProperty);
    }

    /**
     * The fields are assigned before anything else, because onCorpusChange and updateActualItems
     * read corpusProperty during this call.
     */
    public void setUp(Optional<ToolWrapperView> toolWrapperView, ObservableValue<Corpus> corpusProperty) {
        this.toolWrapperView = toolWrapperView;
        this.corpusProperty = corpusProperty;

        // The "create new" entry is only offered when there is a tool wrapper to show the overlay in
        if (toolWrapperView.isPresent()) {
            super.setUp(false, FXCollections.observableArrayList(), CREATE_NEW_SUBCORPUS);
        }
        else {
            super.setUp(false, FXCollections.observableArrayList());
        }

        // The method reference supplies both old and new corpus, so onCorpusChange can detach from
        // the previous subcorpus list.
        corpusProperty.addListener(this::onCorpusChange);
        // Any change of the selected value closes an overlay that may be open in the wrapper.
        toolWrapperView.ifPresent(twv -> actualValueProperty.addListener(change -> twv.closeOverlayIfOpen()));

        // The change listener only fires on later changes, so the current corpus is processed once
        // by hand; a null old corpus skips the detach step.
        if (corpusProperty.getValue() != null)
            onCorpusChange(corpusProperty, null, corpusProperty.getValue());
    }

    public ToolWrapperView getToolWrapperView() {
        // With assertions disabled, an empty Optional makes get() throw NoSuchElementException
        // instead.
        assert toolWrapperView.isPresent();

        return toolWrapperView.get();
    }

    /**
     * Each call builds a new wrapper whose binding depends only on actualValueProperty; the corpus
     * is read inside, but replacing it alone does not trigger a recompute.
     */
    public ReadOnlyStringProperty getAbbreviatedSubcorpusSizeProperty() {
        ReadOnlyStringWrapper abbreviatedSizeProperty = new ReadOnlyStringWrapper();
        abbreviatedSizeProperty.bind(Bindings.createObjectBinding(() -> {
            Subcorpus subcorpus = getActualValue();
            // A negative token count means the subcorpus has no size of its own, and the whole
            // corpus is shown instead; for example, a count of -1 or no selection shows the corpus
            // total, while a count of 0 shows 0.
            return subcorpus != null && subcorpus.getTokenCount() >= 0
                    ? StatisticsFormatter.abbreviateTokenCount(subcorpus.getTokenCount())
                    : StatisticsFormatter.abbreviateTokenCount(corpusProperty.getValue().getNumberOfTokens());
        }, actualValueProperty));

        return abbreviatedSizeProperty.getReadOnlyProperty();
    }

    public Tooltip getSubcorpusSizeTooltip() {
        Tooltip tooltip = new Tooltip();
        // The language pack property is a dependency, so the text is rebuilt in the new language
        // when the user switches languages.
        tooltip.textProperty().bind(Bindings.createStringBinding(() -> {
            Corpus corpus = corpusProperty.getValue();
            Subcorpus subcorpus = getActualValue();

            int fileCount, tokenCount, wordCount;
            // Same fallback as the size label: with no selection or a negative token count, all
            // three numbers come from the whole corpus.
            if (subcorpus == null || subcorpus.getTokenCount() < 0) {
                fileCount = corpus.getNumberOfFiles();
                tokenCount = corpus.getNumberOfTokens();
                wordCount = corpus.getNumberOfWords();
            } else {
                fileCount = subcorpus.getFileCount();
                tokenCount = subcorpus.getTokenCount();
                wordCount = subcorpus.getWordCount();
            }

            String tooltipText = I18n.getMessage("subcorpusSize.tooltipPart1", formatInteger(tokenCount), formatInteger(fileCount));
            // The word count line is added only when the corpus is not space tokenized; otherwise
            // the tooltip holds just the token and file counts.
            if (!corpus.isSpaceTokenized()) {
                tooltipText += "\n" + I18n.getMessage("subcorpusSize.tooltipPart2", formatInteger(wordCount));
            }

            return tooltipText;
        }, actualValueProperty, PreferencesManager.getLanguagePackProperty()));

        return tooltip;
    }

    /// OVERRIDING SUPERCLASS METHODS ///

    @Override
    protected Node getCellGraphic(Subcorpus subcorpus) {
        // The default subcorpus gets a plain label without hover buttons
        if (subcorpus == corpusProperty.getValue().getDefaultSubcorpus()) {
            return getCellLabel(subcorpus);
        }

        return super.getCellGraphic(subcorpus);
    }

    @Override
    protected QuasiMutableString getDisplayString(Subcorpus item) {
        return item.getInternationalNameProperty();
    }

    @Override
    protected List<Node> createHoverButtons(Subcorpus subcorpus) {
        // Without a tool wrapper only delete is offered, since both overlay methods require the
        // wrapper to be present.
        return toolWrapperView.isPresent()
                ? List.of(createEditButton(subcorpus), createDeleteButton(subcorpus))
                : List.of(createDeleteButton(subcorpus));
    }

    @Override
    protected Node createEditButton(Subcorpus subcorpus) {
        // The cast relies on the superclass building a Button, and its action is replaced. The
        // corpus is read when the button is clicked, not when the button is created.
        Button editButton = (Button) super.createEditButton(subcorpus);
        editButton.setOnAction(actionEvent -> invoke(new OpenSubcorpusEditorCommand(this, corpusProperty.getValue(), subcorpus)));

        return editButton;
    }

    @Override
    protected Node createDeleteButton(Subcorpus subcorpus) {
        Button deleteButton = (Button) super.createDeleteButton(subcorpus);
        deleteButton.setOnAction(actionEvent -> invoke(new DeleteSubcorpusCommand(corpusProperty.getValue(), subcorpus)));

        return deleteButton;
    }

    @Override
    protected void doAction(Subcorpus actionItem) {
        // CREATE_NEW_SUBCORPUS is the only action item handed to super.setUp, and only when a
        // wrapper exists, so this is reached only in that mode.
        assert actionItem == CREATE_NEW_SUBCORPUS;

        invoke(new OpenSubcorpusCreatorCommand(this, corpusProperty.getValue()));
    }

    /// SPI METHODS ///

    void openCreateSubcorpusOverlay() throws IOException {
        assert toolWrapperView.isPresent();

        // A new overlay and controller are built on every call; an IOException propagates to the
        // caller.
        ControlledFxml<SubcorpusOverlayView, Parent> subcorpusOverlay = new ControlledFxml<>(SubcorpusOverlayView.class, "SubcorpusOverlay.fxml");
        SubcorpusOverlayView overlayView = subcorpusOverlay.getController();
        overlayView.setUpForCreating(this, corpusProperty.getValue());

        // The wrapper receives both the controller and its root node.
        toolWrapperView.get().setOverlay(overlayView, subcorpusOverlay.getRoot());
    }

    void openEditSubcorpusOverlay(Subcorpus subcorpus) throws IOException {
        assert toolWrapperView.isPresent();

        ControlledFxml<SubcorpusOverlayView, Parent> subcorpusOverlay = new ControlledFxml<>(SubcorpusOverlayView.class, "SubcorpusOverlay.fxml");
        SubcorpusOverlayView overlayView = subcorpusOverlay.getController();
        overlayView.setUpForEditing(this, corpusProperty.getValue(), subcorpus);

        toolWrapperView.get().setOverlay(overlayView, subcorpusOverlay.getRoot());
    }

    /// PRIVATE METHODS ///

    private void onCorpusChange(ObservableValue<? extends Corpus> observable, Corpus oldCorpus, Corpus newCorpus) {
        // oldCorpus is null on the first call from setUp.
        if (oldCorpus != null)
            oldCorpus.getSubcorpora().removeListener(subcorporaListener);
        updateActualItems();
        newCorpus.getSubcorpora().addListener(subcorporaListener);
    }

    private void updateActualItems() {
        // setAll replaces the whole list, so any addition, removal or reordering in the corpus
        // leads to one full refresh.
        actualItems.setAll(corpusProperty.getValue().getSubcorporaIncludingDefault());
    }
}
