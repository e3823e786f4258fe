/*
 * Kinds of value a table column can hold, as reported by getColumnType.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

public enum ColumnType {
    TOKENS, CONTEXT_TOKENS, STRING, NUMBER, DATE
}
