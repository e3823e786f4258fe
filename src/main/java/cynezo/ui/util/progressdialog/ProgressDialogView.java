package cynezo.ui.util.progressdialog;

import com.nativejavafx.taskbar.TaskbarProgressbar;
import com.nativejavafx.taskbar.TaskbarProgressbarFactory;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import cynezo.ui.node.RoundedProgressBar;
import cynezo.ui.util.PlatformUtil;
import cynezo.util.BindingUtil;

/**
 * Controller for ProgressDialog.fxml. setUp must be called once the content belongs to a scene
 * with a window.
 */
public class ProgressDialogView {
	
	private Stage dialogStage;
	private TaskbarProgressbar taskbarProgressBar;
	
	@FXML
	protected VBox content;
	@FXML
	protected Label heading;
	@FXML
	protected Label subheading;
	@FXML
	protected Label statusLabel;
	@FXML
	protected RoundedProgressBar progressBar;
	
	/**
	 * Initialises the contents of the dialog: storing the references to widgets
	 * and setting initial text values.
	 * @param headingText the text of the heading
	 * @param subheadingText the text of the subheading; the subheading is
	 *                       hidden if it is empty
	 */
	public void setUp(String headingText, String subheadingText) {
		// Throws NullPointerException if the heading is not yet in a scene with a window.
		dialogStage = (Stage)heading.getScene().getWindow();
		taskbarProgressBar =
				TaskbarProgressbarFactory.getTaskbarProgressbar(dialogStage);

		heading.setText(headingText);
		subheading.setText(subheadingText);
		
		/* Size the content box to reach the bottom edge of its lowest child,
		   plus the box's own top and bottom insets. */
		content.prefHeightProperty().bind(BindingUtil.createEagerProperty(() -> {
			// Recomputed whenever the children or their bounds change. For example, a lowest child
			// edge at 120 with insets 10 and 10 gives 140.
			double height = 0;
			for (Node child : content.getChildren()) {
				height = Math.max(height, child.getBoundsInParent().getMaxY());
			}
			height += content.getInsets().getTop()
					+  content.getInsets().getBottom();
			return height;
		}, BindingUtil.createListElementObservablesProperty(
				content.getChildren(), Node::boundsInParentProperty)));
		
		subheading.visibleProperty().bind(subheading.textProperty().isNotEmpty());
		// Tying managed to visible makes an empty subheading take no layout space either.
		subheading.managedProperty().bind(subheading.visibleProperty());
		
		PlatformUtil.runNowOrLater(() -> dialogStage.sizeToScene());
	}
	
	/**
	 * Updates the text in the progress dialog's status label.
	 * @param newStatus the text for the status label to display
	 */
	public void updateStatusLabel(String newStatus) {
		statusLabel.setText(newStatus);
		// Resizes the window so a longer status text is not clipped.
		PlatformUtil.runNowOrLater(() -> dialogStage.sizeToScene());
	}
	
	/**
	 * Updates the progress in the progress dialog's progress bar.
	 * @param newProgress a decimal value between 0.0 and 1.0 inclusive, or -1.0
	 *                    to show indeterminate progress
	 */
	public void updateProgressBar(double newProgress) {
		progressBar.setProgress(newProgress); // Accepts -1.0
		// The taskbar is updated only while the window is showing. Only exactly -1.0 selects the
		// indeterminate taskbar state.
		if (dialogStage.isShowing()) {
			// Taskbar progress is only updated while the window is shown
			if (newProgress == -1.0) {
				taskbarProgressBar.showIndeterminateProgress();
			} else {
				taskbarProgressBar.showCustomProgress(newProgress,
						TaskbarProgressbar.Type.NORMAL);
			}
		}
	}
}
