/*
 * Lifecycle states of the key words overlay.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay;

public enum KeyWordsOverlayState {
	BLANK, LOADING_TABLE, COMPLETED, CANCELLED
}
