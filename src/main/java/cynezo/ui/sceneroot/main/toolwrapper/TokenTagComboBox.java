/*
 * Combo box for choosing a token tag from the current corpus, with the lowercase word tag included
 * in the list. Supraunit entries use the superclass cell graphic with edit and delete buttons, and
 * all other tags get a plain label. With a ToolWrapperView, a "define new" action entry opens a
 * supraunit overlay in that wrapper through a command. When the corpus changes, the selection is
 * reset to the lowercase word tag and the list is rebuilt, and one listener is moved from the old
 * tag list to the new one.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import static cynezo.command.CommandInvoker.invoke;
import static cynezo.corpus.TokenTag.LOWERCASE_WORD_TOKEN_TAG;
import static cynezo.corpus.TokenTag.WORD_TOKEN_TAG;
import static cynezo.ui.util.i18n.I18n.getMessageProperty;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;

import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.ui.node.ActionComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay.SupraunitOverlayView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.InternationalString;

/**
 * Token tag selection widget
 */
public class TokenTagComboBox extends ActionComboBox<TokenTag> {
    /**
     * Sentinel action item, matched by identity in doAction.
     */
    private static final TokenTag DEFINE_NEW_SUPRAUNIT
            = new TokenTag(new InternationalString("tokenTagComboBox.newUnit"));

    /**
     * Kept in a field so the same instance can later be removed from the old corpus's tag list.
     */
    private final ListChangeListener<TokenTag> tokenTagsListener = change -> updateActualItems();

    private Optional<ToolWrapperView> toolWrapperView;
    private ObservableValue<Corpus> corpusProperty;

    public TokenTagComboBox() {
        getStyleClass().add("token-tag-combo-box");
    }

    public void setUp(ObservableValue<Corpus> corpusProperty) {
        setUp(Optional.empty(), corpusProperty);
    }

    public void setUp(ToolWrapperView toolWrapperView, ObservableValue<Corpus> corpusProperty) {
        setUp(Optional.ofNullable(toolWrapperView), corpusProperty);
    }

    /**
     * The fields are set first because onCorpusChange, called at the end, reads corpusProperty.
     */
    public void setUp(Optional<ToolWrapperView> toolWrapperView, ObservableValue<Corpus> corpusProperty) {
        this.toolWrapperView = toolWrapperView;
        this.corpusProperty = corpusProperty;

        if (toolWrapperView.isPresent()) {
            super.setUp(false, FXCollections.observableArrayList(), DEFINE_NEW_SUPRAUNIT);
        }
        else {
            super.setUp(false, FXCollections.observableArrayList());
        }

        corpusProperty.addListener(this::onCorpusChange);
        // Changing the selected tag closes any open overlay in the wrapper.
        toolWrapperView.ifPresent(twv -> actualValueProperty.addListener(change -> twv.closeOverlayIfOpen()));

        // Initial corpus handled by hand, with a null old corpus so nothing is detached.
        if (corpusProperty.getValue() != null)
            onCorpusChange(corpusProperty, null, corpusProperty.getValue());
    }

    public ToolWrapperView getToolWrapperView() {
        // Without assertions enabled, get() on an empty Optional throws NoSuchElementException.
        assert toolWrapperView.isPresent();

        return toolWrapperView.get();
    }

    /// OVERRIDE SUPERCLASS METHODS ///

    @Override
    protected Node getCellGraphic(TokenTag tokenTag) {
        // Only Supraunit instances get the superclass graphic; every other tag, including the
        // built-in word tags, gets a plain label.
        if (tokenTag instanceof Supraunit) {
            return super.getCellGraphic(tokenTag);
        }
        else {
            return getCellLabel(tokenTag);
        }
    }

    @Override
    protected ObservableValue<String> getDisplayString(TokenTag tokenTag) {
        // The case-sensitive word tag, matched by equals, shows a fixed localized message instead
        // of its own name.
        return tokenTag.equals(WORD_TOKEN_TAG)
                ? getMessageProperty("wordTokenTag.caseSensitive")
                : tokenTag.getInternationalNameProperty();
    }

    @Override
    protected List<Node> createHoverButtons(TokenTag item) {
        // Without a wrapper there is nowhere to open the editor overlay, so only delete is
        // offered.
        return toolWrapperView.isPresent()
                ? List.of(createEditButton(item), createDeleteButton(item))
                : List.of(createDeleteButton(item));
    }

    @Override
    protected Node createEditButton(TokenTag tokenTag) {
        // Throws ClassCastException for any tag that is not a Supraunit.
        Supraunit supraunit = ((Supraunit) tokenTag);

        Button editButton = (Button) super.createEditButton(supraunit);
        editButton.setOnAction(actionEvent ->
                invoke(new OpenSupraunitEditorCommand(this, corpusProperty.getValue(), supraunit)));

        return editButton;
    }

    @Override
    protected Node createDeleteButton(TokenTag tokenTag) {
        Supraunit supraunit = ((Supraunit) tokenTag);

        // The corpus is looked up when the button is clicked, so the delete goes to the corpus
        // current at that moment.
        Button deleteButton = (Button) super.createDeleteButton(tokenTag);
        deleteButton.setOnAction(actionEvent ->
                invoke(new DeleteSupraunitCommand(corpusProperty.getValue(), supraunit)));

        return deleteButton;
    }

    @Override
    protected void doAction(TokenTag actionItem) {
        // DEFINE_NEW_SUPRAUNIT is the only action item registered, and only when a wrapper is
        // present.
        assert actionItem == DEFINE_NEW_SUPRAUNIT;

        invoke(new OpenSupraunitCreatorCommand(this, corpusProperty.getValue()));
    }

    /// SPI METHODS ///

    void openCreateSupraunitOverlay() throws IOException {
        assert toolWrapperView.isPresent();

        // A fresh overlay is built on each call, and an IOException propagates to the caller.
        ControlledFxml<SupraunitOverlayView, Parent> overlay = new ControlledFxml<>(SupraunitOverlayView.class, "SupraunitOverlay.fxml");
        SupraunitOverlayView overlayView = overlay.getController();
        overlayView.setUpForCreating(this, corpusProperty.getValue());

        toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
    }

    void openEditSupraunitOverlay(Supraunit supraunit) throws IOException {
        assert toolWrapperView.isPresent();

        ControlledFxml<SupraunitOverlayView, Parent> overlay = new ControlledFxml<>(SupraunitOverlayView.class, "SupraunitOverlay.fxml");
        SupraunitOverlayView overlayView = overlay.getController();
        // Same as creating, but the overlay is given the supraunit to edit.
        overlayView.setUpForEditing(this, corpusProperty.getValue(), supraunit);

        toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
    }

    /// PRIVATE METHODS ///

    private void onCorpusChange(ObservableValue<? extends Corpus> observable, Corpus oldCorpus, Corpus newCorpus) {
        if (oldCorpus != null) {
            // Detaching here stops edits to the previous corpus's tags from rebuilding this list.
            oldCorpus.getTokenTagsIncludingLowercaseWord().removeListener(tokenTagsListener);
        }

        // Reset the selection to the lowercase word tag for the new corpus
        setActualValue(LOWERCASE_WORD_TOKEN_TAG);
        // The list is rebuilt from corpusProperty's current value, which equals newCorpus when
        // this runs as the change listener.
        updateActualItems();
        newCorpus.getTokenTagsIncludingLowercaseWord().addListener(tokenTagsListener);
    }

    private void updateActualItems() {
        // setAll swaps in the full list, so any change to the corpus's tags leads to one complete
        // refresh.
        actualItems.setAll(corpusProperty.getValue().getTokenTagsIncludingLowercaseWord());
    }
}
