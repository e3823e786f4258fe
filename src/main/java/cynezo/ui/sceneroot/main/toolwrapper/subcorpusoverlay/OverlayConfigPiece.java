/*
 * Common name accessor that lets one routine filter and order both element and attribute settings.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

public interface OverlayConfigPiece
{
    String getName();
}
