/*
 * Opens the editing overlay for the given hopscotch by asking the combo box to load and show it.
 * If loading fails with an IOException, the user sees an error alert and the command then fails
 * with HandledException.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

/**
 * A {@link Command} that opens a hopscotch overlay for editing some given {@link Hopscotch}.
 */
public record OpenHopscotchEditorCommand(HopscotchComboBox hopscotchComboBox, Hopscotch hopscotch) implements Command {

    @Override
    public void execute() throws HandledException {
        try {
            hopscotchComboBox.openEditHopscotchOverlay(hopscotch);
        } catch (IOException e) {
            // The error is shown first, then the original IOException is wrapped so the failure
            // still reaches whoever invoked the command.
            Alerter.showErrorAndWait(I18n.getMessageProperty("hopscotchOverlay.errorOpening"), e);
            throw new HandledException(e);
        }
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.openedHopscotchEditor");
    }
}
