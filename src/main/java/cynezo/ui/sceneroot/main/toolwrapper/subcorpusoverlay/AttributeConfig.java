/*
 * Holds the settings of one attribute for the subcorpus overlay: its name, the label shown for it,
 * its type, and the lists of values to place first or last. Each setter stores its value as given
 * and each getter returns it unchanged, with no checks, so a getter returns null until its setter
 * has run.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.util.List;

public class AttributeConfig
    implements OverlayConfigPiece
{
    private String name, label;
    private AttributeType type;
    private List<String> moveToBeginning, moveToEnd;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setType(AttributeType type)
    {
        this.type = type;
    }

    public void setMoveToBeginning(List<String> moveToBeginning)
    {
        this.moveToBeginning = moveToBeginning;
    }

    public void setMoveToEnd(List<String> moveToEnd)
    {
        this.moveToEnd = moveToEnd;
    }

    /**
     * This is the name that OverlayConfigPiece asks for.
     */
    @Override
    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public AttributeType getType()
    {
        return type;
    }

    /** Values to show first, in this order. */
    public List<String> getMoveToBeginning()
    {
        return moveToBeginning;
    }

    /** Values to show last, in this order. */
    public List<String> getMoveToEnd()
    {
        return moveToEnd;
    }
}
