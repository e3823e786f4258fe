/*
 * Holds what a KWIC table needs to turn context windows into cell values and text: the corpus, the
 * visible columns, the sorting, the fixed columns, the context radius and the text layer. Its
 * observable values follow the live UI, or hold fixed values in a copy from getFrozenCopy.
 * getColumnValueFactory maps each column to a function from a window to its value, and
 * getComparator and getCellString build on it for sorting and for written text.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import cynezo.corpus.Corpus;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.Token;
import cynezo.ui.util.TableColumnSorting;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.StatisticsFormatter;

/**
 * Describes the configuration of a KWIC table: the corpus, the visible columns, the sorting,
 * the context radius and the text layer in which tokens are shown.
 *
 * <p>This class acts as the configuration of {@link HeadlessKwicSearch}.
 */
public record KwicConfig(
    ObservableValue<Corpus> observableCorpus,
    ObservableList<TableColumn<ContextWindow, ?>> visibleColumns,
    ObservableList<TableColumnSorting<ContextWindow, ?>> sorting,
    TableColumn<ContextWindow, Integer> numberColumn,
    TableColumn<ContextWindow, String> fileColumn,
    TableColumn<ContextWindow, List<Token>> leftContextColumn,
    TableColumn<ContextWindow, List<Token>> nodeColumn,
    TableColumn<ContextWindow, List<Token>> rightContextColumn,
    ObservableValue<Integer> observableContextRadius,
    ObservableValue<TextLayer> observableTextLayer
) {
    /**
     * Instantiates a new {@link KwicConfig} from the columns of {@code kwicTable}.
     */
    public KwicConfig(
        ObservableValue<Corpus> observableCorpus,
        KwicTable kwicTable,
        ObservableValue<Integer> observableContextRadius,
        ObservableValue<TextLayer> observableTextLayer
    ) {
        // Delegates to the table constructor, using the KWIC table itself for the visible columns
        // and sorting.
        this(observableCorpus, kwicTable, kwicTable.numberColumn, kwicTable.fileColumn, kwicTable.leftContextColumn,
            kwicTable.nodeColumn, kwicTable.rightContextColumn, observableContextRadius, observableTextLayer);
    }

    /**
     * Instantiates a new {@link KwicConfig} from the visible columns and sorting of {@code table}.
     */
    public KwicConfig(
        ObservableValue<Corpus> observableCorpus,
        TableView<ContextWindow> table,
        TableColumn<ContextWindow, Integer> numberColumn,
        TableColumn<ContextWindow, String> fileColumn,
        TableColumn<ContextWindow, List<Token>> leftContextColumn,
        TableColumn<ContextWindow, List<Token>> nodeColumn,
        TableColumn<ContextWindow, List<Token>> rightContextColumn,
        ObservableValue<Integer> observableContextRadius,
        ObservableValue<TextLayer> observableTextLayer
    ) {
        // The visible leaf columns are a live JavaFX list, so until frozen this config follows the
        // columns the table shows.
        this(observableCorpus, table.getVisibleLeafColumns(), TableViewUtil.getObservableColumnSortings(table), numberColumn,
            fileColumn, leftContextColumn, nodeColumn, rightContextColumn, observableContextRadius, observableTextLayer);
    }

    public Corpus getCorpus() {
        return observableCorpus.getValue();
    }

    public int getContextRadius() {
        return observableContextRadius.getValue();
    }

    public TextLayer getTextLayer() {
        return observableTextLayer.getValue();
    }

    /**
     * Returns a {@code Comparator} that imitates the ordering in the table, if it is sorted.
     */
    public Optional<Comparator<ContextWindow>> getComparator() {
        // Sorting reads values through this config's own factories, so it orders by the same
        // values the cells show.
        return TableViewUtil.getComparator(sorting, this::getColumnValueFactory);
    }

    public String getSortingDescription() {
        return TableViewUtil.getSortingDescription(sorting);
    }

    /**
     * @return a copy of this config that does not change when the table or the options change
     */
    public KwicConfig getFrozenCopy() {
        // Only the observable values and lists are copied; the column objects are shared, so the
        // identity checks in getColumnValueFactory still match.
        return new KwicConfig(
            new SimpleObjectProperty<>(getCorpus()),
            FXCollections.observableArrayList(visibleColumns),
            FXCollections.observableArrayList(sorting),
            numberColumn,
            fileColumn,
            leftContextColumn,
            nodeColumn,
            rightContextColumn,
            new SimpleObjectProperty<>(getContextRadius()),
            new SimpleObjectProperty<>(getTextLayer())
        );
    }

    @SuppressWarnings("unchecked")
    public <U> Function<ContextWindow, U> getColumnValueFactory(TableColumn<ContextWindow, U> column) {
        // The fixed columns are matched by identity; other columns by class, with user annotation
        // columns tested before attribute columns.
        if (column == numberColumn) {
            // The value is the row's 1-based index within the column's table.
            return window -> (U) Integer.valueOf(column.getTableView().getItems().indexOf(window) + 1);
        } else if (column == fileColumn) {
            return window -> (U) window.getFileName();
        } else if (column == leftContextColumn) {
            // The radius is read each time a value is asked for, so a live config follows radius
            // changes.
            return window -> (U) window.getLeftContext(getContextRadius());
        } else if (column == nodeColumn) {
            return window -> (U) window.getNode();
        } else if (column == rightContextColumn) {
            return window -> (U) window.getRightContext(getContextRadius());
        } else if (column instanceof UserAnnotationAttributeColumn<?> annotationColumn) {
            // user annotations are not in the index: take the values of the annotations over the node
            return window -> (U) getCorpus().getUncommittedUserAnnotations().stream()
                .filter(annotation -> annotation.getExtent().intersects(window.getNodeExtent()))
                .map(annotation -> annotation.getAttribute(annotationColumn.attributeName))
                .filter(Objects::nonNull)
                .toList();
        } else if (column instanceof AttributeColumn<?> attributeColumn) {
            return window -> (U) window.getAttributeValues(attributeColumn.elementName, attributeColumn.attributeName);
        } else {
            // Any column outside these cases is rejected rather than given an empty value.
            throw new IllegalArgumentException("Unrecognized column: " + TableViewUtil.getCanonicalText(column) + ".");
        }
    }

    @SuppressWarnings("unchecked")
    public <U> String getCellString(TableColumn<ContextWindow, U> column, ContextWindow contextWindow) {
        U value = getColumnValueFactory(column).apply(contextWindow);
        // The integer check comes before the context checks, so the number column is formatted as
        // a number; token lists of the three text columns go through the current text layer, and
        // other lists join with "; ", e.g. values a and b give "a; b".
        if (value == null) {
            return "";
        } else if (value instanceof Integer number) {
            return StatisticsFormatter.formatInteger(number);
        } else if (column == leftContextColumn || column == nodeColumn || column == rightContextColumn) {
            return getTextLayer().stringify((List<Token>) value);
        } else if (value instanceof List<?> values) {
            return String.join("; ", (List<String>) values);
        } else {
            return value.toString();
        }
    }
}
