/*
 * Deletes an annotation category from a corpus as a command. The flag decides whether the
 * category's annotations are deleted too, and it also picks the ending of the activity
 * description.
 */
package cynezo.corpus.userannotation;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.util.i18n.I18n;

public record DeleteAnnotationCategoryCommand(Corpus corpus, AnnotationCategory annotationCategory, boolean deleteAnnotations) implements Command {

    @Override
    public void execute() {
        corpus.deleteAnnotationCategory(annotationCategory, deleteAnnotations);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.deletedAnnotationCategory", annotationCategory.getName())
                + (deleteAnnotations ? I18n.getMessage("activity.deletedAnnotationCategory.andAnnotations")
                : I18n.getMessage("sentenceEnd"));
    }
}
