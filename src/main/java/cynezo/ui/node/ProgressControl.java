/*
 * Horizontal row of an icon, a RoundedProgressBar that takes all spare width, and an optional
 * cancel button. Progress, cancellability and the cancel action are the child controls' own
 * properties, so binding to them binds the children directly. The NamedArg constructor lets FXML
 * pass the icon code.
 */
package cynezo.ui.node;

import javafx.beans.NamedArg;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;

public class ProgressControl extends HBox {

	private final RoundedProgressBar progressBar;
	private final Button cancelButton;

	public ProgressControl(@NamedArg("iconCode") String iconCode) {

		this.setAlignment(Pos.CENTER);
		// Keeps children at their preferred height instead of stretching them to the row height.
		this.setFillHeight(false);
		// With pick-on-bounds off, clicks on the empty gaps of the row go to nodes behind it.
		this.setPickOnBounds(false);
		this.getStyleClass().add("progress-control");

		FontSizeFontIcon icon = new FontSizeFontIcon(iconCode);
		HBox iconContainer = new HBox(icon);
		iconContainer.getStyleClass().add("progress-control-icon-container");

		// Starts at 0 instead of the indeterminate progress of the no-argument constructor.
		this.progressBar = new RoundedProgressBar(0);
		this.progressBar.setMaxWidth(Double.MAX_VALUE);

		this.cancelButton = new Button("", new FontSizeFontIcon("fas-times"));
		// Visibility follows managed, so turning cancellable off both hides the button and frees
		// its layout space; cancellableProperty returns this managed property.
		this.cancelButton.visibleProperty().bind(this.cancelButton.managedProperty());
		this.cancelButton.setPickOnBounds(false);
		this.cancelButton.getStyleClass().addAll("cancel-button", "icon-button");
		this.cancelButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("cancelButton.tooltip")));

		this.getChildren().addAll(iconContainer, this.progressBar, this.cancelButton);

		// ALWAYS lets the bar take all width left after the icon container and the button.
		HBox.setHgrow(this.progressBar, Priority.ALWAYS);
	}

	/**
	 * @see ProgressBar#progressProperty()
	 */
	public DoubleProperty progressProperty() {
		return this.progressBar.progressProperty();
	}

	public BooleanProperty cancellableProperty() {
		// Setting this also drives the button's visibility through the binding made in the
		// constructor.
		return this.cancelButton.managedProperty();
	}

	public void setCancellable(boolean value) {
		this.cancellableProperty().set(value);
	}

	public boolean getCancellable() {
		return this.cancellableProperty().get();
	}

	public ObjectProperty<EventHandler<ActionEvent>> onCancelProperty() {
		// Handler runs when the cancel button fires.
		return this.cancelButton.onActionProperty();
	}

	public void setOnCancel(EventHandler<ActionEvent> value) {
		this.onCancelProperty().set(value);
	}

	public EventHandler<ActionEvent> getOnCancel() {
		return this.onCancelProperty().get();
	}
}
