package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

/**
 * The stages of a search in the KWIC tool: first the hit statistics are loaded, then the concordance lines.
 */
public enum KwicSearchState {
    BLANK,
    LOADING_STATS,
    LOADING_CONCORDANCE,
    COMPLETED,
    /**
     * A cancel during LOADING_STATS leads here; a later cancel leads to CANCELLED_WITH_STATS.
     */
    CANCELLED_WITHOUT_STATS,
    CANCELLED_WITH_STATS,
    FAILED
}
