/*
 * Contract for an overlay over a tool that can be cancelled and closed.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

public interface ToolOverlayView {
    void cancelAndClose();
}
