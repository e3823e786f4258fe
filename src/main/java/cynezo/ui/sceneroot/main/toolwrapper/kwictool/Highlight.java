package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.util.IntRange;

/**
 * A range of tokens in a KWIC cell to be drawn with a style class, or as a user annotation.
 *
 * @param range the token positions, relative to the first token of the cell
 * @param styleClass the style class of the highlighted text, or null
 * @param userAnnotation the annotation the highlight shows, or null
 */
public record Highlight(IntRange range, String styleClass, UserAnnotation userAnnotation) {

    public int getStart() {
        return range.getStart();
    }

    public int getEnd() {
        return range.getEnd();
    }

    /**
     * This returns a new highlight with the same style class and annotation and leaves this one
     * unchanged.
     */
    public Highlight move(int offset) {
        return new Highlight(range.move(offset), styleClass, userAnnotation);
    }

    /**
     * The result keeps the style class and annotation, with only the range clipped to the bounds.
     */
    public Highlight clip(int minStart, int maxEnd) {
        return new Highlight(range.clip(minStart, maxEnd), styleClass, userAnnotation);
    }
}
