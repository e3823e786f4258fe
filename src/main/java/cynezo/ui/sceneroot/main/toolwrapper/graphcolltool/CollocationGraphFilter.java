package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.Filter;

/**
 * Filter graph collocation to limit the number of single and shared collocates.
 * @param singleCollocates number of single collocates to keep
 * @param sharedCollocates number of shared collocates to keep
 */
public record CollocationGraphFilter(int singleCollocates, int sharedCollocates) implements Filter {
}
