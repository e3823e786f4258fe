package cynezo.ui.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import cynezo.ui.util.i18n.InternationalString;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.BindingUtil;
import cynezo.util.ListenerManager;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

/**
 * Utilities for working with {@link TableView} instances.
 */
public class TableViewUtil {
    /** The CSS class name applied to a column whose sorting order has been reversed. */
    private static final String REVERSE_SORT_COLUMN_CLASS = "reverse-sort-column";

    /** The pseudo class that is set on a {@link TableView} while its vertical scroll bar is not visible. */
    public static final PseudoClass VERTICALLY_UNSCROLLABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("vertically-unscrollable");

    /** The pseudo class that is set on a {@link TableView} to indicate that it has a table menu button visible. */
    public static final PseudoClass MENU_BUTTON_VISIBLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("menu-button-visible");

    /** Used for queueing up requests to resize columns. */
    private static final Map<TableView<?>, List<TableColumn<?, ?>>> columnsQueuedForResize = new HashMap<>();

    /**
     * Returns the header string for tables.
     *
     * @param tableView the table view
     * @return the TSV header string
     */
    public static <S> String getTsvHeaderString(TableView<S> tableView) {
        return getTsvHeaderString(tableView.getColumns());
    }

    /**
     * Returns the header string for a collection of table columns.
     *
     * @param columns the columns
     * @return the TSV header string
     */
    public static <S> String getTsvHeaderString(List<TableColumn<S, ?>> columns) {
        // Only visible columns contribute, separated by tabs; hidden columns leave no empty field,
        // so two visible columns give "A\tB\n".
        String columnHeadersString = "";
        boolean hadFirstColumn = false;
        for (TableColumn<S, ?> column : columns) {
            if (column.isVisible()) {
                if (hadFirstColumn) {
                    columnHeadersString += "\t";
                }
                columnHeadersString += getCanonicalText(column);
                hadFirstColumn = true;
            }
        }
        // The trailing newline is always appended, so a list with no visible columns yields just
        // "\n".
        return columnHeadersString + "\n";
    }

    /**
     * Creates an internationalised table column.
     *
     * @param messageKey the key of the message
     * @param args       the arguments that should be applied to the message
     * @return the internationalised table column
     */
    public static <S, T> TableColumn<S, T> createInternationalColumn(String messageKey, Object... args) {
        return createQuasiMutableColumn(new InternationalString(messageKey, args));
    }

    /**
     * Creates a table column with new text to display.
     *
     * @param quasiMutableText the new text to display
     * @return the new table column
     */
    public static <S, T> TableColumn<S, T> createQuasiMutableColumn(QuasiMutableString quasiMutableText) {
        TableColumn<S, T> column = new TableColumn<>();
        setQuasiMutableText(column, quasiMutableText);
        return column;
    }

    /**
     * Sets an internationalised string as the text on a table column. The {@link TableColumn#textProperty()} on the
     * column is unbound and then bound to the given text.
     *
     * @param <S>        the row type for the table to which this column belongs
     * @param <T>        the value type for this column
     * @param column     the column for which to set the text
     * @param messageKey the key of the message
     * @param args       the arguments that should be applied to the message
     */
    public static <S, T> void setInternationalText(TableColumn<S, T> column, String messageKey, Object... args) {
        setQuasiMutableText(column, new InternationalString(messageKey, args));
    }

    /**
     * Sets a string as the text on a table column. The {@link TableColumn#textProperty()} on the column is
     * unbound and then bound to the given text.
     *
     * @param <S>              the row type for the table to which this column belongs
     * @param <T>              the value type for this column
     * @param column           the column for which to set the text
     * @param quasiMutableText the text to put on the column
     */
    public static <S, T> void setQuasiMutableText(TableColumn<S, T> column, QuasiMutableString quasiMutableText) {
        column.textProperty().unbind();
        column.textProperty().bind(quasiMutableText);
        // Storing the text as user data lets getCanonicalText return its canonical form rather
        // than the displayed text.
        column.setUserData(quasiMutableText);
    }

    public static <S, T> String getColumnName(TableColumn<S, T> column) {
        // The class name is included so that two columns with the same canonical text but
        // different column classes get different names.
        return column.getClass().getName() + "\t" + getCanonicalText(column);
    }

    /**
     * Gets the canonical {@link String} associated with the given column. This is either the canonical form of the
     * {@link QuasiMutableString} stored as the column's user data (see
     * {@link #setQuasiMutableText(TableColumn, QuasiMutableString)}) or the plain {@link TableColumnBase#getText()}.
     *
     * @param column the column
     * @return the canonical {@link String} associated with the given column
     */
    public static <S, T> String getCanonicalText(TableColumn<S, T> column) {
        Object userData = column.getUserData();
        // Any other user data, or none, falls back to the text currently shown on the column.
        if (userData instanceof QuasiMutableString quasiMutableText) {
            return quasiMutableText.toCanonicalString();
        } else {
            return column.getText();
        }
    }

    public static <S, T> void reverseSorting(TableColumn<S, T> column) {
        // Requires a non-null comparator. Calling this twice wraps the comparator twice and
        // removes the style class again, restoring the original order.
        Comparator<T> originalComparator = column.getComparator();
        column.setComparator(originalComparator.reversed());

        ObservableList<String> styleClass = column.getStyleClass();
        // The style class is the only record that a column has been reversed; hasReverseSorting
        // and getSortType read it back from here.
        if (styleClass.contains(REVERSE_SORT_COLUMN_CLASS)) {
            styleClass.remove(REVERSE_SORT_COLUMN_CLASS);
        } else {
            styleClass.add(REVERSE_SORT_COLUMN_CLASS);
        }
    }

    public static <S, T> boolean hasReverseSorting(TableColumn<S, T> column) {
        return column.getStyleClass().contains(REVERSE_SORT_COLUMN_CLASS);
    }

    public static <S, T> TableColumn.SortType getSortType(TableColumn<S, T> column) {
        TableColumn.SortType sortType = column.getSortType();
        // Reports the direction as the user sees it: a reversed column with sort type ASCENDING is
        // reported as DESCENDING.
        return hasReverseSorting(column) ? getReverse(sortType) : sortType;
    }

    public static <S> ObservableList<TableColumnSorting<S, ?>> getObservableColumnSortings(TableView<S> table) {
        return getObservableColumnSortings(table.getSortOrder());
    }

    public static <S> ObservableList<TableColumnSorting<S, ?>> getObservableColumnSortings(ObservableList<TableColumn<S, ?>> sortOrder) {
        // The extractor makes the mapped list refresh when a column's comparator, sort type or
        // style classes change. A reversal changes both the comparator and the style class without
        // touching the sort order list.
        return BindingUtil.mapObservably(
                BindingUtil.createBoundListWithExtractor(
                        sortOrder, col -> new Observable[] { col.comparatorProperty(), col.sortTypeProperty(), col.getStyleClass() }),
                TableColumnSorting::new);
    }

    /**
     * Creates a {@link Comparator} that represents the sorting order of a given sequence of columns.
     *
     * @param columnSortings                   the column sorting order
     * @param columnValueFactoryProvider       provides the {@link Function} that extracts the value used for sorting
     *                                         for a {@link TableColumn}
     * @param <S>                              the row type for the table to which these columns belong
     * @return the comparator, or an empty optional if {@code columnSortings} is empty
     */
    public static <S> Optional<Comparator<S>> getComparator(
            List<TableColumnSorting<S, ?>> columnSortings,
            Function<TableColumn<S, ?>, Function<S, ?>> columnValueFactoryProvider) {
        // The first column in the list is the primary key and later columns only break ties. An
        // empty list leaves the result empty rather than giving a comparator that treats all rows
        // as equal.
        Optional<Comparator<S>> comparator = Optional.empty();

        for (TableColumnSorting<S, ?> columnSorting : columnSortings) {
            Comparator<S> comparatorForColumn = getComparator(columnSorting, columnValueFactoryProvider);
            if (comparator.isEmpty()) {
                comparator = Optional.of(comparatorForColumn);
            } else {
                comparator = comparator.map(c -> c.thenComparing(comparatorForColumn));
            }
        }

        return comparator;
    }

    public static <S> String getSortingDescription(TableView<S> table) {
        return getSortingDescription(getObservableColumnSortings(table));
    }

    public static <S> String getSortingDescription(List<TableColumnSorting<S, ?>> columnSortings) {
        StringBuilder description = new StringBuilder();
        for (TableColumnSorting<S, ?> columnSorting : columnSortings) {
            // The separator goes only between entries, e.g. "Name, then Size (descending)".
            if (!description.isEmpty()) {
                description.append(", then ");
            }
            description.append(getSortingDescription(columnSorting));
        }

        // "None" is returned when no column is sorted.
        return description.isEmpty() ? "None" : description.toString();
    }

    /**
     * Sets the widths of all visible columns of a table based on their max widths.
     * <p>The resize is queued and performed later on the JavaFX application thread. The table width is shared out in
     * proportion to the max widths of the columns: the columns to resize get widths proportional to their own max
     * widths, while the remaining visible columns keep their relative widths within their share. Nothing happens
     * while the table width or the sum of the max widths is zero. Afterwards, the original min and max widths are
     * restored and the table's column resize policy is applied.</p>
     *
     * @param table the table to tweak the column widths of
     * @param <S>   the rows contained within the given table
     */
    public static <S> void setColumnWidthsBasedOnMaxWidths(TableView<S> table) {
        setColumnWidthsBasedOnMaxWidths(table, table.getVisibleLeafColumns());
    }

    /**
     * Sets the widths of the given columns of a table based on their max widths. For more information, see
     * {@link #setColumnWidthsBasedOnMaxWidths(TableView)}.
     *
     * @param table   the table to tweak the column widths of
     * @param columns the columns to tweak the column widths of
     * @param <S>     the rows contained within the given table
     */
    public static <S> void setColumnWidthsBasedOnMaxWidths(TableView<S> table, List<? extends TableColumn<S, ?>> columns) {
        // Requests for the same table are collected until the first queued resize runs
        columnsQueuedForResize.computeIfAbsent(table, t -> new ArrayList<>()).addAll(columns);
        Platform.runLater(() -> {
            // Every call queues a runnable, but the first one to run removes the whole batch.
            // Later runnables for the same table find null and do nothing, so several requests
            // lead to a single resize.
            List<TableColumn<?, ?>> cols = columnsQueuedForResize.remove(table);
            if (cols != null) {
                setColumnWidths(table, cols);
            }
        });
    }

    public static <S> void bindAdditionalPseudoClasses(TableView<S> table) {
        // Toggle the corresponding pseudo class when the table menu button becomes visible or invisible.
        BindingUtil.addEagerListenerAndFire(table.tableMenuButtonVisibleProperty(), visibility ->
                table.pseudoClassStateChanged(MENU_BUTTON_VISIBLE_PSEUDO_CLASS, visibility));

        // Look for the vertical scroll bar, retrying whenever the table's children change until it is found.
        ListenerManager listenerManager = new ListenerManager();
        Runnable addScrollBarListener = () -> {
            // The scroll bar belongs to the table's skin, so it may not exist yet when this first
            // runs.
            Optional<Node> scrollBar = table.lookupAll(".scroll-bar")
                    .stream()
                    .filter(node -> ((ScrollBar) node).getOrientation() == Orientation.VERTICAL)
                    .findFirst();
            scrollBar.ifPresent(sb -> {
                BindingUtil.addEagerListenerAndFire(
                        sb.visibleProperty(),
                        visibility -> table.pseudoClassStateChanged(
                                VERTICALLY_UNSCROLLABLE_PSEUDO_CLASS, !visibility));
                // Once the scroll bar is found, the children listener is detached so the search
                // and listener registration are not repeated.
                listenerManager.detachAll();
            });
        };
        // The search runs once immediately in case the skin is already in place.
        addScrollBarListener.run();
        // Children of each child are observed too, so a scroll bar added one level down still
        // triggers a retry. Children that are not a Parent get a property that never changes.
        listenerManager.attach(BindingUtil.createBoundListWithExtractor(
                table.getChildrenUnmodifiable(),
                child -> new Observable[] { child instanceof Parent parent
                        ? parent.getChildrenUnmodifiable()
                        : new SimpleBooleanProperty() }),
                        observable -> addScrollBarListener.run());
    }

    /**
     * Creates the default cell used on cells containing row numbers.
     *
     * @param <S> the row type for the table to which this column belongs
     * @param <T> the value type for this column
     * @return the cell
     */
    public static <S, T> TableCell<S, T> createNumberColumnCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(T item, boolean isEmpty) {
                super.updateItem(item, isEmpty);

                setGraphic(null);

                // The row can be null while the cell is not attached to a row. Empty or null items
                // show no number.
                if (isEmpty || item == null || getTableRow() == null) {
                    setText(null);
                } else {
                    // The row index starts at 1 for the final user
                    setText(StatisticsFormatter.formatInteger(getTableRow().getIndex() + 1));
                }
            }
        };
    }

    /**
     * Makes a {@link TreeTableRow} expand and collapse on a single mouse press.
     * <p>
     * The row's disclosure node is replaced by a plain arrow, and every mouse press on the row toggles the expansion of
     * its {@link TreeItem}. Presses that are part of a double click are consumed.
     *
     * @param treeTableRow the {@link TreeTableRow} to instrument
     */
    public static <S> void makeExpandAndCollapseOnSingleClick(TreeTableRow<S> treeTableRow) {
        // Replace the disclosure node with a plain arrow
        StackPane arrow = new StackPane();
        arrow.getStyleClass().add("arrow");
        StackPane disclosureNode = new StackPane(arrow);
        disclosureNode.getStyleClass().add("tree-disclosure-node");
        treeTableRow.setDisclosureNode(disclosureNode);

        // A filter sees the press before the row's own handlers do
        treeTableRow.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
            TreeItem<S> rowItem = treeTableRow.getTreeItem();
            if (rowItem != null) {
                rowItem.setExpanded(!rowItem.isExpanded());

                // Consume double clicks so the default double-click handling doesn't toggle the item again
                if (mouseEvent.getClickCount() % 2 == 0) {
                    mouseEvent.consume();
                }
            }
        });
    }

    private static TableColumn.SortType getReverse(TableColumn.SortType sortType) {
        return sortType == TableColumn.SortType.ASCENDING ?
                TableColumn.SortType.DESCENDING : TableColumn.SortType.ASCENDING;
    }

    @SuppressWarnings("unchecked")
    private static <S, T> Comparator<S> getComparator(
            TableColumnSorting<S, T> columnSorting,
            Function<TableColumn<S, ?>, Function<S, ?>> columnValueFactoryProvider) {
        // A reversed column already carries a reversed comparator, so its default direction counts
        // as DESCENDING. The stored comparator is used unchanged when the sort type matches that
        // default, and is reversed otherwise.
        TableColumn.SortType columnDefaultSorting = hasReverseSorting(columnSorting.column()) ?
                TableColumn.SortType.DESCENDING :
                TableColumn.SortType.ASCENDING;
        Comparator<T> valueComparator = columnSorting.comparator();
        if (columnSorting.sortType() != columnDefaultSorting) {
            valueComparator = valueComparator.reversed();
        }

        // The value factory provided for this column yields values of the column's value type T
        return Comparator.comparing((Function<S, T>) columnValueFactoryProvider.apply(columnSorting.column()), valueComparator);
    }

    private static <S, T> String getSortingDescription(TableColumnSorting<S, T> columnSorting) {
        return getCanonicalText(columnSorting.column()) + (
                columnSorting.sortType() == TableColumn.SortType.DESCENDING ?
                        " (descending)" : "");
    }

    private static void setColumnWidths(TableView<?> table, List<TableColumn<?, ?>> columns) {
        // The visible columns are copied so that the later restore runnable iterates the same
        // columns whose bounds were saved, even if visibility changes in between.
        List<TableColumn<?, ?>> visibleColumns = new ArrayList<>(table.getVisibleLeafColumns());
        Set<TableColumn<?, ?>> columnsToResize = CollectionUtil.intersection(columns, visibleColumns);
        List<TableColumn<?, ?>> columnsToFix = CollectionUtil.withoutAll(visibleColumns, columnsToResize);

        double tableWidth = table.getWidth();
        double totalMaxWidth = visibleColumns.stream().mapToDouble(TableColumnBase::getMaxWidth).sum();
        // This guards the divisions below: a table with no width yet, or with zero total max
        // width, is left untouched.
        boolean resizeColumns = tableWidth > 0 && totalMaxWidth > 0;
        if (resizeColumns) {
            // Calculate a new width for all the columns
            double columnsToFixMaxWidth = columnsToFix.stream().mapToDouble(TableColumnBase::getMaxWidth).sum();
            double columnsToFixWidth = columnsToFix.stream().mapToDouble(TableColumnBase::getWidth).sum();

            // Example: table width 900 and total max width 600, with 100 of it on fixed columns.
            // The fixed columns share 150 and the resized columns share 750, so resized columns
            // with max widths 200 and 300 become 300 and 450.
            double columnsToFixTargetWidth = (tableWidth * columnsToFixMaxWidth) / totalMaxWidth;
            double columnsToResizeMaxWidth = totalMaxWidth - columnsToFixMaxWidth;
            double columnsToResizeTargetWidth = tableWidth - columnsToFixTargetWidth;

            // Save the current min and max widths in a map for resetting afterwards
            Map<TableColumn<?, ?>, Double> visibleColumnMinWidths = new HashMap<>();
            Map<TableColumn<?, ?>, Double> visibleColumnMaxWidths = new HashMap<>();
            visibleColumns.forEach(column -> {
                visibleColumnMinWidths.put(column, column.getMinWidth());
                visibleColumnMaxWidths.put(column, column.getMaxWidth());
            });

            // Set the minimum and maximum bounds for each column, and then the width they are to be resized to
            columnsToFix.forEach(column -> forceWidth(column, columnsToFixTargetWidth * column.getWidth()  / columnsToFixWidth));
            columnsToResize.forEach(column -> forceWidth(column, columnsToResizeTargetWidth * column.getMaxWidth() / columnsToResizeMaxWidth));

            // Enqueue a Runnable to restore all the minimum and maximum widths to their original values
            Platform.runLater(() -> {
                // Until this runs, min, pref and max widths stay pinned to the computed value.
                // This forces the table to lay out at exactly these widths before the original
                // bounds return.
                visibleColumns.forEach(column -> {
                    column.setMinWidth(visibleColumnMinWidths.get(column));
                    column.setMaxWidth(visibleColumnMaxWidths.get(column));
                });

                // Apply the resize policy now that the original bounds are restored
                table.getColumnResizePolicy().call(new TableView.ResizeFeatures<>(table, null, 0d));
            });
        }
    }

    private static <S, T> void forceWidth(TableColumn<S, T> column, double width) {
        // Setting min, pref and max to the same value leaves the layout no room to choose another
        // width.
        column.setMinWidth(width);
        column.setPrefWidth(width);
        column.setMaxWidth(width);
    }
}
