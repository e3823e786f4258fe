/*
 * Base for dialogs whose content and controller come from a ControlledFxml. The constructor sets
 * up a Dialog with its modality, owner, bound title, font-size style, stylesheets and content, and
 * keeps the controller in dialogView. showAndWait blocks on the dialog and asks the controller for
 * its result only when OK was chosen. The static limitInitialSize shrinks a dialog's window and
 * places it on the screen that holds the main stage, once the window is showing.
 */
package cynezo.ui.util;

import java.util.List;
import java.util.Optional;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.util.BindingUtil;

import org.apache.commons.lang3.SystemUtils;

public abstract class DialogHandler<C extends DialogController<R>, R>
{

	public static void limitInitialSize(DialogPane dialogPane)
	{
		final Stage dialogStage = (Stage) dialogPane.getScene().getWindow();
		BindingUtil.addTemporaryListenerAndFire(dialogStage.showingProperty(), () ->
		{
			final boolean isShowing = dialogStage.isShowing();
			if (isShowing)
			{
				final Stage mainStage = CyneZoXApplication.getStage();

				// try the zero-size match first then the overlapping match
				List<Screen> screens = Screen.getScreensForRectangle(mainStage.getX(), mainStage.getY(), 0, 0);
				if (screens.isEmpty())
				{
					screens = Screen.getScreensForRectangle(mainStage.getX(), mainStage.getY(), mainStage.getWidth(), mainStage.getHeight());
				}

				// When neither query finds a screen, the size is left alone and false is returned.
				if (screens.isEmpty())
				{
					System.err.println("Dialog is not on any screen.");
					return false;
				}

				final Screen screen = screens.get(0);
				final Rectangle2D screenBounds = screen.getVisualBounds();

				final double screenWidth = screen.getVisualBounds().getWidth();
				final double screenHeight = screen.getVisualBounds().getHeight();

				// keep the dialog within the screen, leaving some spare height
				final double dialogWidth = Math.min(dialogStage.getWidth(), screenWidth);
				// Example with visual bounds of 1920 by 1080 at the origin and a dialog of 800 by
				// 1200: the width stays 800 and the height becomes min(1200, 1030) = 1030.
				final double dialogHeight = Math.min(dialogStage.getHeight(), screenHeight - 50);

				dialogStage.setWidth(dialogWidth);
				dialogStage.setHeight(dialogHeight);

				// Centred horizontally; continuing the example, x = (1920 - 800) / 2 = 560.
				dialogStage.setX(screenBounds.getMinX() + (screenWidth - dialogWidth) / 2);
				// Vertically, one third of the free space goes above and two thirds below: y =
				// (1080 - 1030) / 3 ≈ 16.7.
				dialogStage.setY(screenBounds.getMinY() + (screenHeight - dialogHeight) / 3);
			}
			// The callback reports whether the stage was showing, so a hidden stage yields false
			// and nothing is resized.
			return isShowing;
		});
	}

	/**
	 * One dialog per handler; DialogUtil reads this field from the same package to set the default
	 * button.
	 */
	protected final Dialog<ButtonType> dialog = new Dialog<>();
	protected C dialogView;

	/**
	 * Uses application-modal as the default modality.
	 */
	public DialogHandler(
		final InternationalString title,
		final String cssId,
		final ControlledFxml<C, Parent> dialogContent)
	{
		this(Modality.APPLICATION_MODAL, title, cssId, dialogContent);
	}

	public DialogHandler(
		final Modality modality,
		final InternationalString title,
		final String cssId,
		final ControlledFxml<C, Parent> dialogContent)
	{
		dialog.initModality(modality);
		// An owner is set for application-modal dialogs, and on macOS for every modality.
		if (modality == Modality.APPLICATION_MODAL || SystemUtils.IS_OS_MAC)
		{
			dialog.initOwner(CyneZoXApplication.getStage());
		}
		dialog.setResizable(true);

		dialog.titleProperty().bind(title);

		dialog.getDialogPane().styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
		dialog.getDialogPane().getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);
		// Sizing only takes effect while the dialog window is showing.
		limitInitialSize(dialog.getDialogPane());
		dialog.getDialogPane().setId(cssId);
		dialog.getDialogPane().setContent(dialogContent.getRoot());
		// Kept so that showAndWait can read the controller's result.
		dialogView = dialogContent.getController();
	}

	public R showAndWait()
	{
		final Optional<ButtonType> buttonTypeClicked = dialog.showAndWait();

		// Any button other than OK, or an empty Optional, gives null instead of the controller's
		// result.
		final boolean okClicked = (buttonTypeClicked.isPresent() && buttonTypeClicked.get() == ButtonType.OK);
		return okClicked ? dialogView.getResult() : null;
	}

}
