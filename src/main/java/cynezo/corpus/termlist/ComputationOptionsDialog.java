/*
 * Builds a resizable options dialog owned by the main stage and styled with the theme sheets and
 * the base font size. Its content and controller come from an FXML file, and the controller is set
 * up with the term list manager, token tag and maximum minimum frequency passed in. showAndWait
 * blocks until the dialog closes and returns the controller's ComputationOptions only when OK was
 * pressed.
 */
package cynezo.corpus.termlist;

import java.io.IOException;
import java.util.Optional;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import cynezo.corpus.TokenTag;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.DialogHandler;
import cynezo.ui.util.i18n.I18n;

public class ComputationOptionsDialog {
    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final ComputationOptionsDialogView dialogView;

    public ComputationOptionsDialog(TermListFileManager termListFileManager, TokenTag tokenTag, int maxMinFrequency) throws IOException, InterruptedException {
        dialog.initOwner(CyneZoXApplication.getStage());
        dialog.setResizable(true);
        // Title and font-size style are bound rather than set, so they follow later changes of
        // those properties.
        dialog.titleProperty().bind(I18n.getMessageProperty("computeTermList.optionsDialog.title"));
        dialog.getDialogPane().styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        dialog.getDialogPane().getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);
        DialogHandler.limitInitialSize(dialog.getDialogPane());
        dialog.getDialogPane().setId("term-list-computation-options-dialog");

        ControlledFxml<ComputationOptionsDialogView, Parent> dialogContent =
                new ControlledFxml<>(ComputationOptionsDialogView.class, "ComputationOptionsDialog.fxml");
        dialog.getDialogPane().setContent(dialogContent.getRoot());
        dialogView = dialogContent.getController();
        // The constructor arguments reach the controller here, before the dialog can be shown.
        dialogView.setUp(termListFileManager, tokenTag, maxMinFrequency);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    }

    public ComputationOptions showAndWait() {
        Optional<ButtonType> buttonTypeClicked = dialog.showAndWait();
        // An empty Optional, or any button other than OK, yields null, so callers must treat null
        // as a cancellation.
        return buttonTypeClicked.isPresent() && buttonTypeClicked.get() == ButtonType.OK ?
               dialogView.getResult() :
               null;
    }
}
