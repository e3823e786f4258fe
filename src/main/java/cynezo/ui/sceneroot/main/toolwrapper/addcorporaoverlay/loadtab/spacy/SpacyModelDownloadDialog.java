/*
 * Wraps a JavaFX dialog around the FXML-loaded download view and offers a single Close button. The
 * constructor themes and sizes the pane, loads the view, and hands the forPymusas flag and model
 * list to the view's controller. That same flag picks the heading key for both the dialog title
 * and the view's heading label. showAndWait blocks until the dialog is closed.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.IOException;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.DialogHandler;
import cynezo.ui.util.i18n.I18n;

public class SpacyModelDownloadDialog {

    private final Dialog<Void> dialog = new Dialog<>();

    public SpacyModelDownloadDialog(boolean forPymusas, List<DownloadableSpacyModel> downloadableModels) throws IOException {
        dialog.initOwner(CyneZoXApplication.getStage());
        dialog.setResizable(true);

        dialog.titleProperty().bind(I18n.getMessageProperty(forPymusas ? "tagging.semanticTaggers.heading"
                                                                       : "tagging.grammaticalTaggers.heading"));
        // Binding rather than copying keeps the pane's font size in step with the preference while
        // the dialog is open.
        dialog.getDialogPane().styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        dialog.getDialogPane().getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);
        DialogHandler.limitInitialSize(dialog.getDialogPane());
        dialog.getDialogPane().setId("spacy-model-download-dialog");
        ControlledFxml<SpacyModelDownloadDialogView, Parent> fxml = new ControlledFxml<>(SpacyModelDownloadDialogView.class, "SpacyModelDownloadDialog.fxml");
        dialog.getDialogPane().setContent(fxml.getRoot());
        // The controller's injected controls exist only once ControlledFxml has loaded the file,
        // so setUp can run only after that.
        fxml.getController().setUp(forPymusas, downloadableModels);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }

    public void showAndWait() {
        dialog.showAndWait();
    }
}
