/*
 * Marker type for tool views that are also column-filterable; it adds no members of its own.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

public interface FilterableToolView<T> extends ToolView, Filterable<T> {
}
