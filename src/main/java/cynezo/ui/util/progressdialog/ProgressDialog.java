/*
 * Wraps a JavaFX Dialog whose content is loaded from ProgressDialog.fxml and driven by its
 * ProgressDialogView controller, which receives the heading and subheading. The owner, modality
 * and style setters pass straight to the Dialog, so they must be called before the dialog is
 * shown. Status, progress and close calls are queued onto the FX thread with Platform.runLater, so
 * a background task can call them directly.
 */
package cynezo.ui.util.progressdialog;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.DialogHandler;
import cynezo.ui.util.NullUtil;

public class ProgressDialog {
	
	private final Dialog<Void> dialog = new Dialog<>();
	private final ProgressDialogView dialogView;
	
	public ProgressDialog(String heading, String subheading,
			ButtonType... buttonTypes) {
		dialog.setTitle(heading);
		// The dialog's window takes the main stage's icons, so it shows the same icon as the main
		// window.
		DialogPane dialogPane = dialog.getDialogPane();
		((Stage)dialogPane.getScene().getWindow()).getIcons().setAll(
				CyneZoXApplication.getStage().getIcons());
		// A failed FXML load is rethrown unchecked, which keeps the constructor free of checked
		// exceptions and lets the final dialogView stay unassigned only when construction fails.
		try {
			ControlledFxml<ProgressDialogView, Parent> dialogContent =
					new ControlledFxml<>(
							ProgressDialogView.class, "ProgressDialog.fxml");
			dialogPane.setContent(dialogContent.getRoot());
			dialogPane.getButtonTypes().addAll(buttonTypes);
			dialogPane.setId("progress-dialog");
			// The font-size style is bound rather than copied, so a preference change applies
			// while the dialog is open.
			dialogPane.styleProperty().bind(
					PreferencesManager.getBaseFontSizeStyleProperty());
			dialogPane.getStylesheets().addAll(
					Styles.THEME_STYLESHEET,
					Styles.SPECIFICS_STYLESHEET);
			DialogHandler.limitInitialSize(dialogPane);
			dialogView = dialogContent.getController();
			// setUp reads the heading label's scene window, so it needs the content already placed
			// in the dialog pane.
			dialogView.setUp(heading, subheading);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public void initOwner(Window owner) {
		dialog.initOwner(owner);
	}
	
	public void initModality(Modality modality) {
		dialog.initModality(modality);
	}
	
	public void initStyle(StageStyle style) {
		dialog.initStyle(style);
	}
	
	public void setOnShown(EventHandler<DialogEvent> eventHandler) {
		dialog.setOnShown(eventHandler);
	}
	
	public void show() {
		dialog.show();
	}
	
	public void showAndWait() {
		dialog.showAndWait();
	}
	
	/**
	 * Returns the window of this progress dialog. May be <code>null</code>.
	 */
	public Window getWindow() {
		return NullUtil.convertNpeToNull(() ->
				dialog.getDialogPane().getScene().getWindow());
	}
	
	public Node lookupButton(ButtonType buttonType) {
		return dialog.getDialogPane().lookupButton(buttonType);
	}
	
	/**
	 * Updates the text in the progress dialog's status label.
	 * @param newStatus the text for the status label to display
	 */
	public void updateStatusLabel(String newStatus) {
		// Queued updates run on the FX thread in the order they were posted.
		Platform.runLater(() -> dialogView.updateStatusLabel(newStatus));
	}
	
	/**
	 * Updates the progress in the progress dialog's progress bar.
	 * @param newProgress a decimal value between 0.0 and 1.0 inclusive, or -1.0
	 *                    to show indeterminate progress
	 */
	public void updateProgressBar(double newProgress) {
		Platform.runLater(() -> dialogView.updateProgressBar(newProgress));
	}
	
	/**
	 * Closes the progress dialog on the FX thread.
	 */
	public void close() {
		// Queuing the close puts it behind any status or progress updates posted earlier.
		Platform.runLater(dialog::close);
	}
}
