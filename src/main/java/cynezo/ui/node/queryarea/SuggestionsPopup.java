/*
 * Shows a scrollable list of query suggestions over a rich text area and reports the one the user
 * picks. showSuggestions builds one button per suggestion, shows the popup at the given point and
 * focuses the list, and choosing a button runs the caller's callback and then hides the popup.
 * Edits, caret moves, actions and mouse presses in the text area hide it again. A wrapped event
 * dispatcher and a flag shared with the hidden handler decide which key events the popup claims.
 */
package cynezo.ui.node.queryarea;

import com.sun.javafx.event.BasicEventDispatcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import cynezo.ir.search.indexsearch.query.agl.QuerySuggestion;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.richtextfx.ScrollableRichTextArea;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.SkippingEventDispatcher;
import cynezo.util.collection.CollectionUtil;

import org.fxmisc.richtext.GenericStyledArea;

public class SuggestionsPopup extends Popup {
    private final GenericStyledArea<?, ?, ?> textArea;

    /**
     * Holds one button per suggestion; the key filter below takes its first or final child, which
     * works because the popup is only shown after this box was filled from a non-empty list.
     */
    private final VBox suggestionsVBox = new VBox();

    public SuggestionsPopup(ScrollableRichTextArea<?, ?, ?> textArea) {
        this(textArea.getTextArea());
    }

    public SuggestionsPopup(GenericStyledArea<?, ?, ?> textArea) {
        this.textArea = textArea;
        initializeSuggestionsPopup();

        // Hide on text edits, caret moves, actions and mouse presses in the textArea.
        textArea.multiPlainChanges().subscribe(changes -> hide());

        textArea.caretPositionProperty().addListener(observable -> hide());

        textArea.addEventHandler(ActionEvent.ACTION, actionEvent -> hide());

        textArea.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent -> hide());
    }

    public void showSuggestions(List<QuerySuggestion> suggestions, Point2D popupLocation, Consumer<QuerySuggestion> suggestionPickedCallback) {
        // An empty list leaves the popup as it was: old items stay, and it is neither shown nor
        // hidden here.
        if(!suggestions.isEmpty()) {
            suggestionsVBox.getChildren().clear();
            for(QuerySuggestion suggestion : suggestions) {
                Label suggestionTextLabel = new Label(suggestion.suggestedText());
                HBox.setHgrow(suggestionTextLabel, Priority.ALWAYS);
                HBox graphic = new HBox(suggestionTextLabel);
                graphic.getStyleClass().add("query-suggestion");
                // The text label grows to fill the row, so an optional description label is pushed
                // to the right edge.
                suggestion.description().ifPresent(description ->
                    graphic.getChildren().add(LabelUtil.createLabel(description, "suggestion-description")));
                Button vBoxItem = ButtonUtil.createButton(graphic);
                // The callback runs before hide, and the action is consumed so it is not passed on
                // to other handlers.
                vBoxItem.setOnAction(actionEvent -> {
                    suggestionPickedCallback.accept(suggestion);
                    hide();
                    actionEvent.consume();
                });
                suggestionsVBox.getChildren().add(vBoxItem);
            }
            show(textArea, popupLocation.getX(), popupLocation.getY());
            // Focus goes to the list itself, so the first DOWN or UP reaches the filter below,
            // which moves focus onto an item.
            suggestionsVBox.requestFocus();
        }
    }

    private void initializeSuggestionsPopup() {
        setAutoHide(true);
        // This is the content of the Popup.
        VBox popupContent = new VBox();
        popupContent.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        popupContent.getStyleClass().add("choice-popup");
        suggestionsVBox.getStyleClass().add("options");
        suggestionsVBox.setFillWidth(true);
        ScrollPane scrollPane = new ScrollPane(suggestionsVBox);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setFitToWidth(true);
        popupContent.getChildren().add(scrollPane);
        getContent().add(popupContent);

        // Once DOWN, UP or ESCAPE has been pressed, the popup keeps its navigation keys until it is hidden.
        AtomicBoolean popupHasPriority = new AtomicBoolean(false);
        // Clearing the flag on every hide, whatever caused it, means the next showing starts with
        // typed keys not claimed by the popup.
        setOnHidden(event -> popupHasPriority.set(false));
        // Non-key events answer false. Before priority, only DOWN, UP or ESCAPE answer false and
        // set the flag; after that, ENTER also answers false and other keys true. Example: a
        // letter gives true, DOWN gives false and sets the flag, then ENTER gives false and a
        // letter true.
        setEventDispatcher(new SkippingEventDispatcher((BasicEventDispatcher) getEventDispatcher(), event -> {
            if(event instanceof KeyEvent keyEvent) {
                if(popupHasPriority.get()) {
                    return !couldBeForPopup(keyEvent);
                } else if(isDefinitelyForPopup(keyEvent)) {
                    popupHasPriority.set(true);
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }));

        // Arrow keys on the list itself move focus into it: DOWN to the first item, UP to the last.
        suggestionsVBox.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if(keyEvent.getTarget() != suggestionsVBox) {
                return;
            }
            if(keyEvent.getCode() == KeyCode.DOWN) {
                suggestionsVBox.getChildren().get(0).requestFocus();
            } else if (keyEvent.getCode() == KeyCode.UP) {
                CollectionUtil.getFinal(suggestionsVBox.getChildren()).requestFocus();
            }
        });
    }

    private boolean couldBeForPopup(KeyEvent keyEvent) {
        return List.of(KeyCode.DOWN, KeyCode.ESCAPE, KeyCode.UP, KeyCode.ENTER).contains(keyEvent.getCode());
    }

    private boolean isDefinitelyForPopup(KeyEvent keyEvent) {
        return List.of(KeyCode.DOWN, KeyCode.UP, KeyCode.ESCAPE).contains(keyEvent.getCode());
    }
}
