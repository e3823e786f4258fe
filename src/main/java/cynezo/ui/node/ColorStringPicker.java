/*
 * Pairs a validated text field with a ColorPicker so a color can be typed as a string or chosen
 * visually, and exposes the last string that parsed as a read-only property. Text edits flow into
 * the string property and the picker. Picker changes are written back as text unless the text
 * already parses to the same color, which keeps the two listeners from feeding each other. Any
 * focus change resets the text to the last string that parsed.
 */
package cynezo.ui.node;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.util.ColorUtils;
import cynezo.util.BindingUtil;

public class ColorStringPicker extends HBox {

	private final ReadOnlyStringWrapper colorStringProperty = new ReadOnlyStringWrapper();
	private final ValidatedTextField textField = new ValidatedTextField();
	private final ColorPicker colorPicker = new ColorPicker();

	public ColorStringPicker() {
		getStyleClass().add("color-string-picker");
		this.colorPicker.setPickOnBounds(false);
		this.textField.setValidator(s -> {
			return ColorUtils.isValidColorString(s);
		});
		// A string that fails to parse throws IllegalArgumentException and is ignored, so the
		// string property and the picker keep their last valid values while the user types.
		BindingUtil.addEagerListenerAndFire(this.textField.textProperty(), () -> {
			try {
				Color color = ColorUtils.parseColor(this.textField.getText());
				this.colorStringProperty.setValue(this.textField.getText());
				this.colorPicker.setValue(color);
			} catch (IllegalArgumentException e) {
				//invalid string - do nothing
			}
		});
		this.colorPicker.valueProperty().addListener(obs -> {
			try {
				// This check keeps text the user typed, such as a color name, from being rewritten
				// in hex form when the picker was itself set from that text.
				if(ColorUtils.parseColor(this.textField.getText()).equals(this.colorPicker.getValue())) {
					//already equals - don't need to do anything
					return;
				}
			} catch(IllegalArgumentException e) {
				//invalid string - do nothing
			}
			this.textField.setText(ColorUtils.toCustomNameHexOrRgbaString(this.colorPicker.getValue()));
		});
		this.textField.focusedProperty().addListener(obs -> {
			// Runs on both gaining and losing focus, so an unparseable entry is discarded and the
			// last valid string is restored.
			this.textField.setText(this.colorStringProperty.get());
		});
		this.getChildren().addAll(this.textField, this.colorPicker);
	}
	
	public void setText(String text) {
		this.textField.setText(text);
	}
	
	public ReadOnlyStringProperty getStringProperty() {
		return this.colorStringProperty.getReadOnlyProperty();
	}

	public String getString() {
		return this.colorStringProperty.get();
	}
}
