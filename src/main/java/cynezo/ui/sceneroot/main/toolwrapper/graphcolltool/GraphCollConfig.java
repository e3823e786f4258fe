package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

import cynezo.corpus.TokenTag;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.util.TableColumnSorting;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.StatisticsFormatter;

/**
 * The settings of a GraphColl tool: which table columns are visible (by index in the default column order), the
 * unit, the collocation window and the sorting of the table.
 * A frozen copy keeps the values as they were when it was made; a dynamic one follows the UI nodes.
 */
public record GraphCollConfig(ObservableList<Integer> visibleColumnIds,
                              ObservableValue<TokenTag> observableTokenTag,
                              ObservableValue<Integer> observableWindowStart,
                              ObservableValue<Integer> observableWindowEnd,
                              ObservableList<TableColumn<CollocationRow, ?>> sortOrder,
                              boolean isNumberColumnAllowed) {

    public TokenTag getTokenTag() {
        return observableTokenTag.getValue();
    }

    public int getWindowStart() {
        // The value is unboxed, so the window observables must never hold null.
        return observableWindowStart.getValue();
    }

    public int getWindowEnd() {
        return observableWindowEnd.getValue();
    }

    public Optional<Comparator<CollocationRow>> getComparator(
            Function<TableColumn<CollocationRow, ?>, Function<CollocationRow, ?>> columnValueFactoryProvider) {
        return TableViewUtil.getComparator(getSorting(), columnValueFactoryProvider);
    }

    public String getSortingDescription() {
        return TableViewUtil.getSortingDescription(getSorting());
    }

    /**
     * Return a copy of the current settings which won't change even if the user changes the views later.
     */
    public GraphCollConfig getFrozenCopy() {
        // The lists are new and the values are wrapped in new properties, so later UI changes do
        // not reach the copy. The sort order still holds the same TableColumn objects.
        return new GraphCollConfig(FXCollections.observableArrayList(visibleColumnIds),
                                   new SimpleObjectProperty<>(getTokenTag()),
                                   new SimpleObjectProperty<>(getWindowStart()),
                                   new SimpleObjectProperty<>(getWindowEnd()),
                                   FXCollections.observableArrayList(sortOrder),
                                   isNumberColumnAllowed);
    }

    /**
     * Get the string to display or save for the value the given column value factory gives for a row.
     */
    public <U> String getCellString(Function<CollocationRow, U> columnValueFactory, CollocationRow row) {
        // The cell is formatted by its runtime type. Any other value must be a Double, or the cast
        // throws ClassCastException.
        U value = columnValueFactory.apply(row);
        if (value instanceof String str) {
            return str;
        } else if (value instanceof Integer number) {
            return StatisticsFormatter.formatInteger(number);
        } else if (value instanceof CollocateDistribution distribution) {
            // A distribution is shown by its average, formatted like the Double cells.
            return StatisticsFormatter.toDecimalPlacesAndSigFigs(distribution.getAverage(), 2, 1);
        } else {
            return StatisticsFormatter.toDecimalPlacesAndSigFigs((Double) value, 2, 1);
        }
    }

    private List<TableColumnSorting<CollocationRow, ?>> getSorting() {
        // This is rebuilt on each call, so a dynamic config follows the current sort order.
        return sortOrder.stream().<TableColumnSorting<CollocationRow, ?>>map(TableColumnSorting::new).toList();
    }
}
