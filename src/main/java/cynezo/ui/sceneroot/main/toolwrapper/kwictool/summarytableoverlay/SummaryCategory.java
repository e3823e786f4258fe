/*
 * Holds a fixed label and returns it from toString.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

public class SummaryCategory {
    
    private final String label;
    
    public SummaryCategory(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
