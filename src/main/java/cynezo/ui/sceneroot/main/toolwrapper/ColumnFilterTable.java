/*
 * Provides a JavaFX table whose rows pass through a progress-reporting filtered list and then a
 * progress-reporting sorted list before display, with optional per-column filters. Subclasses
 * supply each column's value function, cell text, type and filter popup content. The value
 * function feeds both the cell value factory and the filter predicates, so cells and filters see
 * the same values. setUp must run after construction and before any header filter button is
 * clicked, because it stores the Filterable those buttons query and installs the default columns.
 * Filters live in columnFilters, and computePredicateColumnFiltersCombined turns them into one row
 * predicate, which it returns without applying; setFilterPredicate applies a predicate.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.Styles;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.ClipboardUtil;
import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.collection.SortedListWithProgress;
import cynezo.util.file.TsvUtil;

/**
 * A {@link TableView} whose columns can be filtered and sorted. Each column is filtered and sorted based on the values
 * its column value factory gives.
 * 
 * @param <T>
 *            The row type for the table.
 */
public abstract class ColumnFilterTable<T extends Serializable> extends TableView<T> {

	/**
	 * Style class added to a header's filter button when that column has a filter.
	 */
	public static final String FILTER_BUTTON_ACTIVE_CLASS = "active";

	/**
	 * Set on a filter button whose filter is combined with the others by union rather than
	 * intersection.
	 */
	private static final PseudoClass DISJUNCTIVE_PSEUDO_CLASS = PseudoClass.getPseudoClass("disjunctive");

	/**
	 * Mirrors the flag given to setFilterable: true while filtering is enabled.
	 */
	private static final PseudoClass FINISHED_PSEUDO_CLASS = PseudoClass.getPseudoClass("finished");

	private static final String COLUMN_FILTER_TABLE_CLASS = "column-filter-table";

	/**
	 * Source rows. filteredRows wraps this list and filteredAndSortedRows wraps filteredRows, so
	 * changes here flow through both.
	 */
	public final ObservableList<T> unfilteredRows;

	public final FilteredListWithProgress<T> filteredRows;

	public final SortedListWithProgress<T> filteredAndSortedRows;

	/**
	 * Holds at most one filter per column, keyed by the column object. Each mutator rebuilds the
	 * affected headers so their buttons show the current state.
	 */
	public final Map<TableColumn<T, ?>, ColumnFilter<?>> columnFilters = new HashMap<>();

	/**
	 * Columns installed by setUp and re-added by resetTableColumns.
	 */
	public List<TableColumn<T, ?>> defaultColumns;

	/**
	 * Queried by every header filter button before it opens a popup; it is null until setUp runs.
	 */
	private Filterable<T> filterable;

	public ColumnFilterTable(ObservableList<T> unfilteredRowList) {
		this.unfilteredRows = unfilteredRowList;
		this.filteredRows = new FilteredListWithProgress<>(unfilteredRows);
		this.filteredAndSortedRows = new SortedListWithProgress<>(filteredRows);

		getStyleClass().add(ColumnFilterTable.COLUMN_FILTER_TABLE_CLASS);

		// The table shows the sorted view of the filtered view, so indexes given to scrollTo and
		// the selection model refer to filteredAndSortedRows.
		setItems(filteredAndSortedRows);

		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// Handle key presses.
		setOnKeyPressed(this::handleTableKeyPress);

		// Set up the right-click menu.
		setUpContextMenu();

		// Sort on a background thread.
		sortPolicyProperty().bind(
		        Bindings.createObjectBinding(() -> oldTable -> {
					// The policy hands the table's comparator to the sorted list on a new thread
					// and returns true at once. The table therefore treats the sort as done while
					// the list reorders in the background and reports progress through
					// getIsSortingProperty. The binding builds a new policy each time
					// comparatorProperty changes.
					Comparator<T> comparator = oldTable.getComparator();
					new Thread(() -> filteredAndSortedRows.setComparator(comparator)).start();
					return true;
				}, comparatorProperty()));

        // Snapshot of the visible leaf columns, used to find columns that were just shown. On each
        // change, only the columns that CollectionUtil.withoutAll reports as new get their widths
        // set, so showing one hidden column resizes just that column.
        List<TableColumn<T, ?>> previouslyVisibleColumns = new ArrayList<>(getVisibleLeafColumns());
        getVisibleLeafColumns().addListener((InvalidationListener) observable -> {
            List<TableColumn<T, ?>> addedColumns = CollectionUtil.withoutAll(getVisibleLeafColumns(), previouslyVisibleColumns);
            // The snapshot is updated before resizing, so the next change is compared against the
            // current set rather than the original one.
            CollectionUtil.setAll(previouslyVisibleColumns, getVisibleLeafColumns());
            if (!addedColumns.isEmpty()) {
                TableViewUtil.setColumnWidthsBasedOnMaxWidths(this, addedColumns);
            }
        });
	}

	/**
	 * Stores the Filterable and adds the default columns with a preferred width of 0. Adding them
	 * changes the visible columns, so the constructor's listener sizes them from their content.
	 */
	public void setUp(List<TableColumn<T, ?>> defaultColumns, Filterable<T> filterable) {
		TableViewUtil.bindAdditionalPseudoClasses(this);
		this.defaultColumns = defaultColumns;
		this.filterable = filterable;
		defaultColumns.forEach(column -> column.setPrefWidth(0));
		defaultColumns.forEach(this::addColumn);
	}

	/**
	 * True while the filtered list is recomputing, read from its in-progress property.
	 */
	public boolean isFiltering() {
		return getIsFilteringProperty().get();
	}

	public ReadOnlyBooleanProperty getIsFilteringProperty() {
		return filteredRows.getIsInProgressProperty();
	}

	public double getFilteringProgress() {
		return getFilteringProgressProperty().get();
	}

	public ReadOnlyDoubleProperty getFilteringProgressProperty() {
		return filteredRows.getProgressProperty();
	}

	public Predicate<T> getFilterPredicate() {
		return filteredRows.getPredicate();
	}

	public void setFilterPredicate(Predicate<T> predicate) {
		filteredRows.setPredicate(predicate);
	}

	public ReadOnlyBooleanProperty getIsSortingProperty() {
		return filteredAndSortedRows.getIsInProgressProperty();
	}

	public ReadOnlyDoubleProperty getSortingProgressProperty() {
		return filteredAndSortedRows.getProgressProperty();
	}

	/**
	 * Filtering counts as enabled exactly when the filtered list has transforming enabled.
	 */
	public boolean isFilterable() {
		return filteredRows.isTransformingEnabled();
	}

	public void setFilterable(boolean filterable) {
		// The finished pseudo-class tracks the flag so stylesheets can tell whether filtering is
		// enabled.
		pseudoClassStateChanged(FINISHED_PSEUDO_CLASS, filterable);
		filteredRows.setTransformingEnabled(filterable);
	}

	/**
	 * Affects the sorted list and every column present now; columns added later keep their own
	 * sortable setting.
	 */
	public void setSortable(boolean sortable) {
		filteredAndSortedRows.setTransformingEnabled(sortable);
		getColumns().forEach(column -> column.setSortable(sortable));
	}

	public <U> void addColumn(TableColumn<T, U> column) {
		addColumn(getColumns()
		              .size(), column);
	}

	public <U> void addColumn(int index, TableColumn<T, U> column) {
		// The value factory and header are set before the column joins the table. The index
		// follows List.add rules, so a value outside 0..size throws.
		setColumnCellValueFactory(column);
		setUpColumnHeader(column);
		getColumns().add(index, column);
	}

	public <U> void removeColumn(TableColumn<T, U> column) {
		// The filter is dropped first, so the map keeps no entry for a column that leaves the
		// table.
		removeFilterForColumn(column);
		getColumns().remove(column);
	}

	/**
	 * Get the type of a column.
	 *
	 * @param column
	 *            The column whose type we want to know.
	 * @param <U>
	 *            The element type of the column.
	 * @return The column's type.
	 */
	public abstract <U> ColumnType getColumnType(TableColumn<T, U> column);

	public <U> ColumnFilter<?> getFilterForColumn(TableColumn<T, U> column) {
		return columnFilters.get(column);
	}

	public <U> void setFilterForColumn(ColumnFilter<?> filter, TableColumn<T, U> column) {
		// Replaces any earlier filter for this column and rebuilds its header, so the button shows
		// the active and union state.
		columnFilters.put(column, filter);
		setUpColumnHeader(column);
	}

	public <U> ColumnFilter<?> removeFilterForColumn(TableColumn<T, U> column) {
		ColumnFilter<?> removedFilter = columnFilters.remove(column);
		// The header is rebuilt only when an entry existed; the method returns null when the
		// column had no filter.
		if (removedFilter != null) {
			setUpColumnHeader(column);
		}
		return removedFilter;
	}

	public void removeAllFilters() {
		columnFilters.clear();
		// Rebuilds every current column's header so that no button stays marked active.
		for (TableColumn<T, ?> column : getColumns()) {
			setUpColumnHeader(column);
		}
	}

	/**
	 * Returns null when there are no filters at all. Otherwise the intersection filters are ANDed
	 * in column order, and each union filter is then ORed onto that result. For example,
	 * intersection filters a and b with union filters c and d give ((a AND b) OR c) OR d. With
	 * only union filters, the first one starts the chain.
	 */
	public Predicate<T> computePredicateColumnFiltersCombined() {
		if (columnFilters.isEmpty()) {
			return null;
		}
		Predicate<T> tableFilter = null;
		for (var columnAndConjunctiveFilter : getConjunctiveColumnFilters()) {
			Predicate<T> rowPredicate = getRowPredicateForFilter(columnAndConjunctiveFilter.getKey(),
			                                                     columnAndConjunctiveFilter.getValue());
			tableFilter = tableFilter == null ? rowPredicate : tableFilter.and(rowPredicate);
		}
		for (var columnAndDisjunctiveFilter : getDisjunctiveColumnFilters()) {
			Predicate<T> rowPredicate = getRowPredicateForFilter(columnAndDisjunctiveFilter.getKey(),
			                                                     columnAndDisjunctiveFilter.getValue());
			tableFilter = tableFilter == null ? rowPredicate : tableFilter.or(rowPredicate);
		}
		return tableFilter == null ? row -> true : tableFilter;
	}

	public String getFilterString() {
		return getFilterString(columnFilters.entrySet());
	}

	public String getFilterDisplayString() {
		return getFilterDisplayString(columnFilters.entrySet());
	}

	// Return the column-to-filter entries whose filters are combined using intersection.
	public List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> getConjunctiveColumnFilters() {
		return getConjunctiveColumnFilters(columnFilters.entrySet());
	}

	// Return the column-to-filter entries whose filters are combined using union.
	public List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> getDisjunctiveColumnFilters() {
		return getDisjunctiveColumnFilters(columnFilters.entrySet());
	}

	/**
	 * Drops every filter and every column, including columns added after setUp, then re-adds the
	 * defaults with fresh headers and value factories.
	 */
	public void resetTableColumns() {
		columnFilters.clear();
		getColumns().clear();
		defaultColumns.forEach(this::addColumn);
	}

	/**
	 * Applies the column's value function to every source row, ignoring the current filter and
	 * sort, so values from hidden rows are included, duplicates too.
	 */
	public <U> List<U> getUnfilteredValuesForColumn(TableColumn<T, U> column) {
		return CollectionUtil.map(unfilteredRows, row -> getColumnValueFactory(column).apply(row));
	}

	/**
	 * Linear search in displayed order using equals. The first match is scrolled to and becomes
	 * the only selection; if the row is filtered out, nothing changes.
	 */
	public void scrollToRowAndSelect(T desiredRow) {
		for (int i = 0; i < filteredAndSortedRows.size(); i++) {
			if (filteredAndSortedRows.get(i)
			                         .equals(desiredRow)) {
				scrollTo(i);
				getSelectionModel().clearAndSelect(i);
				break;
			}
		}
	}

	/**
	 * Same search as scrollToRowAndSelect, but it matches on the column's value for each row; the
	 * first matching row wins.
	 */
	public <V> void scrollToRowWithValueAndSelect(V desiredValue, TableColumn<T, V> column) {
		for (int i = 0; i < filteredAndSortedRows.size(); i++) {
			T row = filteredAndSortedRows.get(i);
			if (getValueForCell(row, column).equals(desiredValue)) {
				scrollTo(i);
				getSelectionModel().clearAndSelect(i);
				break;
			}
		}
	}

	public <U> U getValueForCell(T row, TableColumn<T, U> column) {
		return getColumnValueFactory(column).apply(row);
	}

	/**
	 * Writes the visible columns and the displayed rows, in their current order, with each cell's
	 * text taken from getCellString. I/O errors and interruption are shown in a blocking error
	 * alert instead of being thrown.
	 */
	public void writeToFile(File outputFile, String headerInfo) {
		try {
			TsvUtil.writeTableToFile(outputFile, headerInfo, getVisibleLeafColumns(), filteredAndSortedRows,
			                         this::getCellString);
		} catch (IOException | InterruptedException e) {
			Alerter.showAndWait(Alert.AlertType.ERROR,
			                    I18n.getMessageProperty("table.errorSaving", outputFile.getAbsolutePath(),
			                                            e.getMessage()));
		}
	}

	public abstract <U> Function<T, U> getColumnValueFactory(TableColumn<T, U> column);

	protected abstract <U> String getCellString(TableColumn<T, U> column, T row);

	/**
	 * Set up the column's header graphic: its label and its filter button.
	 *
	 * @param column
	 *            The column to set up.
	 * @param <U>
	 *            The element type of the column.
	 */
	protected <U> void setUpColumnHeader(TableColumn<T, U> column) {
		// The header graphic is rebuilt from scratch on each call, so its active and union state
		// always come from the current map entry.
		Button filterButton = new Button("", new FontSizeFontIcon());
		filterButton.getStyleClass()
		            .addAll("icon-button", "filter-button");
		ColumnFilter<?> filter = columnFilters.get(column);
		if (filter != null) {
			filterButton.getStyleClass()
			            .add(ColumnFilterTable.FILTER_BUTTON_ACTIVE_CLASS);
			if (!filter.isConjunctive) {
				filterButton.pseudoClassStateChanged(ColumnFilterTable.DISJUNCTIVE_PSEUDO_CLASS, true);
			}
		}
		// Avoids clicking on the filter button when clicking on the empty part of the StackPane created below.
		filterButton.setPickOnBounds(false);

		Label label = new Label();
		label.textProperty()
		     .bind(column.textProperty());
		label.tooltipProperty()
		     .bind(Bindings.createObjectBinding(() -> new Tooltip(label.getText()), label.textProperty()));
		StackPane stackPane = new StackPane(label, filterButton);
		StackPane.setAlignment(label, Pos.CENTER);
		StackPane.setAlignment(filterButton, Pos.CENTER_RIGHT);

		column.setGraphic(stackPane);

		// While the mouse is pressed on the graphic, the unpressed pseudo-class is set on the
		// pane's grandparent node; it is cleared on release.
		stackPane.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> stackPane.getParent()
		                                                                          .getParent()
		                                                                          .pseudoClassStateChanged(Styles.UNPRESSED_PSEUDO_CLASS,
		                                                                                                   true));
		stackPane.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseEvent -> stackPane.getParent()
		                                                                           .getParent()
		                                                                           .pseudoClassStateChanged(Styles.UNPRESSED_PSEUDO_CLASS,
		                                                                                                    false));

		filterButton.setOnAction(actionEvent -> {
			// Clicks do nothing while the Filterable reports filtering in progress. Otherwise a
			// new auto-hiding popup holds the subclass content, which gets a hide callback and the
			// base font size style. The popup is shown at the header's top-right corner, shifted 4
			// pixels up and 4 pixels left.
			if (!filterable.isFiltering()) {
				try {
					Popup filterPopup = new Popup();
					filterPopup.setAutoHide(true);
					Node popupContent = loadColumnFilterPopupContent(column, filterPopup::hide);
					popupContent.styleProperty()
					            .bind(PreferencesManager.getBaseFontSizeStyleProperty());
					filterPopup.getContent()
					           .add(popupContent);
					Point2D point = stackPane.localToScreen(stackPane.getWidth(), 0);
					filterPopup.show(stackPane.getScene()
					                          .getWindow(), point.getX() - 4, point.getY() - 4);
				} catch (IOException e) {
					// The action handler cannot throw checked exceptions, so a failure to load the
					// content is rethrown unchecked.
					throw new UncheckedIOException(e);
				}
			}
		});
	}

	protected abstract <U> Node loadColumnFilterPopupContent(TableColumn<T, U> column, Runnable closePopup)
	        throws IOException;

	/**
	 * Human-readable form: each column's header text followed directly by its filter's display
	 * string.
	 */
	protected String getFilterDisplayString(Collection<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> filters) {
		return getFilterString(filters, entry -> {
			return entry.getKey()
			            .getText() + entry.getValue()
			                              .getDisplayString();
		});
	}

	protected String getFilterString(Collection<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> filters) {
		return getFilterString(filters, entry -> {
			// Escape the column name's double quotes and enclose it in quotes.
			return "\"" + Escaper.escapeDoubleQuotes(TableViewUtil.getCanonicalText(entry.getKey())) + "\"=" + entry.getValue();
		});
	}

	private void handleTableKeyPress(KeyEvent keyEvent) {
		// Keyboard shortcuts
		if (new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN).match(keyEvent) && getSelectionModel().getSelectedIndex() != -1) {
			copySelectedRows();
		}
	}

	private void setUpContextMenu() {
		MenuItem tableCopyMenuItem = new MenuItem(I18n.getMessage("table.copyMenuItem"), new FontSizeFontIcon("far-copy"));
		setContextMenu(new ContextMenu(tableCopyMenuItem));
		tableCopyMenuItem.setMnemonicParsing(false);
		tableCopyMenuItem.setOnAction(actionEvent -> copySelectedRows());
		// The menu item is disabled whenever the selected index is -1, meaning nothing is
		// selected.
		tableCopyMenuItem.disableProperty()
		                 .bind(Bindings.equal(getSelectionModel().selectedIndexProperty(), -1));
	}

	private void copySelectedRows() {
		ObservableList<T> selectedRows = getSelectionModel().getSelectedItems();
		String stringToCopy = rowsToString(selectedRows);
		if (!stringToCopy.isEmpty()) {
			// Every row ends with a newline, so only the last newline is trimmed; an empty result
			// is copied as is.
			stringToCopy = stringToCopy.substring(0, stringToCopy.length() - 1);
		}
		ClipboardUtil.setClipboard(stringToCopy);
	}

	private String rowsToString(List<T> rows) {
		StringBuilder stringBuilder = new StringBuilder();
		for (T row : rows) {
			stringBuilder.append(rowToString(row));
		}
		return stringBuilder.toString();
	}

	/**
	 * Tab-separated cell strings of the visible leaf columns in display order, ending with a
	 * newline. For example, cells A and 3 give "A\t3\n".
	 */
	private String rowToString(T row) {
		List<TableColumn<T, ?>> columns = getVisibleLeafColumns();
		String result = "";
		boolean hadFirstColumn = false;
		for (TableColumn<T, ?> column : columns) {
			if (hadFirstColumn) {
				result += "\t";
			}
			result += getCellString(column, row);
			hadFirstColumn = true;
		}
		result += "\n";
		return result;
	}

	private <U> void setColumnCellValueFactory(TableColumn<T, U> column) {
		// The value function is fetched once per column. Each cell then gets a fresh, unshared
		// property holding the value computed from its row.
		final Function<T, U> columnValueFactory = getColumnValueFactory(column);
		column.setCellValueFactory(cellDataFeatures -> {
			final T item = cellDataFeatures.getValue();
			final U value = columnValueFactory.apply(item);
			return new SimpleObjectProperty<>(value);
		});
	}

	private <W, U extends W> Predicate<T> getRowPredicateForFilter(TableColumn<T, U> column,
	                                                               ColumnFilter columnFilter) {
		// The raw ColumnFilter lets the filter's predicate be typed to a supertype W of the
		// column's value type. Each row's value comes from the column value function and is then
		// tested by that predicate.
		Predicate<W> filterPredicate = columnFilter.predicate;
		Function<T, U> columnValueFactory = getColumnValueFactory(column);
		return row -> {
			W value = columnValueFactory.apply(row);
			return filterPredicate.test(value);
		};
	}

	private String getFilterString(Collection<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> filters,
	                               Function<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>, String> filterToString) {
		List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> conjunctiveFilters = getConjunctiveColumnFilters(filters);
		List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> disjunctiveFilters = getDisjunctiveColumnFilters(filters);

		// With no filters at all, the result is the empty string.
		if (conjunctiveFilters.isEmpty() && disjunctiveFilters.isEmpty()) {
			return "";
		}
		String conjunctiveFilterString = conjunctiveFilters.stream()
		                                                   .map(filterToString)
		                                                   .collect(Collectors.joining(" & "));
		String disjunctiveFilterString = disjunctiveFilters.stream()
		                                                   .map(filterToString)
		                                                   .collect(Collectors.joining(" | "));
		// Intersection parts are joined with " & " and union parts with " | ". When both kinds
		// exist, the intersection part is put in parentheses unless it has a single entry: a & b
		// plus c gives "(a & b) | c", while a plus c gives "a | c".
		if (conjunctiveFilters.isEmpty()) {
			return disjunctiveFilterString;
		} else if (disjunctiveFilters.isEmpty()) {
			return conjunctiveFilterString;
		} else if (conjunctiveFilters.size() == 1) {
			return conjunctiveFilterString + " | " + disjunctiveFilterString;
		} else {
			return "(" + conjunctiveFilterString + ") | " + disjunctiveFilterString;
		}
	}

	// Return the entries whose filters are combined using intersection, sorted by column order; columns not in the table go last.
	private List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> getConjunctiveColumnFilters(Collection<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> filters) {
		// Sorts by index among the top-level columns, so the combined predicate and the filter
		// strings follow the left-to-right column order.
		return filters.stream()
		              .filter(entry -> entry.getValue().isConjunctive)
		              .sorted(Comparator.comparingInt(entry -> minus1ToMax(getColumns().indexOf(entry.getKey()))))
		              .toList();
	}

	// Return the entries whose filters are combined using union, sorted by column order; columns not in the table go last.
	private List<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> getDisjunctiveColumnFilters(Collection<Map.Entry<TableColumn<T, ?>, ColumnFilter<?>>> filters) {
		return filters.stream()
		              .filter(entry -> !entry.getValue().isConjunctive)
		              .sorted(Comparator.comparingInt(entry -> minus1ToMax(getColumns().indexOf(entry.getKey()))))
		              .toList();
	}

	private int minus1ToMax(int x) {
		// indexOf returns -1 for a column not in the table; mapping that to MAX_VALUE sorts such
		// columns after all present ones.
		return x == -1 ? Integer.MAX_VALUE : x;
	}

}
