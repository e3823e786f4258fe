/*
 * Provides the filter popup for collocation table columns, offering only categorical and number
 * filters. Context, node and date filters throw UnsupportedOperationException. Applying or
 * deleting a filter acts on every tab through the tool view, addressed by column name, and then
 * closes the popup. setUp must run before any handler, because each one reads the tool view and
 * tab view fields it stores.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter.CategoricalFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollToolView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.NumberSelectorView;
import cynezo.ui.util.TableViewUtil;

public class GraphCollColumnFilterPopupView<U> extends ColumnFilterPopupView<CollocationRow, U> {

	private GraphCollToolView graphCollToolView;
	private GraphCollTabView tabView;


	public void setUp(
			GraphCollToolView graphCollToolView, GraphCollTabView tabView, TableColumn<CollocationRow, U> column,
			final Runnable closePopupMethod
	) throws IOException {
		// These are stored before the superclass setup runs, so the overridden filter loaders that
		// read them find them set whenever they are invoked.
		this.graphCollToolView = graphCollToolView;
		this.tabView = tabView;
		super.setUp(tabView, column, closePopupMethod);
	}


	@FXML
	@Override
	protected void handleKeyReleased(final KeyEvent keyEvent) {
		// Enter applies the filter to all tabs and is consumed here
		if (keyEvent.getCode() == KeyCode.ENTER) {
			// When the apply button is disabled, Enter does nothing, but the event is still
			// consumed so the superclass never handles it.
			if (!applyButton.isDisable())
				applyToAllAndClose();
			keyEvent.consume();
		} else {
			super.handleKeyReleased(keyEvent);
		}
	}


	@FXML
	protected void applyToAllAndClose() {
		// The popup's filter creator is converted to a column filter creator and applied by column
		// name, not by column instance, so each tab's matching column receives it.
		graphCollToolView.setFilterForColumns(convertToColumnFilterCreator(filterCreator), TableViewUtil.getColumnName(column));
		close();
	}


	@FXML
	protected void deleteFromAllAndClose() {
		// Filters are removed for this column name on all tabs, not only on the tab that opened
		// the popup.
		graphCollToolView.removeFiltersForColumns(TableViewUtil.getColumnName(column));
		close();
	}


	@Override
	protected void addContextFilter() {
		throw new UnsupportedOperationException("Collocation table should not have context column filters.");
	}


	@Override
	protected void addNodeFilter() {
		throw new UnsupportedOperationException("Collocation table should not have token column filters.");
	}


	/**
	 * Loads the categorical filter to select which values are allowed to pass the filter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void addCategoricalFilter() throws IOException {
		// A new view is passed to addFxml as the controller, and the result is cast back to the
		// categorical view type.
		var categoricalFilterView = (CategoricalFilterView) addFxml(
			CategoricalFilterView.class.getResource("CategoricalFilter.fxml"), (FilterCreator) new CategoricalFilterView()
		);
		var columnName = TableViewUtil.getColumnName(column);
		// The unchecked cast assumes the column holds String values. The offered choices come from
		// the tool view's unfiltered values for this column name.
		categoricalFilterView.setUp(tabView, (TableColumn<CollocationRow, String>) column,
				graphCollToolView.getUnfilteredValuesForColumns(columnName));
	}


	/**
	 * Loads the numerical filter UI to select which values are allowed to pass the filter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void addNumberFilter() throws IOException {
		// The number filter's FXML is resolved relative to NumberSelectorView, not
		// NumberFilterView.
		var numberFilterView = (NumberFilterView) addFxml(
			NumberSelectorView.class.getResource("NumberSelector.fxml"), (FilterCreator) new NumberFilterView()
		);
		var columnName = TableViewUtil.getColumnName(column);
		// The unchecked cast assumes the column holds Number values, such as measure scores or
		// frequencies.
		numberFilterView.setUp(tabView, (TableColumn<CollocationRow, Number>) column,
				graphCollToolView.getUnfilteredValuesForColumns(columnName));
	}


	@Override
	protected void addDateFilter() {
		throw new UnsupportedOperationException("Collocation table should not have date column filters.");
	}

}
