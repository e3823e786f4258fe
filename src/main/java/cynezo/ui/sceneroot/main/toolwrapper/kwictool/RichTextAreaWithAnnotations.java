package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.text.TextFlow;
import javafx.util.Pair;

import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.util.IntRange;

import org.fxmisc.richtext.StyledTextArea;

/**
 * A rich text area whose text segments are styled with an inline style and style classes,
 * and which remembers the user annotations shown over character ranges of its text.
 */
public class RichTextAreaWithAnnotations extends StyledTextArea<String, Pair<String, List<String>>> {

    /**
     * Ranges may overlap, and the same annotation may be added over several ranges. The list is
     * kept in the order the annotations were added.
     */
    private final List<Pair<IntRange, UserAnnotation>> annotations = new ArrayList<>();

    public RichTextAreaWithAnnotations() {
        // The text starts empty. The default segment style has no inline style and no style
        // classes. Each segment gets its inline style and then all of its classes.
        super("", TextFlow::setStyle, new Pair<>("", List.of()), (text, style) -> {
            text.setStyle(style.getKey());
            text.getStyleClass().addAll(style.getValue());
        });
    }

    /**
     * Notes that the characters from {@code start} (inclusive) to {@code end} (exclusive) show {@code annotation}.
     */
    public void addAnnotation(Integer start, int end, UserAnnotation annotation) {
        annotations.add(new Pair<>(new IntRange(start, end), annotation));
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    /**
     * @return the distinct annotations shown over the character at {@code characterIndex}
     */
    public List<UserAnnotation> getAnnotationsAt(int characterIndex) {
        List<UserAnnotation> annotationsAt = new ArrayList<>();
        for (Pair<IntRange, UserAnnotation> annotation : annotations) {
            IntRange range = annotation.getKey();
            // The end is exclusive, so a range from 3 to 5 covers characters 3 and 4. The contains
            // check lists an annotation seen over several ranges only once.
            if (range.getStart() <= characterIndex && characterIndex < range.getEnd() && !annotationsAt.contains(annotation.getValue())) {
                annotationsAt.add(annotation.getValue());
            }
        }
        return annotationsAt;
    }
}
