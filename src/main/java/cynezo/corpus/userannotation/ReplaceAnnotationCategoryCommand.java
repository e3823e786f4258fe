/*
 * Swaps one annotation category for another in a corpus; the activity description names the new
 * category.
 */
package cynezo.corpus.userannotation;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.util.i18n.I18n;

public record ReplaceAnnotationCategoryCommand(Corpus corpus, AnnotationCategory originalCategory,
        AnnotationCategory newCategory) implements Command {
    @Override
    public void execute() {
        corpus.replaceAnnotationCategory(originalCategory, newCategory);
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.editedAnnotationCategory", newCategory.getName());
    }
}
