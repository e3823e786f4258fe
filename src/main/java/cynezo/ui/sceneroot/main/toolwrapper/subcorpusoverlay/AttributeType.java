/*
 * Kinds of attribute value; STRING is used when none is configured.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

public enum AttributeType
{
    STRING,
    INTEGER,
    REAL,
    DATE
}
