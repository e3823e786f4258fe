/*
 * Builds a filterable table with one row per text. It has fixed id, name, token count, frequency
 * and relative-frequency columns, one column per text measure, and optional columns built from the
 * corpus's text-level attributes. After construction, setUp must be called: it stores the owning
 * view, the config that supplies every cell value and cell string, and three shared column-name
 * properties that choose which columns drive a graph's size, color and position. Number and date
 * column headers get a context menu of radio items that set those properties. A change to any of
 * the properties rebuilds every header, so the indicator icons follow the selection, and
 * getScaleValue turns a cell of the chosen column into a double.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Corpus;
import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeStringOrNumberFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfigApplier;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.LocalDateUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * Table containing the statistics and annotations of each "text" in a corpus.
 * See {@link TextRow} for more information on what is a "text".
 */
public class TextsTable extends ColumnFilterTable<TextRow> {

    /**
     * Static, so these columns can be created without a TextsTable instance; the header text is
     * looked up from the given message key.
     */
    public static TableColumn<TextRow, Integer> createIdColumn() {
        return TableViewUtil.createInternationalColumn("textTool.idColumn");
    }

    public static TableColumn<TextRow, String> createNameColumn() {
        return TableViewUtil.createInternationalColumn("textTool.nameColumn");
    }

    public static TableColumn<TextRow, Integer> createTokenCountColumn() {
        TableColumn<TextRow, Integer> column = TableViewUtil.createInternationalColumn("textTool.tokensColumn");
        // The sort order is reversed through TableViewUtil.reverseSorting; both frequency columns
        // get the same treatment, but the id and name columns do not.
        TableViewUtil.reverseSorting(column);
        return column;
    }

    public static TableColumn<TextRow, Integer> createFrequencyColumn() {
        TableColumn<TextRow, Integer> column = TableViewUtil.createInternationalColumn("textTool.frequencyColumn");
        TableViewUtil.reverseSorting(column);
        return column;
    }

    public static TableColumn<TextRow, Double> createRelativeFrequencyColumn() {
        TableColumn<TextRow, Double> column = TableViewUtil.createInternationalColumn("textTool.relativeFrequencyColumn");
        TableViewUtil.reverseSorting(column);
        return column;
    }

    /**
     * Builds attribute columns with no filterable, so each column receives Optional.empty().
     */
    public static List<AttributeColumn<TextRow>> createTextAttributeColumns(Corpus corpus) {
        return createTextAttributeColumns(corpus, Optional.empty());
    }

    public static List<AttributeColumn<TextRow>> createTextAttributeColumns(Corpus corpus, Filterable<TextRow> filterable) {
        // A null filterable becomes Optional.empty() through ofNullable.
        return createTextAttributeColumns(corpus, Optional.ofNullable(filterable));
    }

    /**
     * Picks the first element entry whose key is text, wtext or stext, taken in the order the
     * corpus lists its element entries rather than the order of the literal list; with no such
     * element the result is an empty list.
     */
    public static List<AttributeColumn<TextRow>> createTextAttributeColumns(Corpus corpus, Optional<Filterable<TextRow>> filterable) {
        // We find the element with which "text" annotations are attached to the corpus
        var textElementName = corpus.getAttributeValues().getElementEntries().stream()
                    .map(Map.Entry::getKey)
                    .filter(List.of("text", "wtext", "stext")::contains)
                    .findFirst()
                    .orElse(null);

        if (textElementName != null) {
            // Builds a tree holding only that one element, so the overlay config filters and
            // reorders just that element's attributes.
            var textAttributeValueTree = new AttributeValueTree(Map.of(textElementName, corpus.getAttributeValues().getAttributeMap(textElementName)));
            var configApplier = new OverlayConfigApplier(corpus.getSubcorpusOverlayConfig());
            var filteredTextAttributeValueTreeEntries = configApplier.filterAndReorderAttributes(textAttributeValueTree);
            // Because the tree has a single element, the first entry's value is the ordered list
            // of attribute names the config keeps; each name except filename becomes a column
            // labelled and typed by the config.
            return filteredTextAttributeValueTreeEntries.get(0).getValue().stream()
                    // The filename attribute is left out
                    .filter(attributeName -> !attributeName.equals("filename"))
                    .map(attributeName ->
                            new AttributeColumn<>(
                                    configApplier.getAttributeLabel(textElementName, attributeName),
                                    configApplier.getAttributeType(textElementName, attributeName),
                                    textElementName,
                                    attributeName,
                                    filterable
                            )
                    )
                    .toList();
        } else {
            return List.of();
        }
    }

    // The columns we always have regardless of the corpus
    public final TableColumn<TextRow, Integer> idColumn = createIdColumn();
    public final TableColumn<TextRow, String> nameColumn = createNameColumn();
    public final TableColumn<TextRow, Integer> tokenCountColumn = createTokenCountColumn();
    public final TableColumn<TextRow, Integer> frequencyColumn = createFrequencyColumn();
    public final TableColumn<TextRow, Double> relativeFrequencyColumn = createRelativeFrequencyColumn();

    // Local versions of parents' properties
    private TextToolView textToolView;
    /**
     * Set only by setUp; getColumnValueFactory and getCellString both delegate to it, so setUp
     * must run before any cell value or cell string is requested.
     */
    private TextToolConfig textToolConfig;
    /**
     * Shared with the owner, these three properties hold the column names chosen for the graph's
     * size, color and position, or null once a menu item is unselected.
     */
    private StringProperty sizeColumnNameProperty;
    private StringProperty colorColumnNameProperty;
    private StringProperty positionColumnNameProperty;

    /**
     * Constructor for the blank table.
     * See {@link TextsTable#setUp(TextToolView, TextToolConfig, StringProperty, StringProperty, StringProperty) setUp}.
     */
    public TextsTable() {
        // Starts with an empty observable item list; columns, widths, cell factories and row
        // behaviour are all added later, in setUp.
        super(FXCollections.observableArrayList());
    }

    /**
     * Imports the view instances of its parents.
     *
     * @param textToolView                 The Text tool view owning this table.
     * @param textToolConfig               Configuration object providing column values and cell strings.
     * @param sizeColumnNameProperty       Name of the column used for the "Size" graph property.
     * @param colorColumnNameProperty      Name of the column used for the "Color" graph property.
     * @param positionColumnNameProperty   Name of the column used for the "Position" graph property.
     */
    public void setUp(
            TextToolView textToolView,
            TextToolConfig textToolConfig,
            StringProperty sizeColumnNameProperty,
            StringProperty colorColumnNameProperty,
            StringProperty positionColumnNameProperty
    ) {
        this.textToolView = textToolView;
        this.textToolConfig = textToolConfig;
        this.sizeColumnNameProperty = sizeColumnNameProperty;
        this.colorColumnNameProperty = colorColumnNameProperty;
        this.positionColumnNameProperty = positionColumnNameProperty;

        // Defaults: token count drives both size and position, and relative frequency drives
        // color. These values are set before the listeners below are attached, so they trigger no
        // header refresh.
        sizeColumnNameProperty.set(TableViewUtil.getColumnName(tokenCountColumn));
        colorColumnNameProperty.set(TableViewUtil.getColumnName(relativeFrequencyColumn));
        positionColumnNameProperty.set(TableViewUtil.getColumnName(tokenCountColumn));
        // After setup, any change to one of the three properties rebuilds all headers, so the
        // selected menu items and the indicator icons match the new choice.
        List.of(sizeColumnNameProperty, colorColumnNameProperty, positionColumnNameProperty).forEach(
                property -> property.addListener(observable -> refreshColumnHeaders())
        );

        // This list must accept add, because one column per text measure is appended to it next;
        // attribute columns are not part of it.
        List<TableColumn<TextRow, ?>> defaultColumns = CollectionUtil.listOf(idColumn, nameColumn, tokenCountColumn, frequencyColumn, relativeFrequencyColumn);
        TextMeasure.TEXT_MEASURES.forEach(measure -> {
            var measureColumn = new TextMeasureColumn<>(measure);
            // A measure column starts visible only if its measure is a default measure.
            measureColumn.setVisible(measure.isADefaultMeasure());
            defaultColumns.add(measureColumn);
        });
        super.setUp(defaultColumns, textToolView);

        defaultColumns.forEach(column -> {
            // Max widths are 2,000 for id, 8,000 for name and 4,000 for every other column here,
            // including each measure column; all of these render their text through getCellString
            // rather than the raw value.
            column.setMaxWidth(column == idColumn ? 2_000 : column == nameColumn ? 8_000 : 4_000);
            column.setCellFactory(this::createSimpleCell);
        });

        // These columns are hidden by default
        List.of(idColumn, frequencyColumn, relativeFrequencyColumn).forEach(column -> column.setVisible(false));

        // A double click opens the row's text in the view; empty rows and rows with no item are
        // ignored.
        setRowFactory(table -> {
            TableRow<TextRow> tableRow = new TableRow<>();
            tableRow.setOnMouseClicked((MouseEvent mouseEvent) -> {
                var textRow = tableRow.getItem();
                if (mouseEvent.getClickCount() == 2 && !tableRow.isEmpty() && textRow != null) {
                    // On double click, makes this the current text
                    textToolView.setCurrentText(textRow);
                }
            });
            return tableRow;
        });
    }

    /**
     * Gets the value in a given row and given column converted to a double.
     * Used for getting values to scale dot sizes and colors.
     */
    public <U> double getScaleValue(TextRow row, String columnName) {
        TableColumn<TextRow, U> column = getColumn(columnName);
        // A name that matches no column gives 0.
        if (column == null) {
            return 0;
        }

        U cellValue = getColumnValueFactory(column).apply(row);
        // Numeric values such as counts and measures convert directly. Anything else is treated as
        // an attribute column's list of values, and only the first value is used.
        if (cellValue instanceof Number number) {
            return number.doubleValue();
        } else {
            var attributeValue = ((List<String>) cellValue).get(0);

            // Number attributes are parsed as doubles; text that does not parse, e.g. "12a",
            // scales as 0.
            if (getColumnType(column) == ColumnType.NUMBER) {
                try {
                    return Double.parseDouble(attributeValue);
                } catch (NumberFormatException e) {
                    return 0;
                }
            } else {
                // Other attribute values are expected to be dates. A date parsed by LocalDateUtil
                // becomes seconds since the epoch at midnight UTC, e.g. 1970-01-02 gives 86400,
                // and an unparsable date gives 0.
                assert getColumnType(column) == ColumnType.DATE;
                LocalDate date = LocalDateUtil.parseIsoDate(attributeValue);
                return date == null ? 0 : date.atTime(0, 0).toEpochSecond(ZoneOffset.UTC);
            }
        }
    }

    /**
     * Gets a {@link TableColumn} back from its name.
     */
    @SuppressWarnings("unchecked") // For the cast of column to TableColumn<TextRow, U>
    public <U> TableColumn<TextRow, U> getColumn(String columnName) {
        // Searches the table's columns linearly by header name and returns the first match. The
        // cast is unchecked, so the caller's U must fit the column found.
        return (TableColumn<TextRow, U>) CollectionUtil.getFirstOrNull(
                getColumns(), column -> TableViewUtil.getColumnName(column).equals(columnName)
        );
    }

    @Override
    public <U> ColumnType getColumnType(TableColumn<TextRow, U> column) {
        // The name column is the only fixed string column. Attribute columns carry their own type,
        // and every other column, such as id, the counts, the frequencies and the measures, counts
        // as a number.
        if (column == nameColumn) {
            return ColumnType.STRING;
        }
        else if (column instanceof AttributeColumn<?> attributeColumn) {
            return attributeColumn.getColumnType();
        }
        else {
            return ColumnType.NUMBER;
        }
    }

    @Override
    public <U> Function<TextRow, U> getColumnValueFactory(TableColumn<TextRow, U> column) {
        // Delegates to the config stored by setUp, as getCellString does for display strings.
        return textToolConfig.getColumnValueFactory(column);
    }

    @Override
    protected <U> String getCellString(TableColumn<TextRow, U> column, TextRow row) {
        return textToolConfig.getCellString(column, row);
    }

    @Override
    protected <U> void setUpColumnHeader(TableColumn<TextRow, U> column) {
        super.setUpColumnHeader(column);
        // Runs from the base class and again from refreshColumnHeaders; the cast requires the base
        // header graphic to be a StackPane.
        var graphic = (StackPane) column.getGraphic();

        var graphPropertyIndicators = new HBox();
        // Lets clicks on empty parts of the indicator strip reach the header beneath it.
        graphPropertyIndicators.setPickOnBounds(false);
        graphic.getChildren().add(graphPropertyIndicators);
        StackPane.setAlignment(graphPropertyIndicators, Pos.TOP_LEFT);
        graphPropertyIndicators.getStyleClass().add("graph-property-indicators");

        // Only number and date columns can drive the graph, matching what getScaleValue can
        // convert. A fresh context menu replaces any earlier one, so repeated header set-ups do
        // not stack duplicate radio items.
        if (List.of(ColumnType.NUMBER, ColumnType.DATE).contains(getColumnType(column))) {
            column.setContextMenu(new ContextMenu());
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.size"), "fas-expand-alt", sizeColumnNameProperty, column, graphPropertyIndicators);
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.color"), "fas-palette", colorColumnNameProperty, column, graphPropertyIndicators);
            addGraphPropertyIndicatorForColumn(I18n.getMessage("graphProperty.position"), "fas-crosshairs", positionColumnNameProperty, column, graphPropertyIndicators);
        }
    }

    @Override
    protected <U> Node loadColumnFilterPopupContent(TableColumn<TextRow, U> column, Runnable closePopupMethod) throws IOException {
        // Each call builds a new popup view, loads ColumnFilterPopup.fxml (located next to
        // ColumnFilterPopupView) through ControlledFxml with that view, then wires the view to
        // this table, this column and the close callback.
        var popupView = new AttributeStringOrNumberFilterPopupView<TextRow, U>();
        ControlledFxml<AttributeStringOrNumberFilterPopupView<TextRow, U>, Parent> popup = new ControlledFxml<>(
                popupView, ColumnFilterPopupView.class.getResource("ColumnFilterPopup.fxml")
        );
        popupView.setUp(textToolView, this, column, closePopupMethod);
        return popup.getRoot();
    }

    /**
     * Utility method to rebind indicator columns appearances.
     */
    private void refreshColumnHeaders() {
        // Re-runs header set-up for all columns so menu selections and icons reflect the current
        // property values.
        getColumns().forEach(this::setUpColumnHeader);
    }

    /**
     * Utility method to create simple cells.
     */
    private <U> TableCell<TextRow, U> createSimpleCell(TableColumn<TextRow, U> column) {
        // The cell text comes from getCellString for the row's TextRow, not from the item. A null
        // item, an empty cell or a missing row clears the text, which matters because cells are
        // reused across rows.
        return new TableCell<>() {
            @Override
            protected void updateItem(U item, boolean isEmpty) {
                super.updateItem(item, isEmpty);
                if (item != null && !isEmpty && getTableRow() != null && getTableRow().getItem() != null) {
                    setText(getCellString(column, (TextRow) getTableRow().getItem()));
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Utility method to add a "Size", "Color" or "Position" menu item to a column header,
     * with an indicator icon if the column is the one selected for that property.
     */
    private <U> void addGraphPropertyIndicatorForColumn(String text, String iconCode, StringProperty columnNameProperty, TableColumn<TextRow, U> column, HBox graphPropertyIndicators) {
        var menuItem = new RadioMenuItem(text, new FontSizeFontIcon(iconCode));
        // Mnemonic parsing is off, so the localized label is shown exactly as given.
        menuItem.setMnemonicParsing(false);
        // Selecting the item names this column for the property, and unselecting it sets the
        // property to null; either change fires the listener added in setUp, which rebuilds every
        // header.
        menuItem.setOnAction(actionEvent ->
                columnNameProperty.set(menuItem.isSelected() ? TableViewUtil.getColumnName(column) : null)
        );
        column.getContextMenu().getItems().add(menuItem);
        // Only the column currently chosen for this property starts selected and shows the icon in
        // its top-left indicator strip.
        if (TableViewUtil.getColumnName(column).equals(columnNameProperty.get())) {
            menuItem.setSelected(true);
            graphPropertyIndicators.getChildren().add(new FontSizeFontIcon(iconCode));
        }
    }

}
