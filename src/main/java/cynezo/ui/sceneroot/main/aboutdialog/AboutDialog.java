/*
 * Builds an about dialog owned by the application's main stage, with a localized title, theme
 * stylesheets, a font-size binding and content loaded from FXML, and shows it on demand.
 */
package cynezo.ui.sceneroot.main.aboutdialog;

import java.io.IOException;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.DialogHandler;
import cynezo.ui.util.i18n.I18n;

public class AboutDialog {
    
    private final Dialog<Void> dialog = new Dialog<>();
    
    /**
     * The FXML content is loaded here, so a loading failure surfaces as an IOException from the
     * constructor before any dialog is shown.
     */
    public AboutDialog() throws IOException {
        dialog.initOwner(CyneZoXApplication.getStage());
        dialog.titleProperty().bind(I18n.getMessageProperty("about.title"));
        dialog.getDialogPane().styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        dialog.getDialogPane().getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);
        DialogHandler.limitInitialSize(dialog.getDialogPane());
        
        // Set ID for CSS
        dialog.getDialogPane().setId("about-dialog");
        
        dialog.getDialogPane().setContent(new ControlledFxml<>(AboutDialogView.class, "AboutDialog.fxml").getRoot());
        // OK is the dialog's only button. The result type is Void, so showAndWait gives callers
        // nothing back.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
    }
    
    /**
     * Blocks until the user closes the dialog.
     */
    public void showAndWait() {
        dialog.showAndWait();
    }
    
}
