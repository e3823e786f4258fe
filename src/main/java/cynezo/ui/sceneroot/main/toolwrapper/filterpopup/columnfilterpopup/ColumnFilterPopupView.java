/*
 * Base popup for filtering one table column. setUp asks the filterable for the column's type and
 * calls the matching abstract hook, which must load a form through addFxml. It then wires apply to
 * store a ColumnFilter for the column and delete to remove the column's filter. It also restores
 * the checkbox from any filter already set: ticked means disjunctive, unticked means conjunctive.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;
import cynezo.ui.util.TableViewUtil;

public abstract class ColumnFilterPopupView<T, U> extends FilterPopupView<PredicateFilter<U>> {
    @FXML
    protected CheckBox disjunctiveCheckBox;

    protected TableColumn<T, U> column;

    protected void setUp(Filterable<T> filterable, TableColumn<T, U> column, Runnable closePopupMethod) throws IOException {
        this.column = column;

        ColumnType columnType = filterable.getColumnType(column);

        // The hook runs before super.setUp because that call binds the apply button to the creator
        // the hook installs.
        switch (columnType) {
            case TOKENS -> addNodeFilter();
            case CONTEXT_TOKENS -> addContextFilter();
            case STRING -> addCategoricalFilter();
            case NUMBER -> addNumberFilter();
            case DATE -> addDateFilter();
            default -> throw new IllegalArgumentException("Unrecognized type " + columnType + " for column " + TableViewUtil.getCanonicalText(column) + ".");
        }

        // The apply callback hands the filterable a wrapping creator rather than a filter; the
        // wrapped form's own createFilter runs only when the wrapper's createFilter is called.
        super.setUp(
                () -> filterable.setFilterForColumn(convertToColumnFilterCreator(filterCreator), column),
                () -> filterable.removeFilterForColumn(column),
                closePopupMethod
        );
        var existingFilter = filterable.getFilterForColumn(column);
        // With no existing filter, the checkbox keeps its FXML default.
        if (existingFilter != null) {
            disjunctiveCheckBox.setSelected(!existingFilter.isConjunctive);
        }
    }

    protected <V, W extends PredicateFilter<V>> FilterCreator<ColumnFilter<V>> convertToColumnFilterCreator(FilterCreator<W> filterCreator) {
        // the checkbox value is copied into each filter just before it is applied.
        var isConjunctive = !disjunctiveCheckBox.isSelected();

        return new FilterCreator<>() {
            @Override
            public ReadOnlyBooleanProperty getValidProperty() {
                // Always valid, because the apply button is already bound to the wrapped form's
                // valid property.
                return new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();
            }

            @Override
            public ColumnFilter<V> createFilter() {
                return new ColumnFilter<>(filterCreator.createFilter(), isConjunctive);
            }
        };
    }

    protected abstract void addContextFilter() throws IOException;

    protected abstract void addNodeFilter() throws IOException;

    protected abstract void addCategoricalFilter() throws IOException;

    protected abstract void addNumberFilter() throws IOException;

    protected abstract void addDateFilter() throws IOException;
}
