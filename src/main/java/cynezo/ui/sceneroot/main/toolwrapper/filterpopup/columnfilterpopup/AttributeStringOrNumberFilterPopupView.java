/*
 * Column filter popup for tables whose tool view can supply attribute values. For AttributeColumn
 * columns it loads attribute-aware categorical, number and date filter forms backed by the tool
 * view. String and number columns of other kinds fall back to the table-based forms of the parent
 * class.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.io.IOException;
import java.io.Serializable;

import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.FilterableToolView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalAttributeFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.datefilter.DateAttributeFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberAttributeFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.DateSelectorView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.NumberSelectorView;

public class AttributeStringOrNumberFilterPopupView<T extends Serializable, U> extends StringOrNumberFilterPopupView<T, U> {
    private FilterableToolView<T> filterableToolView;

    public void setUp(FilterableToolView<T> filterableToolView, ColumnFilterTable<T> table, TableColumn<T, U> column, Runnable closePopupMethod) throws IOException {
        // Must be stored before super.setUp, because that call dispatches to the add*Filter
        // overrides below, which read this field.
        this.filterableToolView = filterableToolView;
        super.setUp(filterableToolView, table, column, closePopupMethod);
    }

    @Override
    protected void addCategoricalFilter() throws IOException {
        if (super.column instanceof AttributeColumn attributeColumn) {
            // The shared categorical FXML, found next to CategoricalFilterView, is loaded with a
            // new CategoricalAttributeFilterView as its controller; the raw cast returns that same
            // instance.
            CategoricalAttributeFilterView<T> categoricalAttributeFilterView = (CategoricalAttributeFilterView) addFxml(CategoricalFilterView.class.getResource("CategoricalFilter.fxml"), new CategoricalAttributeFilterView());
            categoricalAttributeFilterView.setUp(this.filterableToolView, attributeColumn);
        } else {
            // Non-attribute columns use the parent's form, which takes its values from the table.
            super.addCategoricalFilter();
        }
    }

    @Override
    protected void addNumberFilter() throws IOException {
        if (super.column instanceof AttributeColumn attributeColumn) {
            NumberAttributeFilterView<T> numberAttributeFilterView = (NumberAttributeFilterView) addFxml(NumberSelectorView.class.getResource("NumberSelector.fxml"), new NumberAttributeFilterView());
            numberAttributeFilterView.setUp(this.filterableToolView, attributeColumn);
        } else {
            super.addNumberFilter();
        }
    }

    @Override
    protected void addDateFilter() throws IOException {
        // Unlike the other two hooks there is no fallback: a DATE column must be an
        // AttributeColumn, or the cast throws ClassCastException.
        DateAttributeFilterView<T> dateFilterView = (DateAttributeFilterView) addFxml(DateSelectorView.class.getResource("DateSelector.fxml"), new DateAttributeFilterView());
        dateFilterView.setUp(this.filterableToolView, (AttributeColumn) super.column);
    }
}
