package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

/**
 * How the values of a column are put on a graph scale: on a logarithmic or a linear scale, and whether smaller
 * values count as "more" (flipped), e.g. rank numbers or dispersion measures where 0 is the most even.
 */
public class ScaleProperties {
	/**
	 * Both flags are set once at construction and never change.
	 */
	public final boolean isLogarithmic;
	public final boolean isFlipped;

	public ScaleProperties(boolean isLogarithmic, boolean isFlipped) {
		this.isLogarithmic = isLogarithmic;
		this.isFlipped = isFlipped;
	}
}
