/*
 * Holds a TextRow together with tooltip text, size, shade and x/y coordinates in public mutable
 * fields; the constructor only copies its arguments.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

public class TextGraphNode {

    public TextRow textRow;
    public String tooltipText;
    public double size;
    public double shade;
    public double x;
    public double y;

    public TextGraphNode(TextRow textRow, String tooltipText, double size, double shade, double x, double y) {
        this.textRow = textRow;
        this.tooltipText = tooltipText;
        this.size = size;
        this.shade = shade;
        this.x = x;
        this.y = y;
    }
}
