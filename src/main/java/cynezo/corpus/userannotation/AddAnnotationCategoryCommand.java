/*
 * Adds a given annotation category to a corpus when executed, and describes that activity through
 * a localized message that includes the category's name.
 */
package cynezo.corpus.userannotation;

import cynezo.command.Command;
import cynezo.corpus.Corpus;
import cynezo.ui.util.i18n.I18n;

public record AddAnnotationCategoryCommand(Corpus corpus, AnnotationCategory newCategory) implements Command {
	@Override
	public void execute() {
		corpus.addAnnotationCategory(newCategory);
	}

	@Override
	public String getActivityDescription() {
		return I18n.getMessage("activity.addedAnnotationCategory", newCategory.getName());
	}
}
