/*
 * Root of the overlay settings: an ordered list of element settings whose order
 * OverlayConfigApplier follows when it orders elements. Elements the list does not name are
 * dropped.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.util.List;

public class OverlayConfig
{
    private List<ElementConfig> elementConfigs;

    public void setElementConfigs(List<ElementConfig> elementConfigs)
    {
        this.elementConfigs = elementConfigs;
    }

    public List<ElementConfig> getElementConfigs()
    {
        return elementConfigs;
    }

    /**
     * Returns the first element setting with that exact name, or null if none matches.
     */
    public ElementConfig getElementConfig(String elementName)
    {
        for (ElementConfig elementConfig : elementConfigs) {
            if (elementConfig.getName().equals(elementName)) {
                return elementConfig;
            }
        }
        return null;
    }
}
