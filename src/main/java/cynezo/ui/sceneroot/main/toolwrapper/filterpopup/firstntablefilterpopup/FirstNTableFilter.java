package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.Filter;

/**
 * Filter table to use only the n first rows. If no order is specified then a random set is returned.
 * @param column optional column to order the table with
 * @param n number of rows to return
 * @param <S> class of the elements of the table
 */
public record FirstNTableFilter<S extends Serializable> (TableColumn<S, ?> column, int n) implements Filter {

    /**
     * Returns at most n rows, either in random order or ascending by the given column's values.
     */
    public Stream<S> apply(ColumnFilterTable<S> table){
        Stream<S> filteredRows;
        if (column() == null) { // random order
            // Shuffles a copy so the table's own row list keeps its order; each call draws a new
            // random selection.
            List<S> shuffledRows = new ArrayList<>(table.filteredAndSortedRows);
            Collections.shuffle(shuffledRows);
            filteredRows = shuffledRows.stream();
        } else { // order by the comparator of the given column
            filteredRows = table.filteredAndSortedRows.stream().sorted(getComparator(table, column()));
        }
        // If n exceeds the row count, all rows are returned; a negative n makes Stream.limit throw
        // IllegalArgumentException.
        return filteredRows.limit(n());
    }

    private <U> Comparator<S> getComparator(ColumnFilterTable<S> table, TableColumn<S, U> column){
        // generic helper so the column's value type can be named
        Function<S, U> valueFactory = table.getColumnValueFactory(column);
        // Compares rows by their cell values with the column's own comparator, matching an
        // ascending sort on that column.
        return Comparator.comparing(valueFactory, column.getComparator());
    }

}
