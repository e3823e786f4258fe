package cynezo.ui.util.progressdialog;

import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import cynezo.ui.CyneZoXApplication;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;

/**
 * An abstract task that, upon being called, creates an attached progress
 * dialog, performs productive work and then closes the dialog. The productive
 * work can be cancelled by the user, and must be implemented by the task's
 * subclass. The dialog only exists once the task is called, so methods that
 * use the dialog must not be called from the constructor of the implementing
 * class.
 */
public abstract class ProgressDialogTask<V> extends Task<V> {
	
	private final String heading;
	private final String subheading;
	private final Modality modality;
	/**
	 * A representation of the buttons, not the buttons themselves.
	 */
	private final ButtonType[] buttonTypes;
	/**
	 * Created on the FX thread when the task is called.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Defaults to a single Cancel button, the only button createDialog wires to cancellation.
	 */
	public ProgressDialogTask(String heading, String subheading, Modality modality) {
		this(heading, subheading, modality, ButtonType.CANCEL);
	}
	
	public ProgressDialogTask(String heading, String subheading, Modality modality,
			ButtonType... buttonTypes) {
		this.heading = heading;
		this.subheading = subheading;
		this.modality = modality;
		this.buttonTypes = buttonTypes;
	}
	
	/**
	 * Updates the text in the progress dialog's status label.
	 * @param newStatus the text for the status label to display
	 */
	public void updateStatusLabel(String newStatus) {
		// dialog is null until call() has created it.
		PlatformUtil.runNowOrLater(() -> dialog.updateStatusLabel(newStatus));
	}
	
	/**
	 * Updates the progress in the progress dialog's progress bar.
	 * @param newProgress a decimal value between 0.0 and 1.0 inclusive, or -1.0
	 *                    to show indeterminate progress
	 */
	public void updateProgressBar(double newProgress) {
		PlatformUtil.runNowOrLater(() -> dialog.updateProgressBar(newProgress));
	}
	
	/**
	 * The work to be done in the background.
	 */
	@Override
	protected abstract V execute();
	
	public Node lookupButton(ButtonType buttonType) {
		return dialog.lookupButton(buttonType);
	}
	
	/**
	 * Closes the progress dialog attached to this task.
	 */
	protected void closeDialog() {
		Window window = dialog.getWindow();
		if (window != null) {
			// Removes the handler that consumed close requests, so the window can be closed again.
			window.setOnCloseRequest(dialogEvent -> {});
		}
		dialog.close();
	}
	
	@Override
	protected final V call() throws Exception {
		// The dialog exists before execute() runs, so status and progress updates always have a
		// target.
		createDialog();
		try {
			return super.call();
		} finally {
			// Runs on success, exception and cancellation alike.
			PlatformUtil.runNowOrLater(this::closeDialog);
		}
	}
	
	private void createDialog() {
		// Blocks until the FX thread has built and shown the dialog, so dialog is assigned before
		// any work starts.
		PlatformUtil.runOnFxThreadAndWait(() -> {
			dialog = new ProgressDialog(heading, subheading, buttonTypes);
			dialog.initModality(modality);
			// An owner is set for application-modal dialogs and on macOS. In every other case the
			// dialog has no owner.
			if (modality == Modality.APPLICATION_MODAL
					|| SystemUtils.IS_OS_MAC) {
				dialog.initOwner(CyneZoXApplication.getStage());
			}
			if (modality != Modality.APPLICATION_MODAL) {
				dialog.initStyle(StageStyle.DECORATED);
			}
			dialog.show();
			// The user may only close the dialog through its buttons
			dialog.getWindow().setOnCloseRequest(Event::consume);
			Node cancelButton = dialog.lookupButton(ButtonType.CANCEL);
			if (cancelButton != null) {
				// An event filter consumes the action before the button's default handling, so
				// Cancel does not close the dialog. The dialog stays open with a cancellation
				// status until call() closes it.
				cancelButton.addEventFilter(ActionEvent.ACTION, actionEvent -> {
					ProgressDialogTask.this.cancel();
					disableAllButtons();
					updateStatusLabel(
							I18n.getMessage("progressDialog.beginningCancellation"));
					updateProgressBar(-1D);
					actionEvent.consume();
				});
			}
		});
	}
	
	protected void disableAllButtons() {
		// Button types with no button in the pane map to null and are dropped. Each button found
		// is assumed to be a Button.
		List<Button> buttons = CollectionUtil.mapAndFilterOutNull(
					Arrays.asList(buttonTypes),
					buttonType -> (Button)dialog.lookupButton(buttonType));
		buttons.forEach(button -> button.setDisable(true));
	}
}
