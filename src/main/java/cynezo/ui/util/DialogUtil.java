/*
 * Marks one button of a dialog as its default, either on a plain Dialog or on a DialogHandler's
 * dialog.
 */
package cynezo.ui.util;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

public class DialogUtil
{

	public static <C extends DialogController<R>, R> void setDefaultButton(
		final DialogHandler<C, R> dialogHandler,
		final ButtonType defaultButtonType)
	{
		setDefaultButton(dialogHandler.dialog, defaultButtonType);
	}

	public static <R> void setDefaultButton(final Dialog<R> dialog, final ButtonType defaultButtonType)
	{
		final DialogPane dialogPane = dialog.getDialogPane();

		// Checked only when assertions are enabled; otherwise an absent type leaves every button
		// non-default.
		assert dialogPane.getButtonTypes().contains(defaultButtonType);

		for (final ButtonType buttonType : dialogPane.getButtonTypes())
		{
			final Button button = (Button) dialogPane.lookupButton(buttonType);
			// Clears the flag on every other button, so at most one button stays default.
			button.setDefaultButton(buttonType == defaultButtonType);
		}
	}
}
