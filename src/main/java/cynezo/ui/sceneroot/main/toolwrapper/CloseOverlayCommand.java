/*
 * Closes the overlay currently shown in a tool wrapper and reports a localized description of that
 * action, chosen by the overlay's concrete type. execute only calls the wrapper's removeOverlay
 * with no argument. The overlayView component is read only by getActivityDescription, to pick the
 * message key.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import cynezo.command.Command;
import cynezo.corpus.userannotation.AnnotationCategoryOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.editcorpusoverlay.EditCorpusOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.SharedCollocatesOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay.SummaryTableOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.SubcorpusOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay.SupraunitOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.HopscotchOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay.KeyWordsOverlayView;
import cynezo.ui.util.i18n.I18n;

public record CloseOverlayCommand(ToolWrapperView toolWrapperView,
                                  ToolOverlayView overlayView) implements Command {

    @Override
    public void execute() {
        // The overlay is not passed, so whatever the wrapper holds as its overlay is removed, and
        // overlayView affects only the description.
        toolWrapperView.removeOverlay();
    }

    @Override
    public String getActivityDescription() {
        // The checks run in order and the first matching type wins. The creator/editor variants
        // pick their key from isForCreating: a subcorpus overlay opened for creating yields
        // activity.closedSubcorpusCreator, and one opened for editing yields
        // activity.closedSubcorpusEditor.
        if (overlayView instanceof AddCorporaOverlayView) {
            return I18n.getMessage("activity.closedCorpusLoader");
        } else if (overlayView instanceof SubcorpusOverlayView) {
            return I18n.getMessage(((SubcorpusOverlayView) overlayView).isForCreating() ? "activity.closedSubcorpusCreator" :
                                           "activity.closedSubcorpusEditor");
        } else if (overlayView instanceof SupraunitOverlayView) {
            return I18n.getMessage(((SupraunitOverlayView) overlayView).isForCreating() ? "activity.closedSupraunitCreator" :
                                           "activity.closedSupraunitEditor");
        } else if (overlayView instanceof HopscotchOverlayView) {
            return I18n.getMessage(((HopscotchOverlayView) overlayView).isForCreating() ? "activity.closedHopscotchCreator" :
                                           "activity.closedHopscotchEditor");
        } else if (overlayView instanceof SummaryTableOverlayView) {
            return I18n.getMessage("activity.closedKwicSummaryTable");
        } else if (overlayView instanceof SharedCollocatesOverlayView) {
            return I18n.getMessage("activity.closedSharedCollocatesOverlay");
        } else if (overlayView instanceof KeyWordsOverlayView) {
            return I18n.getMessage("activity.closedKeywordsTable");
        } else if (overlayView instanceof EditCorpusOverlayView) {
            return I18n.getMessage("activity.closedCorpusEditor");
        } else {
            // Any overlay type not matched above ends up here. With assertions enabled, a type
            // other than AnnotationCategoryOverlayView fails the assert; without them it is still
            // reported with the annotation category creator message.
            assert overlayView instanceof AnnotationCategoryOverlayView;
            return I18n.getMessage("activity.closedAnnotationCategoryCreator");
        }
    }
}
