/*
 * Single-line query field where the whole text is one query, corrected with
 * QueryParser.correctQueryString before parsing, highlighting and suggestions. Two read-only
 * properties derived from the text report emptiness and validity. Validity needs a non-empty
 * corrected query that parses. Restyling waits until 100 ms pass with no change, then recolours
 * the whole field. Suggestions use the same key-press-plus-text-change trigger as the multi-line
 * area and appear in a popup under the field, filtered by the bound corpora.
 */
package cynezo.ui.node.queryarea;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import cynezo.corpus.Corpus;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ir.search.indexsearch.query.agl.QuerySuggestion;
import cynezo.ui.node.richtextfx.PasteFixedStyleClassedTextField;
import cynezo.ui.util.PlatformUtil;
import cynezo.util.BindingUtil;
import cynezo.util.DebouncedObjectProperty;
import cynezo.util.ObservableUtil;

public class QueryField extends PasteFixedStyleClassedTextField {
    private final SuggestionsPopup suggestionsPopup;
    private final QueryParser queryParser = new QueryParser();
    private final ReadOnlyBooleanWrapper isEmptyProperty = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper isValidProperty = new ReadOnlyBooleanWrapper();
    private final ObservableSet<Corpus> selectedCorpora = FXCollections.observableSet();
    private Optional<ObservableSet<Corpus>> sourceSelectedCorporaSet = Optional.empty();

    public QueryField() {
        this("");
    }

    public QueryField(String text) {
        super(text);
        getStyleClass().add("query-field");
        // Emptiness is judged on the raw text, while validity below uses the corrected text.
        isEmptyProperty.bind(Bindings.createBooleanBinding(() -> getText().isEmpty(), textProperty()));
        // Recomputed on each text change: false for an empty corrected query or when parse throws
        // anything, true otherwise.
        isValidProperty.bind(Bindings.createBooleanBinding(() -> {
                    String correctedQuery = getCorrectedText();
                    if (correctedQuery.isEmpty()) {
                        return false;
                    }
                    try {
                        queryParser.parse(correctedQuery);
                        return true;
                    } catch (Throwable e) {
                        return false;
                    }
                },
                textProperty()
        ));

        suggestionsPopup = new SuggestionsPopup(this);

        // The selected corpora are used to filter suggestions
        BindingUtil.addEagerListener(selectedCorpora, suggestionsPopup::hide);

        // · Update the syntax styling when the text is typed.
        // · Only process succeeding changes at once
        multiPlainChanges()
                .successionEnds(Duration.ofMillis(100))
                .subscribe(changes -> setStyleSpans(
                        0,
                        QuerySyntaxHighlighter.getStyling(getCorrectedText(), queryParser)
                ));

        setSuggestionTriggers();
    }

    /**
     * The earlier source is unbound before the new set's contents are copied in and tracked, so
     * only the latest set filters suggestions.
     */
    public void bindSelectedCorpora(ObservableSet<Corpus> selectedCorporaSet) {
        sourceSelectedCorporaSet.ifPresent(oldSelectedCorporaSet ->
                Bindings.unbindContent(selectedCorpora, oldSelectedCorporaSet)
        );

        sourceSelectedCorporaSet = Optional.of(selectedCorporaSet);

        Bindings.bindContent(selectedCorpora, selectedCorporaSet);
    }

    public String getCorrectedText() {
        return QueryParser.correctQueryString(getText());
    }

    public ReadOnlyBooleanProperty getIsEmptyProperty() {
        return isEmptyProperty.getReadOnlyProperty();
    }

    public boolean isEmpty() {
        return isEmptyProperty.get();
    }

    public ReadOnlyBooleanProperty getIsValidProperty() {
        return isValidProperty.getReadOnlyProperty();
    }

    public boolean isValid() {
        return isValidProperty.get();
    }

    @Override
    public void paste() {
        // Clipboard strings are reformatted by QueryPasteFormatter before replacing the selection;
        // otherwise the default paste runs.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            String str = clipboard.getString();
            if (str != null) {
                str = QueryPasteFormatter.formatClipboardString(str);
                replaceSelection(str);
                return;
            }
        }

        super.paste();
    }

    private void setSuggestionTriggers() {
        DebouncedObjectProperty<Boolean> needToShowSuggestions = new DebouncedObjectProperty<>(
                false,
                500,
                DebouncedObjectProperty.DebounceType.DELAYED
        );
        // keyPressed stays true only 50 ms after a qualifying key press unless changed sooner, so
        // a text change counts as typed only inside that window.
        BooleanProperty keyPressed = new SimpleBooleanProperty(false);
        BooleanProperty textChanged = new SimpleBooleanProperty(false);

        // Clears both flags and the debounced request at once instead of waiting on the debounce.
        Runnable cancelShowingSuggestions = () -> {
            needToShowSuggestions.immediatelySet(false);
            keyPressed.set(false);
            textChanged.set(false);
        };

        addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            KeyCode keyCode = keyEvent.getCode();
            if (keyCode != KeyCode.ESCAPE && !keyCode.isNavigationKey()) {
                keyPressed.set(true);
                ObservableUtil.setAfterDelayUnlessChanged(keyPressed, false, 50);
            } else {
                // Escape and navigation keys cancel any pending suggestions
                cancelShowingSuggestions.run();
            }
        });

        // Keep track of whether we have had key press and/or text change events,
        // in order to only trigger the suggestions when there have been both a key press and a text change.
        // · key presses that do not cause a text change do not trigger suggestions
        // · text changes that do not result from key presses do not trigger suggestions (e.g. changes from pasting)
        multiPlainChanges().subscribe(changes -> {
            textChanged.set(true);
        });

        // Requests suggestions only if a key was pressed just before this change; the guard skips
        // the listener's own reset, and both flags clear afterwards.
        BindingUtil.addEagerListener(textChanged, () -> {
            if (textChanged.get()) {
                if (keyPressed.get()) {
                    needToShowSuggestions.set(true);
                }
                keyPressed.set(false);
                textChanged.set(false);
            }
        });

        // Cancel suggestions when moving out of the field
        focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                cancelShowingSuggestions.run();
            }
        });

        // Cancel suggestions on an action event
        addEventFilter(ActionEvent.ACTION, actionEvent -> cancelShowingSuggestions.run());

        // Clearing the request first lets the next true register as a change and fire this
        // listener again.
        needToShowSuggestions.addListener((observable, neededToShow, needToShow) -> {
            if (needToShow) {
                cancelShowingSuggestions.run();
                showSuggestions(needToShowSuggestions);
            }
        });
    }

    private void showSuggestions(DebouncedObjectProperty<Boolean> needToShowSuggestions) {
        PlatformUtil.runNowOrLater(() -> getCaretBounds().ifPresent(caretBounds -> {
            // The whole corrected text is the query, and the caret offset into the field is passed
            // directly.
            String correctedText = getCorrectedText();
            int caretPosition = getCaretPosition();

            List<QuerySuggestion> suggestions = queryParser.getSuggestions(
                    correctedText,
                    caretPosition,
                    selectedCorpora
            );

            // Place the popup just below the bottom edge of the field
            double screenY = localToScreen(0, getHeight()).getY();
            // X follows the caret, 12 left of its min X; Y is the field's bottom edge in screen
            // coordinates, raised by 4.
            suggestionsPopup.showSuggestions(
                    suggestions,
                    new Point2D(caretBounds.getMinX() - 12, screenY - 4),
                    pickedSuggestion -> {
                        // Inserts at the caret offset captured when the popup opened, then
                        // requests suggestions again.
                        insertText(caretPosition, pickedSuggestion.insert());
                        needToShowSuggestions.set(true);
                    }
            );
        }));
    }
}
