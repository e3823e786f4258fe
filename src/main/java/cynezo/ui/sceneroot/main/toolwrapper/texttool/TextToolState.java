package cynezo.ui.sceneroot.main.toolwrapper.texttool;

/**
 * Enum to keep track of the {@link TextToolView}'s state with respect to loading and searching.
 */
public enum TextToolState {
    BLANK,
    LOADING,
    LOADED,
    SEARCHING,
    SEARCHED,
    CANCELLED,
    FAILED
}
