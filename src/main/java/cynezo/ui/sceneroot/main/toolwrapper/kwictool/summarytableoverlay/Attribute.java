/*
 * Summary category that pairs a display label with one element name and one attribute name.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

public class Attribute extends SummaryCategory {

    public final String elementName;
    public final String attributeName;

    public Attribute(String label, String elementName, String attributeName) {
        super(label);
        this.elementName = elementName;
        this.attributeName = attributeName;
    }
}
