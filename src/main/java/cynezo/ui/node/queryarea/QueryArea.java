/*
 * Multi-line query editor where each paragraph is parsed as its own query after
 * QueryParser.correctQueryString. Each single text change updates the set of invalid paragraph
 * indices and their "invalid" paragraph style, and the area's validator reads that set. In a
 * separate stream, changes that arrive within 100 ms of each other are merged, and only the
 * paragraphs they touch get fresh syntax spans. Suggestions are requested only when a key press
 * and a text change coincide. The request is then debounced, and the popup shows suggestions for
 * the caret's line, filtered by the bound corpora.
 */
package cynezo.ui.node.queryarea;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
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
import cynezo.ui.node.richtextfx.ValidatedTextArea;
import cynezo.ui.util.PlatformUtil;
import cynezo.util.BindingUtil;
import cynezo.util.DebouncedObjectProperty;
import cynezo.util.ObservableUtil;
import cynezo.util.collection.CollectionUtil;

import org.fxmisc.richtext.model.PlainTextChange;
import org.fxmisc.richtext.model.TwoDimensional;

public class QueryArea extends ValidatedTextArea {
    private final SuggestionsPopup suggestionsPopup;
    private final QueryParser queryParser = new QueryParser();
    private final ObservableSet<Corpus> selectedCorpora = FXCollections.observableSet();
    /**
     * Zero-based paragraph indices whose corrected text failed to parse; moveInvalidLineNumbers
     * keeps them aligned as lines are inserted or removed, and checkValidity reads them.
     */
    private final ObservableSet<Integer> invalidLines = FXCollections.observableSet();
    private boolean isEmptyValid;
    /**
     * Current binding source, remembered so the next bindSelectedCorpora call can unbind it first.
     */
    private Optional<ObservableSet<Corpus>> sourceSelectedCorporaSet = Optional.empty();

    public QueryArea() {
        this(false);
    }

    // Construct QueryArea with isEmptyValid set as if it were #setEmptyIsValid(boolean)
    public QueryArea(@NamedArg("isEmptyValid") boolean isEmptyValid) {
        getStyleClass().add("query-area");
        setEmptyIsValid(isEmptyValid);

        suggestionsPopup = new SuggestionsPopup(this);

        // The selected corpora are used to filter suggestions
        BindingUtil.addEagerListener(selectedCorpora, suggestionsPopup::hide);

        // Whenever the text is changed, determine the valid and invalid lines.
        multiPlainChanges()
                .subscribe(this::updateLineValidities);

        // · When changed, re-style the respective lines.
        // · Only process succeeding changes at once
        multiPlainChanges()
                .reduceSuccessions(
                        (changesSoFar, newChanges) -> CollectionUtil.withAll(changesSoFar, newChanges),
                        Duration.ofMillis(100)
                )
                .subscribe(changes -> {
                    // Character offsets touched by the merged changes. Each change first shifts
                    // offsets recorded by earlier changes at or after its position by its net
                    // length, then adds its own range from position to insertion end inclusive;
                    // e.g. inserting 3 chars at 5 records 5..8, and a later 2-char insertion at 2
                    // moves those to 7..10.
                    Set<Integer> positionsChanged = CollectionUtil.setOf();
                    for (PlainTextChange change : changes) {
                        shiftNumbersAtOrAboveThreshold(positionsChanged, change.getPosition(), change.getNetLength());
                        IntStream.rangeClosed(change.getPosition(), change.getInsertionEnd())
                                .forEach(positionsChanged::add);
                    }

                    // Offsets collapse into paragraph indices, so a paragraph touched several
                    // times is restyled once, from column 0, with spans built from its corrected
                    // text.
                    Set<Integer> linesChanged = CollectionUtil.map(positionsChanged, this::positionToLineNumber);
                    for (int i : linesChanged) {
                        setStyleSpans(
                                i,
                                0,
                                QuerySyntaxHighlighter.getStyling(QueryParser.correctQueryString(getText(i)), queryParser)
                        );
                    }
                });

        setSuggestionTriggers();
    }

    /**
     * bindContent copies the given set's contents into selectedCorpora and tracks later changes;
     * the previous source is unbound first so only the latest set drives suggestions.
     */
    public void bindSelectedCorpora(ObservableSet<Corpus> selectedCorporaSet) {
        sourceSelectedCorporaSet.ifPresent(oldSelectedCorporaSet ->
                Bindings.unbindContent(selectedCorpora, oldSelectedCorporaSet)
        );

        sourceSelectedCorporaSet = Optional.of(selectedCorporaSet);

        Bindings.bindContent(selectedCorpora, selectedCorporaSet);
    }

    /**
     * One corrected string per line, split with String.lines, so a trailing line terminator adds
     * no empty entry.
     */
    public List<String> getCorrectedLines() {
        return getCorrectedLines(getText());
    }

    public boolean isEmptyValid() {
        return isEmptyValid;
    }

    /**
     * The validator ignores the string it receives; its answer comes from isEmpty and
     * invalidLines.
     */
    public void setEmptyIsValid(boolean emptyIsValid) {
        this.isEmptyValid = emptyIsValid;
        setValidator(str -> checkValidity(emptyIsValid));
    }

    @Override
    public void paste() {
        // Clipboard text is reformatted by QueryPasteFormatter before replacing the selection;
        // with no string the default paste runs.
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

    private void updateLineValidities(List<PlainTextChange> textChanges) {
        assert textChanges.size() == 1;

        for (PlainTextChange change : textChanges) {
            int startLine = positionToLineNumber(change.getPosition());
            int lineCountChange = (int) (
                    change.getInserted().chars().filter(ch -> ch == '\n').count()
                            - change.getRemoved().chars().filter(ch -> ch == '\n').count()
            );
            moveInvalidLineNumbers(startLine, lineCountChange);

            int endLine = 1 + positionToLineNumber(change.getInsertionEnd());
            updateValidities(startLine, endLine);
        }
    }

    // Shifts all line numbers >= changeLineNumber by lineCountChange
    // (changes invalidLines, and reflects the changes in the paragraph styles)
    private void moveInvalidLineNumbers(int changeLineNumber, int lineCountChange) {
        // The paragraph at each old index (new minus shift) is cleared before each new index is
        // marked, so an index that is both old and new ends up marked.
        Set<Integer> movedInvalidLineNumbers = shiftNumbersAtOrAboveThreshold(invalidLines, changeLineNumber, lineCountChange);

        movedInvalidLineNumbers.forEach(lineNumber -> {
            int oldLineNumber = lineNumber - lineCountChange;
            // Avoid crashing if the area is cleared thus removing paragraphs
            if (oldLineNumber < getParagraphs().size()) {
                setParagraphStyle(oldLineNumber, CollectionUtil.listOf());
            }
        });

        movedInvalidLineNumbers.forEach(lineNumber ->
                setParagraphStyle(lineNumber, CollectionUtil.listOf("invalid"))
        );
    }

    // Modifies the given numbers, and returns the new values of the numbers that were shifted
    private Set<Integer> shiftNumbersAtOrAboveThreshold(Set<Integer> numbers, int threshold, int shift) {
        // Each number at or above the threshold becomes max(n + shift, threshold), so on deletion
        // numbers collapse onto the threshold and duplicates merge; e.g. {1, 4, 6}, threshold 3,
        // shift -2 gives {1, 3, 4} and returns {3, 4}. A zero shift returns an empty set.
        Set<Integer> movedLineNumbers = CollectionUtil.setOf();
        if (shift != 0) {
            numbers.removeIf(lineNumber -> {
                if (lineNumber >= threshold) {
                    movedLineNumbers.add(Math.max(lineNumber + shift, threshold));
                    return true;
                } else {
                    return false;
                }
            });
            numbers.addAll(movedLineNumbers);
        }

        return movedLineNumbers;
    }

    private int positionToLineNumber(int position) {
        return offsetToPosition(position, TwoDimensional.Bias.Backward).getMajor();
    }

    private void updateValidities(int startLine, int endLine) {
        // endLine is exclusive; any Throwable from the parser marks the line invalid.
        for (int i = startLine; i < endLine; i++) {
            try {
                queryParser.parse(QueryParser.correctQueryString(getText(i)));
                invalidLines.remove(i);
                setParagraphStyle(i, CollectionUtil.listOf());
            } catch (Throwable e) {
                invalidLines.add(i);
                setParagraphStyle(i, CollectionUtil.listOf("invalid"));
            }
        }
    }

    private List<String> getCorrectedLines(String text) {
        return CollectionUtil.map(getLines(text), QueryParser::correctQueryString);
    }

    private List<String> getLines(String text) {
        return text.lines().collect(CollectionUtil.toMutableList());
    }

    private void setSuggestionTriggers() {
        DebouncedObjectProperty<Boolean> needToShowSuggestions = new DebouncedObjectProperty<>(
                false,
                500,
                DebouncedObjectProperty.DebounceType.DELAYED
        );
        // keyPressed drops back to false 50 ms after a key press unless changed sooner, so only a
        // text change inside that window counts as typed.
        BooleanProperty keyPressed = new SimpleBooleanProperty(false);
        BooleanProperty textChanged = new SimpleBooleanProperty(false);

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
        multiPlainChanges().subscribe(changes -> textChanged.set(true));

        // The guard skips the listener's own reset to false; both flags clear after each change,
        // so the next request needs a new key press and change.
        BindingUtil.addEagerListener(textChanged, () -> {
            if (textChanged.get()) {
                if (keyPressed.get()) {
                    needToShowSuggestions.set(true);
                }
                keyPressed.set(false);
                textChanged.set(false);
            }
        });

        // Cancel suggestions when moving out of the text area
        getTextArea().focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                cancelShowingSuggestions.run();
            }
        });

        // Cancel suggestions on an action event
        addEventFilter(ActionEvent.ACTION, actionEvent -> cancelShowingSuggestions.run());

        // Resetting the request to false at once lets the next true count as a change and fire
        // this listener again.
        needToShowSuggestions.addListener((observable, neededToShow, needToShow) -> {
            if (needToShow) {
                cancelShowingSuggestions.run();
                showSuggestions(needToShowSuggestions);
            }
        });
    }

    private void showSuggestions(DebouncedObjectProperty<Boolean> needToShowSuggestions) {
        PlatformUtil.runNowOrLater(() -> getCaretBounds().ifPresent(caretBounds -> {
            String text = getText();
            int caretPosition = getCaretPosition();
            // Caret line bounds in the raw text: with no earlier newline the start is -1 + 1 = 0,
            // with no later newline the end is the length, and a trailing '\r' is dropped. For
            // "ab\ncd" with the caret at 4, the line is 3..5 ("cd"), with the caret at 1 within
            // it.
            int startOfLine = 1 + text.lastIndexOf("\n", caretPosition - 1);
            int endOfLine = text.indexOf("\n", caretPosition);
            if (endOfLine == -1) {
                endOfLine = text.length();
            }
            if (endOfLine > 0 && text.charAt(endOfLine - 1) == '\r') {
                endOfLine--;
            }
            String currentCorrectedLine = QueryParser.correctQueryString(text.substring(startOfLine, endOfLine));
            int caretPositionInLine = caretPosition - startOfLine;

            List<QuerySuggestion> suggestions = queryParser.getSuggestions(
                    currentCorrectedLine,
                    caretPositionInLine,
                    selectedCorpora
            );

            suggestionsPopup.showSuggestions(
                    suggestions,
                    // Just below the caret, shifted slightly to the left
                    new Point2D(caretBounds.getMinX() - 12, caretBounds.getMaxY()),
                    pickedSuggestion -> {
                        // Inserts at the caret offset captured when the popup opened, then
                        // requests suggestions again.
                        insertText(caretPosition, pickedSuggestion.insert());
                        needToShowSuggestions.set(true);
                    }
            );
        }));
    }

    private boolean checkValidity(boolean emptyIsValid) {
        if (isEmpty()) {
            return emptyIsValid;
        }
        return invalidLines.isEmpty();
    }
}
