/*
 * Puts a RichTextFX styled text area inside a virtualized scroll pane and forwards most text,
 * caret, selection, style and paragraph calls straight to it. The wrapper owns a wrapText property
 * that stylesheets can set through -fx-wrap-text, and the inner area's own wrap setting is bound
 * to it one way. Focus changes on the inner area are copied onto the wrapper as a pseudo-class, so
 * styles written for the outer node can react to them.
 */
package cynezo.ui.node.richtextfx;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableBooleanProperty;
import javafx.css.Styleable;
import javafx.css.StyleableProperty;
import javafx.css.converter.BooleanConverter;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.IndexRange;
import javafx.scene.control.ScrollPane;

import cynezo.ui.Styles;
import cynezo.util.collection.CollectionUtil;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.Caret;
import org.fxmisc.richtext.StyledTextArea;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.PlainTextChange;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.TwoDimensional;
import org.reactfx.EventStream;
import org.reactfx.collection.LiveList;
import org.reactfx.value.Var;

/**
 * A {@link StyledTextArea} that has built in scrolling functionality.
 *
 * @param <PS> the paragraph style
 * @param <S> the text style
 * @param <TA> the {@link StyledTextArea} to wrap
 */
public class ScrollableRichTextArea<PS, S, TA extends StyledTextArea<PS, S>> extends VirtualizedScrollPane<TA> {

    /**
     * Returns the shared static list: the scroll pane's own CSS metadata plus WRAP_TEXT. The
     * instance getter below returns the same list, which is how the CSS engine learns about
     * -fx-wrap-text.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return CSS_META_DATA;
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    /**
     * The metadata default is true. This field must stay declared before CSS_META_DATA, because
     * static fields initialize in order and a later declaration would put null into that list.
     */
    private static final CssMetaData<ScrollableRichTextArea<?,?,?>, Boolean> WRAP_TEXT =
            new CssMetaData<>("-fx-wrap-text",
                    BooleanConverter.getInstance(), true) {

                // CSS may change the value only while wrapText is not bound, so binding
                // wrapTextProperty() from code takes precedence over stylesheets.
                @Override
                public boolean isSettable(ScrollableRichTextArea<?,?,?> textArea) {
                    return !textArea.wrapText.isBound();
                }

                @Override
                public StyleableProperty<Boolean> getStyleableProperty(ScrollableRichTextArea<?,?,?> textArea) {
                    return textArea.wrapText;
                }
            };

    /**
     * Unmodifiable, so callers of getClassCssMetaData cannot alter the metadata shared by every
     * instance.
     */
    private static final List<CssMetaData<? extends Styleable, ?>> CSS_META_DATA =
            Collections.unmodifiableList(CollectionUtil.withAll(
                    VirtualizedScrollPane.getClassCssMetaData(),
                    WRAP_TEXT));

    private final TA textArea;

    /**
     * Registered with WRAP_TEXT and this node as its bean, which lets the CSS engine find and set
     * it.
     */
    private final SimpleStyleableBooleanProperty wrapText = new SimpleStyleableBooleanProperty(WRAP_TEXT, this, "wrapText");

    /**
     * @param textArea the text area to wrap
     */
    public ScrollableRichTextArea(TA textArea) {
        // Defaults to no horizontal bar and a vertical bar only when the content overflows.
        this(textArea, ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
    }

    /**
     * @param textArea  the text area to wrap
     * @param hPolicy   the horizontal scroll bar policy
     * @param vPolicy   the vertical scroll bar policy
     */
    public ScrollableRichTextArea(TA textArea, ScrollPane.ScrollBarPolicy hPolicy, ScrollPane.ScrollBarPolicy vPolicy) {
        super(textArea, hPolicy, vPolicy);
        this.textArea = textArea;

        getStyleClass().add("scrollable-rich-text-area");

        // One-way binding: the inner area follows this property, and setting wrap directly on the
        // inner area fails while the binding holds.
        textArea.wrapTextProperty().bind(wrapText);

        // The pseudo-class is toggled on the wrapper, not the inner area, so stylesheets aimed at
        // the wrapper can show when its text has focus.
        textArea.focusedProperty().addListener((observable, wasFocused, isFocused) ->
                pseudoClassStateChanged(Styles.FOCUSED_PSEUDO_CLASS, isFocused));
    }

    public TA getTextArea() {
        return textArea;
    }

    public BooleanProperty wrapTextProperty() {
        return wrapText;
    }

    public boolean isWrapText() {
        return wrapText.get();
    }

    public void setWrapText(boolean value) {
        wrapText.set(value);
    }

    public ObservableValue<String> textProperty() {
        return textArea.textProperty();
    }

    public String getText() {
        return textArea.getText();
    }

    public String getText(int start, int end) {
        return textArea.getText(start, end);
    }

    /**
     * A single int argument is a paragraph index, while two ints are character offsets; the
     * overloads are easy to confuse.
     */
    public String getText(int paragraph) {
        return textArea.getText(paragraph);
    }

    public String getText(IndexRange range) {
        return textArea.getText(range);
    }

    public int getLength() {
        return textArea.getLength();
    }

    public BooleanProperty editableProperty() {
        return textArea.editableProperty();
    }

    public boolean isEditable() {
        return textArea.isEditable();
    }

    public void setEditable(boolean value) {
        textArea.setEditable(value);
    }

    public EventStream<List<PlainTextChange>> multiPlainChanges() {
        return textArea.multiPlainChanges();
    }

    public ObservableValue<Integer> caretPositionProperty() {
        return textArea.caretPositionProperty();
    }

    public int getCaretPosition() {
        return textArea.getCaretPosition();
    }

    public Optional<Bounds> getCaretBounds() {
        return textArea.getCaretBounds();
    }

    public Var<Caret.CaretVisibility> showCaretProperty() {
        return textArea.showCaretProperty();
    }

    public void requestFollowCaret() {
        textArea.requestFollowCaret();
    }

    public void moveTo(int pos) {
        textArea.moveTo(pos);
    }

    public void setStyleSpans(int from, StyleSpans<? extends S> styleSpans) {
        textArea.setStyleSpans(from, styleSpans);
    }

    public void setStyleSpans(int paragraph, int from, StyleSpans<? extends S> styleSpans) {
        textArea.setStyleSpans(paragraph, from, styleSpans);
    }

    public void setParagraphStyle(int paragraph, PS paragraphStyle) {
        textArea.setParagraphStyle(paragraph, paragraphStyle);
    }

    public void clear() {
        textArea.clear();
    }

    /**
     * Replaces the full range from 0 to getLength() in one edit; on an empty area that range is 0
     * to 0, so this becomes a plain insert.
     */
    public void replaceAll(StyledDocument<PS, String, S> styledDocument) {
        textArea.replace(0, getLength(), styledDocument);
    }

    public void append(String seg, S style) {
        textArea.append(seg, style);
    }

    public void append(StyledDocument<PS, String, S> document) {
        textArea.append(document);
    }

    public void insertText(int position, String text) {
        textArea.insertText(position, text);
    }

    public void insertText(int paragraphIndex, int columnPosition, String text) {
        textArea.insertText(paragraphIndex, columnPosition, text);
    }

    public void copy() {
        textArea.copy();
    }

    public void paste() {
        textArea.paste();
    }

    public ObservableValue<IndexRange> selectionProperty() {
        return textArea.selectionProperty();
    }

    public IndexRange getSelection() {
        return textArea.getSelection();
    }

    public void selectRange(int anchor, int caretPosition) {
        textArea.selectRange(anchor, caretPosition);
    }

    /**
     * Takes paragraph and column pairs instead of absolute offsets; the caret ends at the second
     * pair.
     */
    public void selectRange(int anchorParagraph, int anchorColumn, int caretPositionParagraph, int caretPositionColumn) {
        textArea.selectRange(anchorParagraph, anchorColumn, caretPositionParagraph, caretPositionColumn);
    }

    public void replaceSelection(String replacement) {
        textArea.replaceSelection(replacement);
    }

    public void replaceSelection(StyledDocument<PS, String, S> replacement) {
        textArea.replaceSelection(replacement);
    }

    public LiveList<Paragraph<PS, String, S>> getParagraphs() {
        return textArea.getParagraphs();
    }

    public IntFunction<? extends Node> getParagraphGraphicFactory() {
        return textArea.getParagraphGraphicFactory();
    }

    public void setParagraphGraphicFactory(IntFunction<? extends Node> factory) {
        textArea.setParagraphGraphicFactory(factory);
    }

    public LiveList<Paragraph<PS, String, S>> getVisibleParagraphs() {
        return textArea.getVisibleParagraphs();
    }

    /**
     * Turns an absolute offset into a paragraph and column; the bias decides which side is chosen
     * when the offset sits on a paragraph boundary.
     */
    public TwoDimensional.Position offsetToPosition(int charOffset, TwoDimensional.Bias bias) {
        return textArea.offsetToPosition(charOffset, bias);
    }
}
