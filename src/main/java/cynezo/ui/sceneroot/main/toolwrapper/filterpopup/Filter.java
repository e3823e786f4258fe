package cynezo.ui.sceneroot.main.toolwrapper.filterpopup;

/**
 * Interface for filters in the UI.
 */
public interface Filter {
}
