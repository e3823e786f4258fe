/*
 * Immutable values for one point of the lollipop graph, as LollipopGraphData fills them in.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

public class LollipopGraphTermDatum {
	public final String term;
	public final String tooltip;
	public final double length;
	public final double size;
	public final double shade;
	public final double yPosition;
	/**
	 * True for points chosen as lollipops; isSelected can be true only for these, and marks the
	 * ones taken from the table selection.
	 */
	public final boolean isLollipop;
	public final boolean isSelected;

	public LollipopGraphTermDatum(String term, String tooltip, double length, double size, double shade, double yPosition, boolean isLollipop, boolean isSelected) {
		this.term = term;
		this.tooltip = tooltip;
		this.length = length;
		this.size = size;
		this.shade = shade;
		this.yPosition = yPosition;
		this.isLollipop = isLollipop;
		this.isSelected = isSelected;
	}
}
