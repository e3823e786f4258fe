/*
 * Opens the overlay for creating an annotation category from the given combo box. An IOException
 * is shown to the user in an error dialog and then rethrown as a HandledException, so callers know
 * it has already been reported.
 */
package cynezo.corpus.userannotation;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public record OpenAnnotationCategoryCreatorCommand(AnnotationCategoryComboBox annotationCategoryComboBox) implements Command {

    @Override
    public void execute() throws HandledException {
        try {
            annotationCategoryComboBox.openCreateAnnotationCategoryOverlay();
        } catch (IOException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("annotations.categoryOverlay.errorOpeningCreator"), e);
            // Thrown only after the dialog closes, because showErrorAndWait blocks until then.
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.openedAnnotationCategoryCreator");
    }
}
