package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.util.ButtonUtil;
import cynezo.util.BindingUtil;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * Factory for creating buttons that fold and hide a section of text
 */
public class FoldableSectionsGraphicFactory implements IntFunction<Node> {

    /**
     * Returns whether a CSS style has the collapse style class
     */
    private static final Predicate<Collection<String>> isFoldedCheck = classes -> classes != null && classes.contains("collapse");

    private final StyleClassedTextArea textArea;
    /**
     * Returns whether a CSS style has the foldable style class
     */
    private final Predicate<Collection<String>> isFoldableCheck;

    private final ReadOnlyIntegerWrapper numberOfFoldedSectionsProperty = new ReadOnlyIntegerWrapper(0);

    /**
     *
     * @param textArea The StyleClassedTextArea that has the foldable sections
     * @param isFoldableCheck Returns whether a CSS style has the foldable style class
     */
    public FoldableSectionsGraphicFactory(StyleClassedTextArea textArea, Predicate<Collection<String>> isFoldableCheck) {
        this.textArea = textArea;
        this.isFoldableCheck = isFoldableCheck;
    }

    /**
     * Property that is updated to the number of currently folded sections of text
     */
    public ReadOnlyIntegerProperty getNumberOfFoldedSectionsProperty() {
        return numberOfFoldedSectionsProperty.getReadOnlyProperty();
    }

    /**
     * Fold all of the foldable sections of text
     */
    public void foldAll() {
        forEachFoldableSection(this::foldSectionFrom);
    }
    /**
     * Unfold all of the foldable sections of text
     */
    public void unfoldAll() {
        forEachFoldableSection(this::unfoldSectionFrom);
        assert numberOfFoldedSectionsProperty.get() == 0;
    }

    /**
     * Creates a fold/unfold button for a particular paragraph index that has a foldable paragraph style,
     * or returns null if the paragraph is not foldable
     * @param index The paragraph index to make a fold/unfold button for
     */
    @Override
    public Node apply(int index) {
        boolean isFoldable = isFoldableCheck.test(textArea.getParagraph(index).getParagraphStyle());
        // A section is a run of consecutive foldable paragraphs, and only its first paragraph gets
        // the button. Index 0 has no predecessor to test.
        if (isFoldable && (index-1 < 0 || !isFoldableCheck.test(textArea.getParagraph(index - 1).getParagraphStyle()))) {
            // Folded state is read from the collapse class on the paragraph after the start. A
            // section with no following paragraph counts as unfolded.
            boolean isFolded = index + 1 < textArea.getParagraphs().size() && isFoldedCheck.test(textArea.getParagraph(index + 1).getParagraphStyle());
            Button foldButton = ButtonUtil.createButton(new FontSizeFontIcon(isFolded ? "fas-ellipsis-h" : "fas-caret-up"), "fold-button");
            foldButton.setOnAction(actionEvent -> {
                if (isFolded) {
                    unfoldSectionFrom(index);
                } else {
                    foldSectionFrom(index);
                }
            });
            HBox foldButtonContainer = new HBox(foldButton);
            foldButtonContainer.getStyleClass().add("fold-button-container");
            foldButtonContainer.setMaxWidth(Double.MAX_VALUE);
            // keep the width the same as the parent's width
            ReadOnlyObjectProperty<Bounds> parentBoundsProperty = BindingUtil.mapToCollapsedPropertyHandlingNull(foldButtonContainer.parentProperty(), Node::layoutBoundsProperty);
            // Before the container is attached its parent is null, so the width falls back to 0.
            foldButtonContainer.prefWidthProperty().bind(BindingUtil.mapToProperty(parentBoundsProperty, layoutBounds -> layoutBounds == null ? 0 : layoutBounds.getWidth()));
            return foldButtonContainer;
        } else {
            return null;
        }
    }

    /**
     * Calls the function once per section start, meaning a foldable paragraph at index 0 or one
     * that follows a non-foldable paragraph.
     */
    private void forEachFoldableSection(Consumer<Integer> functionOnStartParagraphIndex) {
        boolean wasFoldable = false;
        for (int i = 0; i < textArea.getParagraphs().size(); i++) {
            boolean isFoldable = isFoldableCheck.test(textArea.getParagraph(i).getParagraphStyle());
            if (isFoldable && !wasFoldable) {
                functionOnStartParagraphIndex.accept(i);
            }
            wasFoldable = isFoldable;
        }
    }
    private void unfoldSectionFrom(int startParagraph) {
        // Unfolds only a collapsed section, so the counter drops once per folded section and
        // unfoldAll leaves it at zero.
        if (startParagraph + 1 < textArea.getParagraphs().size() && isFoldedCheck.test(textArea.getParagraph(startParagraph + 1).getParagraphStyle())) {
            textArea.unfoldParagraphs(startParagraph);
            numberOfFoldedSectionsProperty.set(numberOfFoldedSectionsProperty.get() - 1);
        }
    }
    private void foldSectionFrom(int startParagraph) {
        // Folds only when a following paragraph exists and is not already collapsed, so the
        // counter rises once per section. The fold runs from the start through the last
        // consecutive foldable paragraph: start 3 with 4 and 5 foldable and 6 not gives i = 6 and
        // folds 3 to 5.
        if (startParagraph + 1 < textArea.getParagraphs().size() && !isFoldedCheck.test(textArea.getParagraph(startParagraph + 1).getParagraphStyle())) {
            int i = startParagraph + 1;
            while (i < textArea.getParagraphs().size() && isFoldableCheck.test(textArea.getParagraph(i).getParagraphStyle()))
                i++;
            textArea.foldParagraphs(startParagraph, i - 1);
            numberOfFoldedSectionsProperty.set(numberOfFoldedSectionsProperty.get() + 1);
        }
    }
}
