/*
 * Snapshot of a table column's sort comparator and sort direction; the one-argument constructor
 * reads both from the column.
 */
package cynezo.ui.util;

import java.util.Comparator;

import javafx.scene.control.TableColumn;

public record TableColumnSorting<S, T> (TableColumn<S, T> column, Comparator<T> comparator,
		TableColumn.SortType sortType)
{

	public TableColumnSorting(final TableColumn<S, T> column)
	{
		this(column, column.getComparator(), TableViewUtil.getSortType(column));
	}
}
