/*
 * Column filter popup for tables that hold only string and number columns. setUp stores the
 * filterable and the table before the parent dispatch, since the categorical and number hooks read
 * both. Those hooks load the shared FXML forms with new controllers and seed them with the table's
 * getUnfilteredValuesForColumn result for the column. Token, context and date columns are rejected
 * with UnsupportedOperationException.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.io.IOException;
import java.io.Serializable;

import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.NumberSelectorView;

public class StringOrNumberFilterPopupView<T extends Serializable, U> extends ColumnFilterPopupView<T, U> {

    protected Filterable<T> filterable;
    protected ColumnFilterTable<T> table;

    public void setUp(Filterable<T> filterable, ColumnFilterTable<T> table, TableColumn<T, U> column, Runnable closePopupMethod) throws IOException {
        this.filterable = filterable;
        this.table = table;
        super.setUp(filterable, column, closePopupMethod);
    }

    @Override
    protected void addContextFilter() throws IOException {
        throw new UnsupportedOperationException("This table should not have context column filters.");
    }

    @Override
    protected void addNodeFilter() throws IOException {
        throw new UnsupportedOperationException("This table should not have token column filters.");
    }

    @Override
    protected void addCategoricalFilter() throws IOException {
        // The raw FilterCreator cast lets the non-generic controller pass addFxml's type bound;
        // the result is the same instance, cast back.
        var categoricalFilterView = (CategoricalFilterView) addFxml(CategoricalFilterView.class.getResource("CategoricalFilter.fxml"), (FilterCreator) new CategoricalFilterView());
        // Unchecked cast: a column that the filterable reports as STRING is assumed to hold String
        // values.
        var stringColumn = (TableColumn<T, String>) super.column;
        categoricalFilterView.setUp(this.filterable, stringColumn, this.table.getUnfilteredValuesForColumn(stringColumn));
    }

    @Override
    protected void addNumberFilter() throws IOException {
        var numberFilterView = (NumberFilterView) addFxml(NumberSelectorView.class.getResource("NumberSelector.fxml"), (FilterCreator) new NumberFilterView());
        // Likewise, a NUMBER column is assumed to hold Double values; the cast is unchecked, so a
        // mismatch is not caught here.
        var doubleColumn = (TableColumn<T, Double>) super.column;
        numberFilterView.setUp(this.filterable, doubleColumn, this.table.getUnfilteredValuesForColumn(doubleColumn));
    }

    @Override
    protected void addDateFilter() throws IOException {
        throw new UnsupportedOperationException("This table should not have date column filters.");
    }
}
