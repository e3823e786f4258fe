package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import javafx.scene.control.TableColumn;

/**
 * A table column whose values can be shown on a graph scale.
 */
public class ScaleValueColumn<S, T> extends TableColumn<S, T> {

	/**
	 * Set once when the column is created, so a column's scale never changes.
	 */
	private final ScaleProperties scaleProperties;

	public ScaleValueColumn(ScaleProperties scaleProperties) {
		this.scaleProperties = scaleProperties;
	}

	public ScaleProperties getScaleProperties() {
		return scaleProperties;
	}
}
