package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

/**
 * The overall state of the Words Tool.
 */
public enum WordsToolState {

    /**
     * The Words tool has not yet been applied.
     */
    BLANK,

    /**
     * The Words tool has been applied and the table is being populated.
     */
    LOADING_TABLE,

    /**
     * The Words tool has been applied and the table has been populated.
     */
    COMPLETED,

    /**
     * The Words tool was applied, but then the user cancelled before it finished,
     * so the table might be only partially populated.
     */
    CANCELLED;
}
