/*
 * FontIcon whose icon literal can follow an observable string, and whose iconSize property is
 * swapped for a plain styleable integer property. Binding attaches a change listener through a
 * ListenerManager and applies the current value at once; unbinding detaches every listener the
 * manager holds.
 */
package cynezo.ui.node;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.SimpleStyleableIntegerProperty;

import cynezo.util.ListenerManager;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

public class FontSizeFontIcon extends FontIcon {

	private final ListenerManager listenerManager = new ListenerManager();
	private ObservableValue<String> boundObservableIconCode = null;

	public FontSizeFontIcon() {
	}

	public FontSizeFontIcon(String iconCode) {
		super(iconCode);
	}

	public FontSizeFontIcon(Ikon iconCode) {
		super(iconCode);
	}

	public FontSizeFontIcon(ObservableValue<String> observableIconCode) {
		this.bindIconCode(observableIconCode);
	}

	public void bindIconCode(ObservableValue<String> observableIconCode) {
		this.boundObservableIconCode = observableIconCode;
		this.listenerManager.attach(this.boundObservableIconCode, (obs, oldIconCode, newIconCode) -> {
			this.setIconLiteral(newIconCode);
		});
		// Applies the current value now, since the change listener only reacts to later changes.
		this.setIconLiteral(this.boundObservableIconCode.getValue());
	}

	public void unbindIconCode() {
		this.listenerManager.detachAll();
		this.boundObservableIconCode = null;
	}

	@Override
	public IntegerProperty iconSizeProperty() {
		// The swap happens only once; later calls return the same replacement property.
		if(iconSize == null) {
			// create the default property, then replace it with a simple styleable one using its metadata
			super.iconSizeProperty();
			// Copies the original property's CSS metadata, name and current value, so stylesheet
			// rules for the icon size still reach the replacement.
			iconSize = new SimpleStyleableIntegerProperty(iconSize.getCssMetaData(), this, iconSize.getName(), iconSize.getValue());
		}
		return this.iconSize;
	}
}
