/*
 * Contract for tool views whose table rows can be filtered column by column, plus static helpers
 * that add or remove a column filter on a ColumnFilterTable. Each helper increments a shared
 * filtering-process counter when work starts. They build filters and recompute the combined
 * predicate off the FX thread, and change the table only on the FX thread. The filter for a column
 * is registered on the table before the combined predicate is computed, so the predicate includes
 * the change.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.Serializable;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.util.PlatformUtil;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;

public interface Filterable<T> {
    /**
     * Asynchronous version. The filter is created off the FX thread and registered on the FX
     * thread, waiting for that step. The combined predicate is then computed off the FX thread and
     * applied later on the FX thread, so the call returns before filtering takes effect.
     */
    static <T extends Serializable, F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator, ColumnFilterTable<T> table, TableColumn<T, U> column, AtomicCounterProperty filteringProcessCount) {
        filteringProcessCount.increment();
        PlatformUtil.runNowOrLaterOffFxThread(
                () -> {
                    ColumnFilter<?> filter = filterCreator.createFilter();
                    PlatformUtil.runOnFxThreadAndWait(() -> table.setFilterForColumn(filter, column));
                    Predicate<T> tableFilter = table.computePredicateColumnFiltersCombined();
                    Platform.runLater(() -> table.setFilterPredicate(tableFilter));
                }
        );
    }

    /**
     * Blocking version of setFilterForColumn. Filter creation and predicate computation happen on
     * the calling thread, and the call returns only after the predicate is set on the FX thread.
     */
    static <T extends Serializable, F extends ColumnFilter<?>, U> void setFilterForColumnAndWait(FilterCreator<F> filterCreator, ColumnFilterTable<T> table, TableColumn<T, U> column, AtomicCounterProperty filteringProcessCount) {
        filteringProcessCount.increment();
        ColumnFilter<?> filter = filterCreator.createFilter();
        PlatformUtil.runOnFxThreadAndWait(() -> table.setFilterForColumn(filter, column));
        Predicate<T> tableFilter = table.computePredicateColumnFiltersCombined();
        PlatformUtil.runOnFxThreadAndWait(() -> {
            table.setFilterPredicate(tableFilter);
        });
    }

    /**
     * Removal happens on the FX thread, now or later. If the column had no filter, nothing is
     * recomputed and the counter is not incremented; otherwise the predicate is rebuilt off the FX
     * thread and applied later.
     */
    static <T extends Serializable, U> void removeFilterForColumn(ColumnFilterTable<T> table, TableColumn<T, U> column, AtomicCounterProperty filteringProcessCount) {
        PlatformUtil.runNowOrLater(
                () -> {
                    ColumnFilter<?> filterRemoved = table.removeFilterForColumn(column);
                    if (filterRemoved != null) {
                        filteringProcessCount.increment();
                        PlatformUtil.runNowOrLaterOffFxThread(
                                () -> {
                                    Predicate<T> tableFilter = table.computePredicateColumnFiltersCombined();
                                    Platform.runLater(() -> {
                                        table.setFilterPredicate(tableFilter);
                                    });
                                }
                        );
                    }
                }
        );
    }

    /**
     * Rows before any column filter, as opposed to the filtered view returned below.
     */
    ObservableList<T> getUnfilteredRows();
    FilteredListWithProgress<T> getFilteredRows();

    <U> ColumnType getColumnType(TableColumn<T, U> column);

    <U> Function<T, U> getColumnValueFactory(TableColumn<T, U> column);

    <U> ColumnFilter<?> getFilterForColumn(TableColumn<T, U> column);
    <F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator, TableColumn<T, U> column);
    <U> void removeFilterForColumn(TableColumn<T, U> column);

    boolean isFiltering();
}
