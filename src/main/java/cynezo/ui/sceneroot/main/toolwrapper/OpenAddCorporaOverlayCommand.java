/*
 * Command that loads the add-corpora overlay from its FXML file, sets up the overlay's controller
 * with the wrapper view, then shows the overlay's root on that wrapper view.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.IOException;

import javafx.scene.Parent;

import cynezo.command.Command;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaOverlayView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;

public record OpenAddCorporaOverlayCommand(ToolWrapperView toolWrapperView) implements Command {

    @Override
    public void execute() throws IOException {
        // If loading the FXML fails, the IOException leaves execute unhandled, with no alert shown
        // here.
        ControlledFxml<AddCorporaOverlayView, Parent> overlay = new ControlledFxml<>(AddCorporaOverlayView.class, "AddCorporaOverlay.fxml");
        AddCorporaOverlayView overlayView = overlay.getController();
        overlayView.setUp(toolWrapperView);
        toolWrapperView.setOverlay(overlayView, overlay.getRoot());
    }

    @Override
    public String getActivityDescription() {
        return I18n.getMessage("activity.openedAddCorporaOverlay");
    }
}
