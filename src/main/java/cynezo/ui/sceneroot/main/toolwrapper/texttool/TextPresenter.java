/*
 * Displays one corpus text in a JavaFX VBox: a scrollable row of statistics and attributes above a
 * read-only styled text area. The constructor starts a background KWIC search over the whole file.
 * The search task calls back into this class, and each callback posts its work to the JavaFX
 * thread, where it records one context window and then redraws. On completion, populateTextArea
 * walks the window's tokens and passes each token piece to appendToText. appendToText fills
 * StyledText, records the character range of each search hit, and records each foldable range
 * outside the subcorpus. selectedHitIndexProperty and the text selection are then kept in step in
 * both directions.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.textlist.TextDatum;
import cynezo.ir.DocumentUtil;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenPiece;
import cynezo.ir.search.TokenSegmentType;
import cynezo.ir.search.indexsearch.BinarySearcher;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearchResults;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.PunctuationPosition;
import cynezo.preferences.PreferencesManager;
import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.node.richtextfx.StyleClassedTextArea;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.IndexSearchTask;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchReceiver;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicSearchTask;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.IntRange;
import cynezo.util.ListenerManager;
import cynezo.util.StatisticsFormatter;
import cynezo.util.concurrent.Task;

import org.fxmisc.richtext.Caret;
import org.fxmisc.richtext.model.ReadOnlyStyledDocumentBuilder;
import org.fxmisc.richtext.model.SegmentOps;
import org.fxmisc.richtext.model.StyledSegment;

import static cynezo.util.collection.CollectionUtil.getFinal;
import static cynezo.util.collection.CollectionUtil.getOrNull;
import static cynezo.util.collection.CollectionUtil.listOf;
import static cynezo.util.collection.CollectionUtil.map;
import static cynezo.util.collection.CollectionUtil.removeFinal;
import static cynezo.util.collection.CollectionUtil.setFinal;
import static cynezo.util.collection.CollectionUtil.subListFrom;
import static cynezo.util.collection.CollectionUtil.withAll;
import static cynezo.util.collection.CollectionUtil.withAllToggled;
import static cynezo.util.collection.CollectionUtil.withoutAll;

/**
 * Receives KWIC results as a KwicSearchReceiver. The mutable state (state, contextWindow, textArea
 * and the range lists) is written only inside runnables posted to the JavaFX thread.
 */
public class TextPresenter implements KwicSearchReceiver {

    /**
     * Set on the info scroll pane while its horizontal scroll bar is showing, so that CSS can
     * restyle the pane in that case.
     */
    private static final PseudoClass SCROLL_BAR_VISIBLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("scroll-bar-visible");

    private final Corpus corpus;

    private final TextDatum textDatum;
    private final boolean isEncrypted;

    /**
     * Subcorpus extents of this text: tokens not strongly contained in any of them are shown
     * greyed and folded. The first extent's item id also picks which file is searched.
     */
    private final FiniteExtentIterator extents;
    private final List<Pair<String, String>> textAttributesToDisplay;
    private final ReadOnlyObjectProperty<TextLayer> textLayerProperty;
    private final VBox node = new VBox();
    private final ListenerManager listenerManager = new ListenerManager();
    /**
     * Character range of each hit in the displayed text, in the order the hits start, so that the
     * list index is the hit index. Each range starts with a one-character placeholder end, which
     * appendToText overwrites once the hit ends.
     */
    private final List<IntRange> highlightCharacterRanges = new ArrayList<>();
    /**
     * Shared with the caller: an integral value selects that hit, and a value ending in .5 only
     * marks the caret as sitting between hits.
     */
    private final DoubleProperty selectedHitIndexProperty;

    /**
     * Extents whose tokens are drawn highlighted. A null value or a count of zero means there is
     * nothing to highlight.
     */
    private final ObjectProperty<FiniteExtentIterator> highlightExtentsProperty;
    /**
     * Character ranges of the runs outside the subcorpus, in text order. Only the final range may
     * still be open, which is marked by its end equalling its start.
     */
    private final List<IntRange> foldableRanges = new ArrayList<>();
    private final ReadOnlyBooleanWrapper hasFoldableSectionsProperty = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper hasFoldedSectionsProperty = new ReadOnlyBooleanWrapper(false);

    /**
     * The single window of the whole-file search, set by reportWindows before
     * notifyKwicSearchCompleted triggers the COMPLETED redraw.
     */
    private ContextWindow contextWindow;
    private StyleClassedTextArea textArea;
    /**
     * Chooses which body refreshNode draws under the info grid. It moves from EMPTY to LOADING,
     * then to one of COMPLETED, CANCELLED or FAILED.
     */
    private State state = State.EMPTY;
    private String errorMessage;

    /**
     * Any failure while wiring listeners, reading the index or starting the search detaches every
     * listener already attached before the exception is rethrown, so a half-built presenter leaves
     * no listeners behind.
     */
    public TextPresenter(
            Corpus corpus,
            TextDatum textDatum,
            FiniteExtentIterator extents,
            List<Pair<String, String>> textAttributesToDisplay,
            ReadOnlyObjectProperty<TextLayer> textLayerProperty,
            ObjectProperty<FiniteExtentIterator> highlightExtentsProperty,
            DoubleProperty selectedHitIndexProperty
    ) throws IOException {
        try {
            this.corpus = corpus;
            this.textDatum = textDatum;
            this.extents = extents;
            this.textAttributesToDisplay = textAttributesToDisplay;
            this.textLayerProperty = textLayerProperty;
            listenerManager.attach(textLayerProperty, change -> refreshNode());
            this.highlightExtentsProperty = highlightExtentsProperty;
            listenerManager.attach(highlightExtentsProperty, change -> refreshNode());
            this.selectedHitIndexProperty = selectedHitIndexProperty;
            // Hit selection from outside: an integral value selects and scrolls to that hit's
            // character range.
            listenerManager.<Number>attach(selectedHitIndexProperty, (observable, oldIndex, newIndex) ->
                    PlatformUtil.runNowOrLater(() -> {
                        if (newIndex.doubleValue() != newIndex.intValue()) {
                            // Ignore fractional values - they aim halfway between hits.
                            return;
                        }
                        IntRange range = getOrNull(highlightCharacterRanges, newIndex.intValue());
                        if (range == null) {
                            // Ignore cases where no such hit exists
                            return;
                        }
                        textArea.requestFocus();
                        // The selection listener is detached around selectRange. Otherwise the
                        // selection change would call setSelectedHitIndexBasedOnCaret and
                        // overwrite the index just chosen with a fractional one.
                        listenerManager.detachAll(textArea.selectionProperty());
                        textArea.selectRange(range.getStart(), range.getEnd());
                        listenerManager.attach(textArea.selectionProperty(), change -> setSelectedHitIndexBasedOnCaret(textArea));
                        textArea.requestFollowCaret();
                    })
            );

            node.getStyleClass().add("text-item-node");

            // Opened only for this constructor: it supplies the encryption flag and the file's
            // token count and document ids for startSearch.
            IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());

            // The first document of the file decides whether the text is treated as encrypted.
            int initialDocId = indexSearcher.getIndexDetails()
                    .getDocIdsForFile(textDatum.fileId())
                    .get(0);
            this.isEncrypted = DocumentUtil.isEncrypted(indexSearcher.loadDocument(initialDocId));

            startSearch(indexSearcher);
        } catch (Throwable e) {
            shutdown();
            throw e;
        }
    }

    public VBox getNode() {
        return node;
    }

    /**
     * Returns null before any text has been built. Encrypted text is cut to its first 1000
     * characters plus a notice. Otherwise only the parts inside the subcorpus are kept, joined by
     * a dashed separator.
     */
    public String getTextForSaving() {
        if (textArea == null) {
            return null;
        }
        if (isEncrypted) {
            // Only a limited amount of text from encrypted material is output.
            String fullText = textArea.getText();
            if (fullText.length() > 1000) {
                return fullText.substring(0, 1000)
                        + "\n\n--------------------------------------------------\n" + I18n.getMessage("textTool.omittedDueToEncryption");
            } else {
                return fullText;
            }
        } else if (foldableRanges.isEmpty()) {
            return textArea.getText();
        } else {
            // Each kept part runs from the end of one foldable range to the start of the next, or
            // to the end of the text. For example, folds [10,20) and [30,40) in 50 characters give
            // ends [10,30,50] and parts [0,10), [20,30) and [40,50).
            List<Integer> unfoldableRangeEnds = withAll(map(foldableRanges, IntRange::getStart), textArea.getLength());
            List<IntRange> unfoldableRanges = listOf(new IntRange(0, foldableRanges.get(0).getStart()));
            for (int i = 0; i < foldableRanges.size(); i++) {
                unfoldableRanges.add(new IntRange(foldableRanges.get(i).getEnd(), unfoldableRangeEnds.get(i + 1)));
            }
            return unfoldableRanges.stream()
                    .map(range -> textArea.getText(range.getStart(), range.getEnd()))
                    .collect(Collectors.joining("\n\n--------------------------------------------------\n"));
        }
    }

    public ReadOnlyBooleanProperty getHasFoldableSectionsProperty() {
        return hasFoldableSectionsProperty.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty getHasFoldedSectionsProperty() {
        return hasFoldedSectionsProperty.getReadOnlyProperty();
    }

    /**
     * Needs a built text area: before a COMPLETED redraw textArea is null. It relies on the
     * graphic factory installed in refreshNode.
     */
    public void foldAll() {
        ((FoldableSectionsGraphicFactory) textArea.getParagraphGraphicFactory()).foldAll();
    }

    public void unfoldAll() {
        ((FoldableSectionsGraphicFactory) textArea.getParagraphGraphicFactory()).unfoldAll();
    }

    /**
     * Detaches every listener registered through listenerManager. Listeners are added on each
     * redraw as well, so they all go here.
     */
    public void shutdown() {
        listenerManager.detachAll();
    }

    @Override
    public void reportIndexSearchResults(IndexSearchResults indexSearchResults, IndexSearchTask indexSearchTask) {
        // This presenter runs only the KWIC search in startSearch, so it has no use for index
        // search results.
        throw new UnsupportedOperationException("TextPresenter isn't supposed to receive index search results.");
    }

    @Override
    public void notifySearchCancelled(Task<Boolean> searchTask) {
        // Callbacks arrive from the search thread, so state changes are posted to the JavaFX
        // thread. Platform.runLater runs them in posting order.
        Platform.runLater(() -> {
            state = State.CANCELLED;
            refreshNode();
        });
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void notifySearchFailed(Task<Boolean> searchTask, String errorMessage) {
        Platform.runLater(() -> {
            state = State.FAILED;
            this.errorMessage = errorMessage;
            refreshNode();
        });
    }

    @Override
    public void reportWindows(List<ContextWindow> contextWindows, KwicSearchTask kwicSearchTask) {
        Platform.runLater(() -> {
            // The whole-file search is expected to yield exactly one window, and only once.
            assert contextWindow == null && contextWindows.size() == 1;
            this.contextWindow = contextWindows.get(0);
        });
    }

    @Override
    public void notifyKwicSearchCompleted(KwicSearchTask searchTask) {
        // Posted after reportWindows' runnable, so contextWindow is already set when the COMPLETED
        // redraw reads it.
        Platform.runLater(() -> {
            assert contextWindow != null;
            state = State.COMPLETED;
            refreshNode();
        });
    }

    /**
     * Rewinds extents so that getCurrentExtent is the first one. Its item id is used as the file
     * id, and the search covers tokens 0 up to the file's token count, not just the subcorpus.
     */
    private void startSearch(IndexSearcher indexSearcher) {
        extents.rewind();
        int fileId = extents.getCurrentExtent().getItemId();
        // Search the whole file.
        List<IndexDocumentExtent> docExtents = indexSearcher.convertFileExtentsToDocExtents(
                new FiniteExtentIterator(
                        new CorpusExtent(fileId, 0, indexSearcher.getIndexDetails().getTokenCountForFile(fileId))
                )
        );
        state = State.LOADING;
        // Shows the progress indicator before the task starts, so later callbacks always find
        // state at LOADING or beyond.
        refreshNode();
        new KwicSearchTask(this, corpus.getIndexDir(), docExtents, indexSearcher.getIndexDetails()::getCorpusPosition, Integer.MAX_VALUE).runInNewThread();
    }

    /**
     * Rebuilds the whole node from scratch on each call: the info grid is always rebuilt, and the
     * text area is recreated only in COMPLETED. Hit ranges and fold ranges are cleared first
     * because populateTextArea refills them.
     */
    private void refreshNode() {
        // Run in the JavaFX Application Thread
        PlatformUtil.runNowOrLater(() -> {
            highlightCharacterRanges.clear();
            // Reset to -1 so that setting 0 after a COMPLETED redraw is a real change and fires
            // the hit listener, even if the previous value was already 0.
            selectedHitIndexProperty.set(-1);
            hasFoldableSectionsProperty.set(false);
            foldableRanges.clear();

            GridPane infoGrid = new GridPane();
            infoGrid.add(LabelUtil.createLabel(I18n.getMessageProperty("textTool.tokens")), 0, 0);
            infoGrid.add(new CopyableLabel(StatisticsFormatter.formatInteger(textDatum.tokenCount())), 0, 1);

            int columnNumber = 1;
            for (TextMeasure<?> textMeasure : TextMeasure.TEXT_MEASURES) {
                infoGrid.add(new Label(textMeasure.label()), columnNumber, 0);
                infoGrid.add(new CopyableLabel(toString(textDatum.getStatistic(textMeasure))), columnNumber, 1);
                columnNumber++;
            }

            for (Pair<String, String> attributeNameAndLabel : textAttributesToDisplay) {
                String attributeName = attributeNameAndLabel.getKey();
                String attributeValue = textDatum.attributes().get(attributeName);
                // Attributes missing from this text or empty are skipped without using a column,
                // so the columns stay contiguous.
                if (attributeValue != null && !attributeValue.isEmpty()) {
                    infoGrid.add(new Label(attributeNameAndLabel.getValue()), columnNumber, 0);
                    infoGrid.add(new CopyableLabel(attributeValue), columnNumber, 1);
                    columnNumber++;
                }
            }

            // Limit the label widths relative to the font size.
            infoGrid.getChildren().forEach(child -> {
                if (child instanceof Label label) {
                    // Width is capped at 15 times the font size and floored at 6 times it, or at
                    // the label's natural width if that is smaller. At font size 12 this gives a
                    // 180 px cap and a 72 px floor, with a tooltip showing clipped text.
                    label.maxWidthProperty().bind(
                            Bindings.min(
                                    LabelUtil.getUnclippedWidthProperty(label),
                                    PreferencesManager.getFontSizeProperty().multiply(15)
                            )
                    );
                    label.minWidthProperty().bind(
                            Bindings.min(
                                    LabelUtil.getUnclippedWidthProperty(label),
                                    PreferencesManager.getFontSizeProperty().multiply(6)
                            )
                    );
                    LabelUtil.bindTooltipToTextWhenClipped(label);
                }
            });

            ScrollPane textInfoScrollPane = new ScrollPane(infoGrid);
            textInfoScrollPane.getStyleClass().add("text-info-scroll-pane");
            // The scroll bars exist only once a skin is installed, so visibility tracking is
            // hooked in when the skin property changes, seeding the pseudo-class from the current
            // visibility.
            listenerManager.attach(textInfoScrollPane.skinProperty(), observable -> {
                Skin<?> skin = textInfoScrollPane.getSkin();
                if (skin instanceof ScrollPaneSkin scrollPaneSkin) {
                    ScrollBar horizontalScrollBar = scrollPaneSkin.getHorizontalScrollBar();
                    textInfoScrollPane.pseudoClassStateChanged(SCROLL_BAR_VISIBLE_PSEUDO_CLASS,
                            horizontalScrollBar.isVisible());
                    listenerManager.attach(horizontalScrollBar.visibleProperty(), (observableValue, wasVisible, isVisible) ->
                            textInfoScrollPane.pseudoClassStateChanged(SCROLL_BAR_VISIBLE_PSEUDO_CLASS, isVisible));
                }
            });

            // setAll drops the previous body (spinner, message or old text area) before the body
            // for the current state is added.
            node.getChildren().setAll(textInfoScrollPane);
            ObservableList<Node> children = node.getChildren();

            List<Node> nodes = switch (state) {
                case EMPTY -> listOf();
                case LOADING -> listOf(new ProgressIndicator());
                case COMPLETED -> {
                    Map<CorpusExtent, List<Integer>> highlightIndexes = new HashMap<>();
                    // Encrypted texts use the LimitedCopyStyleClassedTextArea subclass instead of
                    // the plain text area.
                    textArea = isEncrypted ? new LimitedCopyStyleClassedTextArea() : new StyleClassedTextArea();
                    textArea.setEditable(false);
                    // Paragraphs whose style classes include "foldable" are the ones the factory
                    // can fold. populateTextArea assigns that class to the paragraphs in
                    // foldableRanges.
                    FoldableSectionsGraphicFactory foldableSectionsGraphicFactory = new FoldableSectionsGraphicFactory(
                            textArea.getTextArea(),
                            classes -> classes != null && classes.contains("foldable"));
                    textArea.setParagraphGraphicFactory(foldableSectionsGraphicFactory);
                    // The textarea's caret visibility doesn't take into account whether the textarea is focused,
                    // so we update it how it ought to be depending on whether the textarea is focused.
                    textArea.showCaretProperty().bind(
                            Bindings.createObjectBinding(
                                    () -> textArea.isFocused() ? Caret.CaretVisibility.ON : Caret.CaretVisibility.OFF,
                                    textArea.focusedProperty()));
                    populateTextArea(textArea, contextWindow, highlightIndexes);
                    // Folding right after populating means text outside the subcorpus starts
                    // collapsed.
                    foldAll();
                    hasFoldableSectionsProperty.set(!foldableRanges.isEmpty());
                    hasFoldedSectionsProperty.bind(foldableSectionsGraphicFactory.getNumberOfFoldedSectionsProperty()
                            .greaterThan(0));
                    listenerManager.attach(textArea.selectionProperty(), change ->
                            setSelectedHitIndexBasedOnCaret(textArea));
                    VBox.setVgrow(textArea, Priority.ALWAYS);
                    yield listOf(textArea);
                }
                case CANCELLED -> listOf(LabelUtil.createLabel(I18n.getMessageProperty("textTool.loadingCancelled")));
                case FAILED -> listOf(LabelUtil.createLabel(I18n.getMessageProperty("textTool.loadingFailed", errorMessage)));
            };
            children.addAll(nodes);

            if (state == State.COMPLETED) {
                // With hits present, setting index 0 fires the constructor's listener, which
                // selects and scrolls to the first hit. Without hits the view is forced to the
                // top.
                if (highlightExtentsProperty.get() == null || highlightExtentsProperty.get().getExtentCount() <= 0) {
                    // No search hits to highlight - make sure text is scrolled to start
                    resetTextAreaCaretAndScroll();
                } else {
                    selectedHitIndexProperty.set(0);
                }
            }
        });
    }

    /**
     * Formats one text measure value. Integers get grouping separators, so 12345 becomes "12,345"
     * in an English locale. Doubles go through StatisticsFormatter. Any other type throws
     * IllegalArgumentException.
     */
    private String toString(Object textMeasureValue) {
        if (textMeasureValue instanceof String str) {
            return str;
        } else if (textMeasureValue instanceof Integer) {
            return String.format("%,d", textMeasureValue);
        } else if (textMeasureValue instanceof Double d) {
            return StatisticsFormatter.toDecimalPlacesAndSigFigs(d, 2, 1);
        } else {
            throw new IllegalArgumentException("Unexpected text measure value type : " + textMeasureValue + ".");
        }
    }

    /**
     * Without a text layer it returns before touching the area, which stays empty. Otherwise each
     * token's pieces are placed at punctuation positions so that subcorpus and highlight extents
     * can be tested piece by piece.
     */
    private void populateTextArea(StyleClassedTextArea textArea, ContextWindow contextWindow,
                                  Map<CorpusExtent, List<Integer>> highlightIndexes) {
        if (textLayerProperty.get() == null) {
            return;
        }

        StyledText styledText = new StyledText();
        Map<CorpusExtent, String> highlightExtentClassMap = new HashMap<>();

        // Load original tokens of context.
        CorpusExtent windowExtent = contextWindow.getNodeExtent();
        int itemId = windowExtent.getItemId();
        int tokenNumber = windowExtent.getStartTokenNumber();

        List<Token> windowNode = contextWindow.getNode();
        for (Token token : windowNode) {
            List<TokenPiece> prePunctuations = new ArrayList<>();
            if (tokenNumber == windowExtent.getStartTokenNumber()) {
                // Include the trailing pieces of the token preceding the window.
                List<Token> leftContext = contextWindow.getLeftContext(1);
                if (!leftContext.isEmpty()) {
                    Token precedingToken = leftContext.get(0);
                    prePunctuations.addAll(precedingToken.getPieces().get(2));
                }
            }
            List<List<TokenPiece>> pieces = token.getPieces();
            // getPieces is indexed as groups: group 0 precedes the token, and groups from 1 on are
            // the token itself and what follows it.
            prePunctuations.addAll(pieces.get(0));
            if (!prePunctuations.isEmpty()) {
                // Punctuation before a token is positioned against the previous token number.
                tokenNumber--;
                // Leading pieces are numbered from 1 at the previous token number. For token 5
                // with a leading "(", the "(" sits at (item, 4, 1) and the token's first own piece
                // at (item, 5, 0).
                for (int punctuationNumber = 1; punctuationNumber <= prePunctuations.size(); punctuationNumber++) {
                    PunctuationPosition punctuationPosition = new PunctuationPosition(itemId, tokenNumber, punctuationNumber);
                    TokenPiece tokenPiece = prePunctuations.get(punctuationNumber - 1);
                    appendToText(tokenPiece, punctuationPosition, highlightIndexes, highlightExtentClassMap, styledText);
                }
                tokenNumber++;
            }
            // The remaining pieces belong to this token's position.
            List<TokenPiece> remainingTokenPieces = subListFrom(pieces, 1).stream()
                    .flatMap(Collection::stream)
                    .toList();
            // Numbering restarts at 0 here, so the token's first own piece takes punctuation
            // number 0 at this token's number.
            for (int punctuationNumber = 0; punctuationNumber < remainingTokenPieces.size(); punctuationNumber++) {
                TokenPiece tokenPiece = remainingTokenPieces.get(punctuationNumber);
                PunctuationPosition punctuationPosition = new PunctuationPosition(itemId, tokenNumber, punctuationNumber);
                appendToText(tokenPiece, punctuationPosition, highlightIndexes, highlightExtentClassMap, styledText);
            }
            tokenNumber++;
        }
        // The closing null piece at one past the last token strips trailing whitespace, ends any
        // open highlight ranges at the final length and keeps the fold state unchanged.
        appendToText(null, new CorpusPosition(itemId, tokenNumber), highlightIndexes, highlightExtentClassMap, styledText);

        if (!foldableRanges.isEmpty() && getFinal(foldableRanges).getStart() == getFinal(foldableRanges).getEnd()) {
            // Fold points are always initially recorded so that their start and end character offsets are the same.
            // In the case of the final fold point, we'll make sure it ends properly here.
            setFinal(foldableRanges, new IntRange(getFinal(foldableRanges).getStart(), styledText.getLength()));
        }
        // Starting at start+1 skips the paragraph that holds the first separator newline, which
        // belongs to the preceding in-subcorpus text. Marking begins at the empty paragraph
        // between the two newlines.
        foldableRanges.forEach(range -> styledText.addParagraphStyleClasses(range.getStart() + 1, range.getEnd(), List.of("foldable")));

        styledText.populate(textArea);
    }

    /**
     * Called once per piece in text order and finally with null. It updates fold ranges, hit
     * ranges and the active highlight classes, then appends the piece with its style classes. The
     * order of these steps matters because each uses textLength as captured before this piece is
     * appended.
     */
    private void appendToText(TokenPiece tokenPiece, CorpusPosition punctuationPosition,
                              Map<CorpusExtent, List<Integer>> highlightIndexes,
                              Map<CorpusExtent, String> highlightExtentClassMap, StyledText styledText) {

        CorpusExtent punctuationExtent = punctuationPosition.asExtent();

        if (tokenPiece == null) {
            // At the end of the text, strip the trailing whitespace
            styledText.stripTrailing();
        }

        int textLength = styledText.getLength();
        // The previous piece counts as outside when the final fold range is still open (its end
        // equals its start) or ends exactly at the current length.
        boolean wasOutsideSubcorpus = !foldableRanges.isEmpty() &&
                List.of(textLength, getFinal(foldableRanges).getStart()).contains(getFinal(foldableRanges).getEnd());
        boolean insideSubcorpus = extents.hasExtentStronglyContaining(punctuationExtent);
        // The terminal null call inherits the previous state, so it never opens or closes a fold
        // by itself.
        boolean outsideSubcorpus = tokenPiece == null ? wasOutsideSubcorpus : !insideSubcorpus;

        // On leaving the subcorpus an open range [L,L] is started. On re-entering, the final range
        // is closed at L, before the separator newline is appended.
        if (outsideSubcorpus != wasOutsideSubcorpus) {
            if (outsideSubcorpus) {
                foldableRanges.add(new IntRange(textLength, textLength));
            } else {
                setFinal(foldableRanges, new IntRange(getFinal(foldableRanges).getStart(), textLength));
            }
        }

        // Only extents strongly containing this position count as covering the piece.
        FiniteExtentIterator highlightExtents = highlightExtentsProperty.get();
        List<CorpusExtent> currentHighlightExtents = highlightExtents == null ?
                List.of() :
                highlightExtents.getExtentsStronglyContaining(punctuationExtent);

        assert tokenPiece != null || currentHighlightExtents.isEmpty();

        // Extents active for the previous piece but not this one have ended. Every range recorded
        // for them gets the current length as its end, replacing the placeholder.
        List<CorpusExtent> highlightsJustFinished = highlightExtentClassMap.keySet().stream()
                .filter(highlightExtent -> !currentHighlightExtents.contains(highlightExtent))
                .toList();

        highlightsJustFinished.forEach(
                highlightJustFinished ->
                        highlightIndexes.get(highlightJustFinished).forEach(
                                highlightJustFinishedIndex ->
                                        highlightCharacterRanges.set(
                                                highlightJustFinishedIndex,
                                                new IntRange(
                                                        highlightCharacterRanges.get(highlightJustFinishedIndex).getStart(),
                                                        textLength
                                                )
                                        )
                        )
        );

        // Zero-length hits located exactly at this position: they cover no piece, so they are
        // drawn as a zero-width space.
        List<CorpusExtent> emptyCurrentHighlightExtents = highlightExtents == null ?
                List.of() :
                highlightExtents
                        .getExtentsInCommon(
                                CorpusExtent.create(
                                        punctuationPosition,
                                        punctuationPosition
                                )
                        ).getExtents();

        // Zero-length hits always start here. A covering extent starts only if it was not already
        // active.
        List<CorpusExtent> highlightsJustStarted = Stream.concat(
                emptyCurrentHighlightExtents.stream(),
                currentHighlightExtents.stream()
                        .filter(highlightExtent -> !highlightExtentClassMap.containsKey(highlightExtent))
        ).toList();

        highlightsJustStarted.forEach(highlightExtent -> {
            // Each new hit takes the lowest "highlight-N" class not held by an active extent. With
            // highlight-1 and highlight-3 active, the next hit gets highlight-2, so overlapping
            // hits stay distinguishable.
            for (int i = 1; ; i++) {
                String styleClass = "highlight-" + i;
                if (!highlightExtentClassMap.containsValue(styleClass)) {
                    highlightExtentClassMap.put(highlightExtent, styleClass);
                    // The new range's index is stored under its extent so that it can be closed
                    // later. An extent can collect several indexes.
                    highlightIndexes.computeIfAbsent(highlightExtent, key -> new ArrayList<>())
                            .add(highlightCharacterRanges.size());
                    // Replace endIndex later with the correct value.
                    highlightCharacterRanges.add(new IntRange(textLength, textLength + 1));
                    break;
                }
            }
        });

        if (outsideSubcorpus != wasOutsideSubcorpus) {
            // The separator takes the overlap styling only of hits already running before this
            // piece, so a hit that spans the boundary stays visually continuous across it.
            List<CorpusExtent> currentNotJustStartedHighlightExtents = withoutAll(
                    currentHighlightExtents,
                    highlightsJustStarted
            );
            // Add the highlights.
            List<String> classes = getHighlightClass(currentNotJustStartedHighlightExtents.size());
            if (outsideSubcorpus) {
                styledText.append("\n\n", withAll(classes, "outside-subcorpus"));
            } else {
                styledText.append("\n", classes);
            }
        }

        // Add the outside-subcorpus class to anything outside sub-corpus.
        List<String> classIfOutsideSubcorpus = outsideSubcorpus ? List.of("outside-subcorpus") : List.of();

        // Add highlights for 0-length matches.
        if (!emptyCurrentHighlightExtents.isEmpty()) {
            // Uses the classes just assigned to these zero-length extents. They lose those classes
            // at the final retainAll because they are not in currentHighlightExtents.
            List<String> classes = map(emptyCurrentHighlightExtents, highlightExtentClassMap::get);
            classes.add("empty-highlight");
            classes.addAll(classIfOutsideSubcorpus);
            styledText.append("\u200b", classes);
        }

        if (tokenPiece != null) {
            List<String> classes = new ArrayList<>(classIfOutsideSubcorpus);
            classes.addAll(getHighlightClass(currentHighlightExtents.size()));

            // Add the highlight class that this token belongs to.
            currentHighlightExtents.forEach(highlightExtent -> classes.add(highlightExtentClassMap.get(highlightExtent)));

            // In encrypted documents, the last ten of every 200 tokens are censored.
            boolean censor = false;
            // Positions are censored when the token number modulo 200 is 190 or more. For example,
            // 395 % 200 = 195 is censored, while 389 % 200 = 189 is not.
            if (isEncrypted && punctuationPosition.getTokenNumber() % 200 >= 190) {
                censor = true;
                classes.add("censored");
            }

            // The formatter is told whether the text is still empty, which is the textLength == 0
            // case.
            List<Pair<String, TokenSegmentType>> displayStrings = TokenPieceFormatter.getDisplayStrings(tokenPiece, textLayerProperty.get(), censor, textLength == 0);
            // A highlighted piece that renders to nothing still gets a zero-width space, so the
            // hit has a visible, selectable character.
            if (displayStrings.stream().allMatch(p -> p.getKey().isEmpty()) && !currentHighlightExtents.isEmpty()) {
                classes.add("empty-highlight");
                styledText.append("\u200b", classes);
            } else {
                for (Pair<String, TokenSegmentType> stringAndType : displayStrings) {
                    styledText.append(stringAndType.getKey(), withAll(classes, stringAndType.getValue().getStyleClass()));
                }
            }
        }
        // Extents that no longer cover this position are dropped from the active map, which frees
        // their highlight-N class for later hits.
        highlightExtentClassMap.keySet().retainAll(currentHighlightExtents);
    }

    /**
     * Overlap depth maps to one shared class: 0 gives none, 1 "highlight", 2 "double-highlight",
     * and 3 or more "triple-highlight".
     */
    private List<String> getHighlightClass(int numberOfOverlappingHighlights) {
        return switch (numberOfOverlappingHighlights) {
            case 0 -> List.of();
            case 1 -> List.of("highlight");
            case 2 -> List.of("double-highlight");
            default -> List.of("triple-highlight");
        };
    }

    /**
     * Moves the caret to the start of the text and keeps scrolling the text area to the top
     * for the next few layout pulses, as a single scroll may not take effect.
     */
    private void resetTextAreaCaretAndScroll() {
        textArea.moveTo(0);

        Scene scene = node.getScene();
        assert scene != null;
        Runnable textAreaScroller = new Runnable() {
            private final AtomicInteger pulseCounter = new AtomicInteger(0);
            @Override
            public void run() {
                // Scrolls on pulses 1 through 9 and removes itself on the 10th, so it never stays
                // registered.
                if (pulseCounter.incrementAndGet() < 10) {
                    textArea.scrollYToPixel(0);
                } else {
                    scene.removePostLayoutPulseListener(this);
                }
            }
        };
        scene.addPostLayoutPulseListener(textAreaScroller);
    }

    /**
     * Maps the caret onto the hit list by binary-searching the hit start offsets, then sets a
     * value ending in .5. For a search result of 3 the value is 2.5, between hits 2 and 3, which
     * the hit listener ignores because it is fractional.
     */
    private void setSelectedHitIndexBasedOnCaret(StyleClassedTextArea textArea) {
        // The index is set halfway before the next hit, so that the
        // hit index listener ignores it.
        int indexOfNextHighlightEntry = BinarySearcher.binarySearch(
                highlightCharacterRanges,
                IntRange::getStart,
                textArea.getCaretPosition()
        );

        selectedHitIndexProperty.set(indexOfNextHighlightEntry - 0.5);
    }

    /**
     * EMPTY shows no body, LOADING a progress indicator, COMPLETED the text area, and CANCELLED or
     * FAILED a message label.
     */
    private enum State { EMPTY, LOADING, COMPLETED, CANCELLED, FAILED }

    /**
     * Accumulates styled text as run segments plus paragraph start offsets, then builds a
     * RichTextFX document in one pass. strings and stringStyleClasses are parallel lists, and so
     * are paragraphStartPositions and paragraphStyleClasses.
     */
    private static class StyledText {

        /**
         * Maximum number of characters in a single segment.
         */
        private static final int MAX_SEGMENT_LENGTH = 30000;

        /**
         * Toggled in and out of a class list so that consecutive chunks never carry equal class
         * lists. Each chunk therefore stays its own segment instead of being merged.
         */
        private static final String BUG_WORKAROUND_CLASS = "bug-workaround-class";

        private final List<StringBuilder> strings = new ArrayList<>();
        private final List<List<String>> stringStyleClasses = new ArrayList<>();
        /**
         * Paragraph 0 always starts at offset 0. Every appended newline adds the next start, one
         * past the newline's offset.
         */
        private final List<Integer> paragraphStartPositions = listOf(0);
        private final List<Set<String>> paragraphStyleClasses = listOf(new HashSet<>());
        private int length = 0;

        /**
         * Empty strings are ignored, so no segment is ever empty. A string with the same classes
         * as the last segment is merged into it unless the total would exceed MAX_SEGMENT_LENGTH.
         * For example, 29,990 plus 20 characters gives 30,010, so a new segment is started.
         */
        public void append(String string, List<String> styleClasses) {
            if (string.isEmpty()) {
                return;
            }

            if (!stringStyleClasses.isEmpty() && getFinal(stringStyleClasses).equals(styleClasses)) {
                // If the last string has the same style classes, then we add this string to the current segment.
                StringBuilder currentStringBuilder = getFinal(strings);
                if (currentStringBuilder.length() + string.length() > MAX_SEGMENT_LENGTH) {
                    appendNewSegments(string, withAllToggled(styleClasses, BUG_WORKAROUND_CLASS)); // force segment split by toggling BUG_WORKAROUND_CLASS
                } else {
                    currentStringBuilder.append(string);
                }
            } else {
                // If the last string has different style classes, start new segments.
                appendNewSegments(string, styleClasses);
            }

            // Record where each new paragraph starts
            AtomicInteger position = new AtomicInteger(length);
            // Offsets are counted from the length before this string, which is why length is
            // updated only afterwards.
            string.chars().forEach(ch -> {
                if (ch == '\n') {
                    paragraphStartPositions.add(position.get() + 1);
                    paragraphStyleClasses.add(new HashSet<>());
                }
                position.incrementAndGet();
            });

            this.length += string.length();
        }

        /**
         * Applies the classes to every paragraph that starts before endCharPosition, beginning
         * with the paragraph containing startCharPosition. With starts [0,11,12,40] and range 12
         * to 40, only the paragraph starting at 12 is marked.
         */
        public void addParagraphStyleClasses(int startCharPosition, int endCharPosition, Collection<String> styleClasses) {
            int startParagraph = BinarySearcher.binarySearch(paragraphStartPositions, startCharPosition);
            // When the search lands on a start past the offset, the containing paragraph is the
            // one before it.
            if (paragraphStartPositions.get(startParagraph) > startCharPosition) {
                startParagraph--;
            }

            int i = startParagraph;
            while (i < paragraphStartPositions.size() && paragraphStartPositions.get(i) < endCharPosition) {
                paragraphStyleClasses.get(i).addAll(styleClasses);
                i++;
            }
        }

        public int getLength() {
            return length;
        }

        /**
         * Only the final segment is examined: its trailing whitespace is replaced by a single
         * space, keeping that segment's classes. populate drops the last character of each
         * paragraph, so this space is what it drops at the very end instead of a real character.
         */
        public void stripTrailing() {
            if (strings.isEmpty()) {
                return;
            }
            String finalString = getFinal(strings).toString();
            length -= finalString.length();
            String strippedFinalString = finalString.stripTrailing();
            if (strippedFinalString.isEmpty()) {
                setFinal(strings, new StringBuilder(" "));
                length++;
            } else {
                setFinal(strings, new StringBuilder(strippedFinalString + " "));
                length += strippedFinalString.length() + 1;
            }
            // Each newline removed by stripping also removes the paragraph it had opened, keeping
            // the paragraph lists matched to the text.
            finalString.substring(strippedFinalString.length())
                    .chars()
                    .filter(ch -> ch == '\n')
                    .forEach(newline -> {
                        removeFinal(paragraphStartPositions);
                        removeFinal(paragraphStyleClasses);
                    });
        }


        /**
         * Cuts the segments at paragraph boundaries, dropping the newline or final space that ends
         * each paragraph. For "ab\ncd ", paragraph 0 gets "ab" and paragraph 1 gets "cd".
         */
        public void populate(StyleClassedTextArea textArea) {
            ReadOnlyStyledDocumentBuilder<Collection<String>, String, Collection<String>> documentBuilder =
                    new ReadOnlyStyledDocumentBuilder<>(SegmentOps.styledTextOps(), listOf());
            int charIndex = 0;
            int stringIndex = 0;
            int stringStart = 0;

            for (int paragraphIndex = 0; paragraphIndex < paragraphStartPositions.size(); paragraphIndex++) {
                // paragraphEnd is the next paragraph's start, just past its newline, or the total
                // length for the last paragraph.
                int paragraphEnd = paragraphIndex + 1 == paragraphStartPositions.size() ?
                        length :
                        paragraphStartPositions.get(paragraphIndex + 1);
                List<StyledSegment<String, Collection<String>>> styledSegments = new ArrayList<>();
                // Whole segments ending at or before paragraphEnd are taken from charIndex on. A
                // segment that starts mid-way was partly used by the previous paragraph.
                while (stringIndex < strings.size() && paragraphEnd >= stringStart + strings.get(stringIndex).length()) {
                    // include the entirety of this string
                    int stringLength = strings.get(stringIndex).length();
                    // Drop the final character when the string ends exactly at the paragraph end.
                    int endIndex = stringLength - (paragraphEnd == stringStart + stringLength ? 1 : 0);
                    String segment = strings.get(stringIndex).substring(charIndex - stringStart, endIndex);
                    styledSegments.add(new StyledSegment<>(segment, stringStyleClasses.get(stringIndex)));
                    stringIndex += 1;
                    stringStart += stringLength;
                    charIndex = stringStart;
                }
                // A segment crossing the boundary contributes up to just before the newline.
                // charIndex then skips the newline so the rest of that segment opens the next
                // paragraph.
                if (stringIndex < strings.size() && paragraphEnd > charIndex) {
                    styledSegments.add(new StyledSegment<>(strings.get(stringIndex).substring(charIndex - stringStart, paragraphEnd - stringStart - 1),
                            stringStyleClasses.get(stringIndex)));
                    charIndex = paragraphEnd;
                }
                documentBuilder.addParagraph(styledSegments, paragraphStyleClasses.get(paragraphIndex));
            }
            // Replaces the area's whole content with the built document in one step.
            textArea.replaceAll(documentBuilder.build());
        }

        /**
         * Splits the string into chunks of at most MAX_SEGMENT_LENGTH, toggling the workaround
         * class between chunks. For example, 65,000 characters give chunks of 30,000, 30,000 and
         * 5,000 carrying classes C, C with the class toggled, and C.
         */
        private void appendNewSegments(String string, List<String> styleClasses) {
            for (int i = 0; i < string.length(); i += MAX_SEGMENT_LENGTH) {
                String substring = string.substring(i, Math.min(i + MAX_SEGMENT_LENGTH, string.length()));
                strings.add(new StringBuilder(substring));
                stringStyleClasses.add(styleClasses);
                styleClasses = withAllToggled(styleClasses, BUG_WORKAROUND_CLASS); // force segment split by toggling BUG_WORKAROUND_CLASS
            }
        }

    }
}
