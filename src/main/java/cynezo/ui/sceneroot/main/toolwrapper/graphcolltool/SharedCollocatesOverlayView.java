/*
 * Shows, in an overlay table, the collocates found in the filtered results of more than one usable
 * query tab, with each tab's collocation frequency. setUp must run first: it stores the tool view
 * and config, adds one subcolumn per usable tab keyed by that tab's query string, and then fills
 * the table by merging every tab's filtered rows by collocate. One routine, getCellString, runs a
 * column's cell value factory again for a given row. It feeds numeric cell display, clipboard copy
 * and TSV export, so all three show the same formatted values. Saving writes a tab-separated
 * metadata header followed by the visible leaf columns.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import cynezo.command.CommandInvoker;
import cynezo.ui.node.CopyableLabel;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.Savable;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollSearchState;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollStatistics;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.ClipboardUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

public class SharedCollocatesOverlayView implements ToolOverlayView, Savable {

    @FXML private CopyableLabel sharedCollocatesLabel;
    @FXML private TableView<SharedCollocateRow> table;
    @FXML private TableColumn<SharedCollocateRow, String> collocateColumn;
    @FXML private TableColumn<SharedCollocateRow, Integer> nodesColumn;
    @FXML private TableColumn<SharedCollocateRow, Integer> subcorpusFrequencyColumn;
    @FXML private TableColumn<SharedCollocateRow, Integer> collocationFrequenciesColumn;
    @FXML private MenuItem tableCopyMenuItem;

    private GraphCollToolView graphCollToolView;
    private GraphCollConfig graphCollConfig;

    /**
     * Must run before saving, copying or closing, since those read the two fields set here; the
     * table and columns themselves come from FXML injection.
     */
    public void setUp(GraphCollToolView graphCollToolView, GraphCollConfig graphCollConfig) {
        this.graphCollToolView = graphCollToolView;
        this.graphCollConfig = graphCollConfig;

        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setOnKeyPressed(this::handleTableKeyPress);

        TableViewUtil.setInternationalText(collocateColumn, "graphColl.collocateColumn");
        TableViewUtil.setInternationalText(nodesColumn, "graphColl.sharedCollocates.nodesColumn");
        // The heading reads corpus frequency when the selected subcorpus is the very same object
        // as the corpus's default subcorpus, and subcorpus frequency otherwise.
        TableViewUtil.setInternationalText(subcorpusFrequencyColumn,
                graphCollToolView.getSubcorpus() == graphCollToolView.getCorpus().getDefaultSubcorpus() ?
                        "graphColl.sharedCollocates.corpusFrequencyColumn" :
                        "graphColl.sharedCollocates.subcorpusFrequencyColumn");
        TableViewUtil.setInternationalText(collocationFrequenciesColumn,
                "graphColl.sharedCollocates.collocationFrequenciesColumn");

        collocateColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().collocate));
        collocateColumn.setMaxWidth(3000d);

        // The nodes count is the number of query tabs that contributed this collocate, which is
        // the size of its per-query frequency map.
        nodesColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>(
                cellDataFeatures.getValue().collocationFrequencies.size()));

        subcorpusFrequencyColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>(
                cellDataFeatures.getValue().frequency));

        // Collects the columns that get grouped-number cells, a width cap and reversed sorting;
        // the per-query subcolumns are appended below.
        List<TableColumn<SharedCollocateRow, Integer>> integerColumns = new ArrayList<>();
        integerColumns.add(nodesColumn);
        integerColumns.add(subcorpusFrequencyColumn);

        // Each subcolumn is titled with and keyed by the tab's query string; getOrDefault shows 0
        // for a collocate that tab did not produce.
        graphCollToolView.getUsableTabViews().forEach(tabView -> {
            String queryString = tabView.getQueryString();
            TableColumn<SharedCollocateRow, Integer> subcolumn = new TableColumn<>(queryString);
            subcolumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>(
                    cellDataFeatures.getValue().collocationFrequencies.getOrDefault(queryString, 0)));
            collocationFrequenciesColumn.getColumns().add(subcolumn);
            integerColumns.add(subcolumn);
        });

        // The 1000 cap keeps numeric columns narrower than the collocate column, whose cap is
        // 3000.
        integerColumns.forEach(column -> {
            column.setCellFactory(this::createSimpleCell);
            column.setMaxWidth(1000d);
            TableViewUtil.reverseSorting(column);
        });

        // The copy menu item stays disabled while nothing is selected, which the selection model
        // reports as index -1.
        tableCopyMenuItem.disableProperty().bind(
                Bindings.equal(table.getSelectionModel().selectedIndexProperty(), -1));

        // Runs last because it adds nodesColumn to the sort order, and the columns must already
        // have their value factories.
        populateTable();
    }

    @Override
    public boolean hasSavableResults() {
        // True only when populateTable found at least one collocate shared by two or more tabs.
        return !table.getItems().isEmpty();
    }

    @Override
    public void saveResults(File outputDir) {
        // Errors while writing are reported inside saveToFile, so this method does not throw.
        File outputFile = getNewResultsOutputFile(outputDir);
        saveToFile(outputFile);
    }

    @Override
    @FXML
    public void cancelAndClose() {
        CommandInvoker.invoke(new CloseOverlayCommand(graphCollToolView.getToolWrapperView(), this));
    }

    @FXML
    protected void copySelectedRows() {
        ObservableList<SharedCollocateRow> selectedRows = table.getSelectionModel().getSelectedItems();
        String stringToCopy = rowsToString(selectedRows);
        // Each row string ends with a newline, and the last one is dropped so pasted text has no
        // trailing blank line. For example, two rows give "a\t2…\nb\t3…" rather than ending in
        // "\n". The length check avoids substring(0, -1) when the selection is empty.
        if (stringToCopy.length() > 0) {
            stringToCopy = stringToCopy.substring(0, stringToCopy.length() - 1);
        }

        ClipboardUtil.setClipboard(stringToCopy);
    }

    private void handleTableKeyPress(KeyEvent keyEvent) {
        // SHORTCUT is Ctrl, or Cmd on macOS; the extra index check skips copying when no row is
        // selected.
        if ((new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN)).match(keyEvent)
                && table.getSelectionModel().getSelectedIndex() != -1) {
            copySelectedRows();
        }
    }

    private <U> TableCell<SharedCollocateRow, U> createSimpleCell(TableColumn<SharedCollocateRow, U> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(U item, boolean isEmpty) {
                super.updateItem(item, isEmpty);

                // Empty or reused cells, and cells not yet bound to a row item, are blanked.
                // Otherwise the text is rebuilt from the row through getCellString rather than
                // from item, so it matches copy and export formatting.
                if (item == null || isEmpty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    setText(getCellString(column, (SharedCollocateRow)getTableRow().getItem()));
                }
            }
        };
    }

    private void populateTable() {
        // Keyed by collocate string, so the same collocate from different tabs lands on one row.
        Map<String, SharedCollocateRow> collocateMap = new HashMap<>();
        for (GraphCollTabView tabView : graphCollToolView.getUsableTabViews()) {
            for (CollocationRow row : tabView.getFilteredRows()) {
                // The first tab that yields a collocate fixes its subcorpus frequency, and later
                // tabs only add their own collocation frequency. Example: "x" with frequency 5 in
                // query A and 3 in query B becomes one row with map {A=5, B=3}, so nodes is 2.
                SharedCollocateRow sharedCollocateRow = collocateMap.computeIfAbsent(row.collocate,
                        collocate -> new SharedCollocateRow(collocate, row.subcorpusFrequency));
                sharedCollocateRow.collocationFrequencies.put(tabView.getQueryString(), row.collocationFrequency);
            }
        }

        // Only collocates seen in at least two tabs are kept. HashMap iteration order is
        // arbitrary, so the sort order added below decides what the user sees first.
        table.setItems(collocateMap.values().stream()
                .filter(sharedCollocateRow -> sharedCollocateRow.collocationFrequencies.size() > 1)
                .collect(Collectors.toCollection(FXCollections::observableArrayList)));
        // Formats with the default locale's grouping, so 1234 shows as "1,234" in an English
        // locale.
        sharedCollocatesLabel.setText(String.format("%,d", table.getItems().size()));
        table.getSortOrder().add(nodesColumn);
    }

    /**
     * The name joins a localized prefix, the corpus display name, the subcorpus name and every
     * usable query, for example "prefix - Corpus - Sub - q1 - q2.tsv". It is then passed to
     * FileUtil.cleanTruncateAndNumber along with the directory.
     */
    private File getNewResultsOutputFile(File outputDir) {
        String filename = I18n.getMessage("graphColl.sharedCollocates.filenameStart") + " - "
                + graphCollToolView.getCorpus().getDisplayName() + " - "
                + graphCollToolView.getSubcorpus().getInternationalName() + " - "
                + graphCollToolView.getUsableTabViews().stream().map(GraphCollTabView::getQueryString)
                    .collect(Collectors.joining(" - ")) + ".tsv";
        return FileUtil.cleanTruncateAndNumber(outputDir, filename);
    }

    private void saveToFile(File outputFile) {
        try {
            List<String> queryStrings = CollectionUtil.map(graphCollToolView.getUsableTabViews(),
                    GraphCollTabView::getQueryString);

            // If any usable tab's search has not reached COMPLETED, the collocate count labels in
            // the header get an "(incomplete)" suffix.
            boolean allUsableTabsCompleted = graphCollToolView.getUsableTabViews().stream()
                    .allMatch(tabView -> tabView.getSearchState().equals(GraphCollSearchState.COMPLETED));

            List<GraphCollStatistics> tabStatistics = CollectionUtil.map(graphCollToolView.getUsableTabViews(),
                    GraphCollTabView::getStatistics);

            // One key/value pair per line, separated by a tab. The multi-valued lines (queries,
            // expanded queries and both collocate counts) carry one value per usable tab, in tab
            // order. Filtered collocates fall back to the search count when a tab has no filter
            // statistics, which is null here.
            String headerInfo =
                    "Source\tGraphColl shared collocates\n" +
                            "Headless\tfalse\n" +
                            "Corpus\t" + graphCollToolView.getCorpus().getName() + "\n" +
                            "Subcorpus\t" + graphCollToolView.getSubcorpus().getCanonicalName() + "\n" +
                            "Subcorpus grammar tokens\t" + graphCollToolView.getSubcorpus().getTokenCount() + "\n" +
                            "Subcorpus texts\t" + graphCollToolView.getSubcorpus().getFileCount() + "\n" +
                            "Unit\t" + graphCollConfig.getTokenTag().getCanonicalName() + "\n" +
                            "Collocation window\t" +
                            GraphCollToolView.contextPositionToCanonicalString(graphCollConfig.getWindowStart())
                            + "-" +
                            GraphCollToolView.contextPositionToCanonicalString(graphCollConfig.getWindowEnd()) + "\n" +
                            "Queries\t" + String.join("\t", queryStrings) + "\n" +
                            "Expanded queries\t" +
                            queryStrings.stream().map(graphCollToolView.getSubcorpus()::getExpandedQueryString)
                                    .collect(Collectors.joining("\t")) +
                            (allUsableTabsCompleted ? "\nCollocates\t" : "\nCollocates (incomplete)\t") +
                            tabStatistics.stream().map(statistics -> statistics.getSearchCollocates().toString())
                                    .collect(Collectors.joining("\t")) +
                            (allUsableTabsCompleted ? "\nFiltered collocates\t" : "\nFiltered collocates (incomplete)\t")
                            +
                            tabStatistics.stream()
                                    .map(stats -> NullUtil.firstNotNull(stats.getFilterCollocates(), stats.getSearchCollocates()).toString())
                                    .collect(Collectors.joining("\t")) +
                            "\nTable rows\t" + table.getItems().size() + "\n" +
                            "Decimal separator\t" + StatisticsFormatter.getDecimalSeparator() + "\n" +
                            "Grouping separator\t" + StatisticsFormatter.getGroupingSeparator() + "\n";

            // Exports visible leaf columns, so the grouped frequency column appears as its
            // separate per-query subcolumns.
            TsvUtil.writeTableToFile(outputFile, headerInfo, getColumnHeadersString(),
                    table.getVisibleLeafColumns(), table.getItems(), this::getCellString);
        } catch (IOException | InterruptedException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("graphColl.sharedCollocates.errorSaving",
                    outputFile.getAbsolutePath()), e);
        }
    }

    /**
     * Headers use canonical rather than localized column text, and each per-query subcolumn is
     * labeled "Collocate frequency (query)"; the string ends with a newline.
     */
    private String getColumnHeadersString() {
        return TableViewUtil.getCanonicalText(collocateColumn) + "\t" +
                TableViewUtil.getCanonicalText(nodesColumn) + "\t" +
                TableViewUtil.getCanonicalText(subcorpusFrequencyColumn) + "\t" +
                collocationFrequenciesColumn.getColumns().stream()
                        .map(column -> "Collocate frequency (" + TableViewUtil.getCanonicalText(column) + ")")
                        .collect(Collectors.joining("\t")) + "\n";
    }

    private String rowsToString(List<SharedCollocateRow> rows) {
        StringBuilder stringBuilder = new StringBuilder();
        for (SharedCollocateRow row : rows) {
            stringBuilder.append(rowToString(row));
        }
        return stringBuilder.toString();
    }

    /**
     * Flattens one level of nesting, so the grouped frequency column contributes its per-query
     * subcolumns in order after the collocate, nodes and frequency columns.
     */
    private String rowToString(SharedCollocateRow row) {
        List<TableColumn<SharedCollocateRow, ?>> columns = table.getColumns().stream()
                .flatMap(column -> column.getColumns().isEmpty() ? Stream.of(column) : column.getColumns().stream())
                .toList();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                result.append("\t");
            }
            result.append(getCellString(columns.get(i), row));
        }
        result.append("\n");
        return result.toString();
    }

    /**
     * Builds a fresh CellDataFeatures and calls the column's own cell value factory, so the value
     * always matches what the column would display. Strings pass through unchanged, and any other
     * value, here the Integers, is formatted with grouping separators, for example 12345 becomes
     * "12,345".
     */
    @SuppressWarnings("unchecked") // Guaranteed by Table View specification
    private <U> String getCellString(TableColumn<SharedCollocateRow, U> column, SharedCollocateRow row) {
        TableColumn.CellDataFeatures<SharedCollocateRow, U> cellDataFeatures
                = new TableColumn.CellDataFeatures<>(table, column, row);
        U cellValue
                = ((ObservableValue<U>)column.getCellValueFactory().call(cellDataFeatures)).getValue();
        if (cellValue instanceof String cellString) {
            return cellString;
        } else {
            return String.format("%,d", cellValue);
        }
    }

    /**
     * One merged collocate. Its per-query map goes from query string to collocation frequency and
     * is filled by populateTable after construction.
     */
    private static class SharedCollocateRow {

        public final String collocate;
        /**
         * Subcorpus frequency, taken from the first tab that produced the collocate.
         */
        public final int frequency;
        public final Map<String, Integer> collocationFrequencies;

        public SharedCollocateRow(String collocate, int frequency) {
            this.collocate = collocate;
            this.frequency = frequency;
            this.collocationFrequencies = new HashMap<>();
        }

    }

}
