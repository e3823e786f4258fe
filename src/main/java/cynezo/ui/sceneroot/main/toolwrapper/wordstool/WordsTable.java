/*
 * Shows a term list in a filterable table with fixed statistic columns and one term column per
 * hopscotch position. Each statistic column's header menu lets the user pick which columns drive a
 * graph's position, size and colour. setUp must run before use, because cell values and strings
 * come from the WordsToolConfig it stores and headers read the three column-name properties it
 * receives. Those properties are shared with the caller: any change rebuilds every header, and
 * getScaleValue turns a named column's value into a number for graphs. Row tooltips load
 * concordance samples on a background task when shown.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import cynezo.corpus.termlist.TermDatum;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.InteractiveTooltip;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.StringOrNumberFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.collection.CollectionUtil;

/**
 * Table of the terms of a term list (words, n-grams or skip-grams) with their frequency and dispersion statistics.
 * Each part of a term has a column of its own.
 */
public class WordsTable extends ColumnFilterTable<TermDatum> {

    /**
     * The number column uses a linear, flipped scale, so lower row numbers count as more, and it
     * is not reverse-sorted.
     */
    public static ScaleValueColumn<TermDatum, Integer> createNumberColumn() {
        return createColumn("words.numberColumn", new ScaleProperties(false, true), false);
    }

    /**
     * Frequency-like columns use a logarithmic scale and are reverse-sorted through
     * TableViewUtil.reverseSorting.
     */
    public static ScaleValueColumn<TermDatum, Integer> createFrequencyColumn() {
        return createColumn("words.frequencyColumn", new ScaleProperties(true, false), true);
    }

    public static ScaleValueColumn<TermDatum, Double> createRelativeFrequencyColumn() {
        return createColumn("words.relativeFrequencyColumn", new ScaleProperties(true, false), true);
    }

    public static ScaleValueColumn<TermDatum, Double> createArfColumn() {
        return createColumn("words.arfColumn", new ScaleProperties(true, false), true);
    }

    public static ScaleValueColumn<TermDatum, Integer> createRangeColumn() {
        return createColumn("words.rangeColumn", new ScaleProperties(false, false), true);
    }

    public static ScaleValueColumn<TermDatum, Double> createRangePercentColumn() {
        return createColumn("words.rangePercentColumn", new ScaleProperties(false, false), true);
    }

    /**
     * CV and DP are flipped, so smaller values count as more on a graph scale.
     */
    public static ScaleValueColumn<TermDatum, Double> createCvColumn() {
        return createColumn("words.cvColumn", new ScaleProperties(false, true), false);
    }

    /**
     * Juilland's D uses a linear scale that is not flipped, and it is reverse-sorted like range.
     */
    public static ScaleValueColumn<TermDatum, Double> createJuillandsDColumn() {
        return createColumn("words.juillandsDColumn", new ScaleProperties(false, false), true);
    }

    public static ScaleValueColumn<TermDatum, Double> createDpColumn() {
        return createColumn("words.dpColumn", new ScaleProperties(false, true), false);
    }

    /**
     * Every statistic column is built here, with its header text taken from the message key.
     * Across the nine factories, the flipped columns are exactly the ones left without reversed
     * sorting, and every unflipped column is reverse-sorted.
     */
    private static <T> ScaleValueColumn<TermDatum, T> createColumn(String messageKey, ScaleProperties scaleProperties,
                                                                  boolean isReverseSorted) {
        ScaleValueColumn<TermDatum, T> column = new ScaleValueColumn<>(scaleProperties);
        TableViewUtil.setInternationalText(column, messageKey);
        if (isReverseSorted) {
            TableViewUtil.reverseSorting(column);
        }
        return column;
    }

    /**
     * Each table gets its own column instances from the static factories, in the same order in
     * which setUp passes them as default columns.
     */
    public final ScaleValueColumn<TermDatum, Integer> numberColumn = createNumberColumn();
    public final ScaleValueColumn<TermDatum, Integer> frequencyColumn = createFrequencyColumn();
    public final ScaleValueColumn<TermDatum, Double> relativeFrequencyColumn = createRelativeFrequencyColumn();
    public final ScaleValueColumn<TermDatum, Double> arfColumn = createArfColumn();
    public final ScaleValueColumn<TermDatum, Integer> rangeColumn = createRangeColumn();
    public final ScaleValueColumn<TermDatum, Double> rangePercentColumn = createRangePercentColumn();
    public final ScaleValueColumn<TermDatum, Double> cvColumn = createCvColumn();
    public final ScaleValueColumn<TermDatum, Double> juillandsDColumn = createJuillandsDColumn();
    public final ScaleValueColumn<TermDatum, Double> dpColumn = createDpColumn();

    // One column per position of the current hopscotch
    private final ObservableList<TableColumn<TermDatum, String>> termColumns = FXCollections.observableArrayList();

    /**
     * These stay null until setUp assigns them.
     */
    private WordsToolView wordsToolView;
    private WordsToolConfig wordsToolConfig;
    private StringProperty positionColumnNameProperty;
    private StringProperty sizeColumnNameProperty;
    private StringProperty colorColumnNameProperty;

    /**
     * Rows start as an empty observable list, which clear empties again through unfilteredRows.
     */
    public WordsTable() {
        super(FXCollections.observableArrayList());
    }

    public void setUp(WordsToolView wordsToolView, WordsToolConfig wordsToolConfig,
                      StringProperty positionColumnNameProperty, StringProperty sizeColumnNameProperty,
                      StringProperty colorColumnNameProperty) {
        this.wordsToolView = wordsToolView;
        this.wordsToolConfig = wordsToolConfig;
        this.positionColumnNameProperty = positionColumnNameProperty;
        this.sizeColumnNameProperty = sizeColumnNameProperty;
        this.colorColumnNameProperty = colorColumnNameProperty;

        // The default graph columns are frequency for position, range for size and DP for colour.
        // They are set before the listeners are attached, so this first assignment rebuilds no
        // header.
        positionColumnNameProperty.set(TableViewUtil.getColumnName(frequencyColumn));
        sizeColumnNameProperty.set(TableViewUtil.getColumnName(rangeColumn));
        colorColumnNameProperty.set(TableViewUtil.getColumnName(dpColumn));
        // A change to any of the three properties rebuilds every header, so each header's
        // indicator icons and radio items follow the new choice.
        List.of(positionColumnNameProperty, sizeColumnNameProperty, colorColumnNameProperty).forEach(
                property -> property.addListener(observable -> getColumns().forEach(this::setUpColumnHeader)));

        List<TableColumn<TermDatum, ?>> defaultColumns = CollectionUtil.listOf(numberColumn, frequencyColumn,
                relativeFrequencyColumn, arfColumn, rangeColumn, rangePercentColumn, cvColumn, juillandsDColumn,
                dpColumn);
        super.setUp(defaultColumns, wordsToolView);
        defaultColumns.forEach(column -> {
            column.setCellFactory(this::createCell);
            // Max widths act as relative weights for the first layout: 2,000 for the number
            // column, 4,000 for each statistic column and 6,000 for each term column.
            column.setMaxWidth(column == numberColumn ? 2_000 : 4_000);
        });
        // The number column stays unsortable; setSortable applies this again after every
        // table-wide change.
        numberColumn.setSortable(false);
        // The columns share out the table's width by their max widths once the table is first laid out
        widthProperty().addListener((observable, oldWidth, newWidth) -> {
            // Only the change away from width 0, that is the first layout, sets the widths; later
            // resizes do nothing in this listener.
            if (oldWidth.doubleValue() == 0) {
                TableViewUtil.setColumnWidthsBasedOnMaxWidths(this);
            }
        });

        setRowFactory(table -> new TableRow<>() {
            @Override
            protected void updateItem(TermDatum termDatum, boolean isEmpty) {
                super.updateItem(termDatum, isEmpty);
                // Empty rows and rows without an item get no tooltip; a filled row builds a fresh
                // tooltip each time its item is updated.
                setTooltip(termDatum == null || isEmpty ? null : createRowTooltip(termDatum));
            }
        });
    }

    public ObservableList<TableColumn<TermDatum, String>> getTermColumns() {
        return termColumns;
    }

    /**
     * Replaces the term columns by one column for each position of the hopscotch.
     */
    public void setHopscotch(Hopscotch hopscotch) {
        // Old term columns are taken out of the table before the list is cleared, so calling this
        // again replaces the columns instead of stacking them.
        termColumns.forEach(this::removeColumn);
        termColumns.clear();
        IntStream.range(0, hopscotch.size()).forEach(i -> {
            // For a hopscotch of size 3, this adds columns titled 1, 2 and 3 at positions 1, 2 and
            // 3 of addColumn.
            TableColumn<TermDatum, String> termColumn = new TableColumn<>(String.valueOf(i + 1));
            termColumn.setCellFactory(this::createCell);
            termColumn.setMaxWidth(6_000);
            termColumn.getStyleClass().add("term-column");
            termColumns.add(termColumn);
            addColumn(i + 1, termColumn);
        });
    }

    /**
     * Filters and the filter predicate are removed before the rows are emptied; term columns and
     * the graph column choices are kept.
     */
    public void clear() {
        removeAllFilters();
        setFilterPredicate(null);
        unfilteredRows.clear();
    }

    /**
     * Gets a {@link TableColumn} back from its name.
     */
    @SuppressWarnings("unchecked") // For the cast of column to TableColumn<TermDatum, U>
    public <U> TableColumn<TermDatum, U> getColumn(String columnName) {
        // Matches by TableViewUtil column name and returns the first match, or null when nothing
        // matches; the unchecked cast does not verify the caller's U.
        return (TableColumn<TermDatum, U>) CollectionUtil.getFirstOrNull(
                getColumns(), column -> TableViewUtil.getColumnName(column).equals(columnName));
    }

    /**
     * Gets the value of a term in the column with the given name as a double, for scaling graph elements.
     */
    public <U> double getScaleValue(TermDatum termDatum, String columnName) {
        TableColumn<TermDatum, U> column = getColumn(columnName);
        // The named column's values must be Numbers: for example, an Integer frequency of 12
        // becomes 12.0.
        return column == null ? 0 : ((Number) getColumnValueFactory(column).apply(termDatum)).doubleValue();
    }

    @Override
    public void setSortable(boolean sortable) {
        // The number column is made unsortable again right after the base call, so it stays
        // unsortable whatever the table-wide setting is.
        PlatformUtil.runNowOrLater(() -> {
            super.setSortable(sortable);
            numberColumn.setSortable(false);
        });
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<TermDatum, U> column) {
        // Only the hopscotch term columns count as strings; every other column, the number column
        // included, counts as a number.
        return termColumns.contains(column) ? ColumnType.STRING : ColumnType.NUMBER;
    }

    @Override
    public <U> Function<TermDatum, U> getColumnValueFactory(TableColumn<TermDatum, U> column) {
        // Both the values and the cell text come from the config stored by setUp.
        return wordsToolConfig.getColumnValueFactory(column);
    }

    @Override
    protected <U> String getCellString(TableColumn<TermDatum, U> column, TermDatum termDatum) {
        return wordsToolConfig.getCellString(column, termDatum);
    }

    @Override
    protected <U> void setUpColumnHeader(TableColumn<TermDatum, U> column) {
        super.setUpColumnHeader(column);
        // Only statistic columns get graph indicators and a context menu. Their header graphic,
        // built by the base method, is cast to a StackPane to hold the indicators.
        if (column instanceof ScaleValueColumn) {
            var graphPropertyIndicators = new HBox();
            // With pickOnBounds off, clicks on the empty parts of the indicator box reach the
            // header beneath it.
            graphPropertyIndicators.setPickOnBounds(false);
            ((StackPane) column.getGraphic()).getChildren().add(graphPropertyIndicators);
            StackPane.setAlignment(graphPropertyIndicators, Pos.TOP_LEFT);
            graphPropertyIndicators.getStyleClass().add("graph-property-indicators");

            // A fresh context menu on each rebuild replaces the radio items from the last rebuild
            // instead of adding more of them.
            column.setContextMenu(new ContextMenu());
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.position"), "fas-crosshairs", positionColumnNameProperty, column, graphPropertyIndicators);
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.size"), "fas-expand-alt", sizeColumnNameProperty, column, graphPropertyIndicators);
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.color"), "fas-palette", colorColumnNameProperty, column, graphPropertyIndicators);
        }
    }

    @Override
    protected <U> Node loadColumnFilterPopupContent(TableColumn<TermDatum, U> column, Runnable closePopupMethod) throws IOException {
        // Every column, string or number, uses the same FXML popup from the ColumnFilterPopupView
        // package. setUp on the view is called after ControlledFxml has been built from the view
        // and that FXML.
        var popupView = new StringOrNumberFilterPopupView<TermDatum, U>();
        ControlledFxml<StringOrNumberFilterPopupView<TermDatum, U>, Parent> popup = new ControlledFxml<>(
                popupView, ColumnFilterPopupView.class.getResource("ColumnFilterPopup.fxml"));
        popupView.setUp(wordsToolView, this, column, closePopupMethod);
        return popup.getRoot();
    }

    private <U> TableCell<TermDatum, U> createCell(TableColumn<TermDatum, U> column) {
        // Except for the number column, which uses TableViewUtil's shared number cell, cells show
        // getCellString for the row's whole TermDatum rather than the cell item itself.
        if (column == numberColumn) {
            return TableViewUtil.createNumberColumnCell();
        }
        return new TableCell<>() {
            @Override
            protected void updateItem(U item, boolean isEmpty) {
                super.updateItem(item, isEmpty);
                // The text is cleared whenever the item, the row or the row's item is missing, so
                // a reused cell keeps no text from an earlier row.
                if (item != null && !isEmpty && getTableRow() != null && getTableRow().getItem() != null) {
                    setText(getCellString(column, getTableRow().getItem()));
                } else {
                    setText(null);
                }
            }
        };
    }

    // The tooltip shows a sample of concordance lines of the term, loaded when it is shown
    private InteractiveTooltip createRowTooltip(TermDatum termDatum) {
        InteractiveTooltip tooltip = new InteractiveTooltip();
        ProgressIndicator progressIndicator = new ProgressIndicator();
        tooltip.setGraphic(progressIndicator);
        ObjectProperty<PopulateRowTooltipTask> task = new SimpleObjectProperty<>();
        tooltip.setOnShown(windowEvent -> {
            // A task starts only while the progress indicator is still the graphic; once the
            // graphic has been replaced, later showings start no new task.
            if (tooltip.getGraphic() == progressIndicator) {
                task.set(new PopulateRowTooltipTask(tooltip, wordsToolView.getCorpus(), wordsToolView.getSubcorpus(),
                        wordsToolView.getTokenTag(), wordsToolView.getHopscotch(), termDatum.getTerm(),
                        wordsToolView.getToolWrapperView()));
                task.get().runInNewThread();
            }
        });
        tooltip.setOnHidden(windowEvent -> {
            // The property lets both handlers share the latest task, and hiding the tooltip
            // cancels it if one was started.
            if (task.get() != null) {
                task.get().cancel();
            }
        });
        return tooltip;
    }

    private <U> void addGraphPropertyIndicatorForColumn(String text, String iconCode, StringProperty columnNameProperty,
                                                        TableColumn<TermDatum, U> column, HBox graphPropertyIndicators) {
        // Selecting the radio item sets the property to this column's name and deselecting it sets
        // the property to null, and either change rebuilds all headers through the listener added
        // in setUp.
        var menuItem = new RadioMenuItem(text, new FontSizeFontIcon(iconCode));
        menuItem.setMnemonicParsing(false);
        menuItem.setOnAction(actionEvent ->
                columnNameProperty.set(menuItem.isSelected() ? TableViewUtil.getColumnName(column) : null));
        column.getContextMenu().getItems().add(menuItem);
        // The item is ticked and its icon shown only for the column currently named in the
        // property; for example, right after setUp the frequency column shows the crosshairs icon.
        if (TableViewUtil.getColumnName(column).equals(columnNameProperty.get())) {
            menuItem.setSelected(true);
            graphPropertyIndicators.getChildren().add(new FontSizeFontIcon(iconCode));
        }
    }
}
