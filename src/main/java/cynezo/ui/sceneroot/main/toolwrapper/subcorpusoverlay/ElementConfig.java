/*
 * Settings for one element: its name, an optional display label and the ordered list of its
 * attribute settings. The setters fill them in, and OverlayConfigApplier reads them.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.util.List;

public class ElementConfig
    implements OverlayConfigPiece
{
    private String name, label;
    private List<AttributeConfig> attributeConfigs;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setAttributeConfigs(List<AttributeConfig> attributeConfigs)
    {
        this.attributeConfigs = attributeConfigs;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public List<AttributeConfig> getAttributeConfigs()
    {
        return attributeConfigs;
    }

    /**
     * Linear search by exact name that returns the first match, or null when no attribute has that
     * name. It needs the attribute list to have been set.
     */
    public AttributeConfig getAttributeConfig(String attributeName)
    {
        for (AttributeConfig attributeConfig : attributeConfigs) {
            if (attributeConfig.getName().equals(attributeName)) {
                return attributeConfig;
            }
        }
        return null;
    }
}
