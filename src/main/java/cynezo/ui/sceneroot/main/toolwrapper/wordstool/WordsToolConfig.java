package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.TableColumnSorting;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.StatisticsFormatter;

/**
 * A snapshot of the values used in the Words tool,
 * which can be either "frozen" or "dynamic".
 *
 * A frozen copy is one where we store the values as they were at some point in the past, e.g.:
 * <ul>
 *     <li> which corpus/subcorpus was used
 *     <li> the columns that were visible
 *     <li> the sorting
 *     <li> etc.
 *     <li> the hopscotch details
 * </ul>
 *
 * A dynamic copy, on the other hand, is one where the setting always reflects what TableView's
 * current settings are.
 *
 * A frozen copy has observable* fields which are simple properties;
 * a dynamic copy has observable properties which wrap the properties of the UI nodes.
 */
public record WordsToolConfig(ObservableValue<Corpus> observableCorpus,
                              ObservableValue<Subcorpus> observableSubcorpus,
                              ObservableList<TableColumn<TermDatum, ?>> visibleColumns,
                              ObservableList<TableColumn<TermDatum, String>> termColumns,
                              ObservableList<TableColumnSorting<TermDatum, ?>> sorting,

                              ScaleValueColumn<TermDatum, Integer> numberColumn,
                              ScaleValueColumn<TermDatum, Integer> frequencyColumn,
                              ScaleValueColumn<TermDatum, Double> relativeFrequencyColumn,
                              ScaleValueColumn<TermDatum, Double> arfColumn,
                              ScaleValueColumn<TermDatum, Integer> rangeColumn,
                              ScaleValueColumn<TermDatum, Double> rangePercentColumn,
                              ScaleValueColumn<TermDatum, Double> cvColumn,
                              ScaleValueColumn<TermDatum, Double> juillandsDColumn,
                              ScaleValueColumn<TermDatum, Double> dpColumn,

                              ObservableValue<TokenTag> observableTokenTag,
                              ObservableValue<Hopscotch> observableHopscotch) {

    /**
     * Convenience constructor which takes the table and all of its columns from the given WordsTable.
     */
    public WordsToolConfig(ObservableValue<Corpus> observableCorpus,
                           ObservableValue<Subcorpus> observableSubcorpus,
                           WordsTable table,
                           ObservableValue<TokenTag> observableTokenTag,
                           ObservableValue<Hopscotch> observableHopscotch) {

        // Passes the WordsTable itself as the TableView, so the visible columns and sorting are
        // taken live from that table and this config is a dynamic one.
        this(observableCorpus, observableSubcorpus, table, table.getTermColumns(),
                table.numberColumn, table.frequencyColumn, table.relativeFrequencyColumn,
                table.arfColumn, table.rangeColumn, table.rangePercentColumn,
                table.cvColumn, table.juillandsDColumn, table.dpColumn,
                observableTokenTag, observableHopscotch);
    }

    /**
     * Takes the visible columns and the sorting from the given TableView.
     */
    public WordsToolConfig(ObservableValue<Corpus> observableCorpus,
                           ObservableValue<Subcorpus> observableSubcorpus,
                           TableView<TermDatum> table,
                           ObservableList<TableColumn<TermDatum, String>> termColumns,
                           ScaleValueColumn<TermDatum, Integer> numberColumn,
                           ScaleValueColumn<TermDatum, Integer> frequencyColumn,
                           ScaleValueColumn<TermDatum, Double> relativeFrequencyColumn,
                           ScaleValueColumn<TermDatum, Double> arfColumn,
                           ScaleValueColumn<TermDatum, Integer> rangeColumn,
                           ScaleValueColumn<TermDatum, Double> rangePercentColumn,
                           ScaleValueColumn<TermDatum, Double> cvColumn,
                           ScaleValueColumn<TermDatum, Double> juillandsDColumn,
                           ScaleValueColumn<TermDatum, Double> dpColumn,
                           ObservableValue<TokenTag> observableTokenTag,
                           ObservableValue<Hopscotch> observableHopscotch) {

        // getVisibleLeafColumns is the table's own observable list, so this config follows columns
        // being shown or hidden later on.
        this(observableCorpus, observableSubcorpus, table.getVisibleLeafColumns(), termColumns,
                TableViewUtil.getObservableColumnSortings(table),
                numberColumn, frequencyColumn, relativeFrequencyColumn, arfColumn, rangeColumn,
                rangePercentColumn, cvColumn, juillandsDColumn, dpColumn,
                observableTokenTag, observableHopscotch);
    }

    public Corpus getCorpus() {
        return observableCorpus.getValue();
    }

    public Subcorpus getSubcorpus() {
        return observableSubcorpus.getValue();
    }

    public TokenTag getTokenTag() {
        return observableTokenTag.getValue();
    }

    public Hopscotch getHopscotch() {
        return observableHopscotch.getValue();
    }

    /**
     * Sort keys come from getColumnValueFactory, so rows are ordered by the same values that
     * getCellString formats.
     */
    public Optional<Comparator<TermDatum>> getComparator() {
        return TableViewUtil.getComparator(sorting, this::getColumnValueFactory);
    }

    public String getSortingDescription() {
        return TableViewUtil.getSortingDescription(sorting);
    }

    /**
     * Return a copy of the current settings which won't change
     * even if the user changes the state of the views later.
     */
    public WordsToolConfig getFrozenCopy() {
        // Copying into new lists detaches the snapshot from later changes to the table. The column
        // objects are still the same instances, which matters because getColumnValueFactory
        // matches columns by identity.
        var currentlyVisibleColumns = FXCollections.observableArrayList(visibleColumns);
        var currentTermColumns = FXCollections.observableArrayList(termColumns);
        var currentSorting = FXCollections.observableArrayList(sorting);

        // Each observable is replaced by a plain property holding the value read now. The
        // scale-value columns are passed through unchanged so identity checks against them still
        // succeed.
        return new WordsToolConfig(new SimpleObjectProperty<>(getCorpus()),
                                   new SimpleObjectProperty<>(getSubcorpus()),
                                   currentlyVisibleColumns, currentTermColumns,
                                   currentSorting, numberColumn, frequencyColumn,
                                   relativeFrequencyColumn, arfColumn, rangeColumn,
                                   rangePercentColumn, cvColumn, juillandsDColumn,
                                   dpColumn,
                                   new SimpleObjectProperty<>(getTokenTag()),
                                   new SimpleObjectProperty<>(getHopscotch()));
    }

    /**
     * Picks the value by column identity, so the column must be one held by this config. Any
     * column not matched by an earlier branch is treated as the DP column. The casts are
     * unchecked, so U must match the branch's boxed type.
     */
    @SuppressWarnings("unchecked")
    <U> Function<TermDatum, U> getColumnValueFactory(TableColumn<TermDatum, U> column) {
        // This uses the live table's current item order even in a frozen copy. indexOf is a linear
        // search per row, and a datum not in the items gives 0.
        if ((column) == numberColumn) {
            // The value is the row's 1-based index within the column's table.
            return termDatum -> (U) Integer.valueOf(column.getTableView().getItems().indexOf(termDatum) + 1);

        } else if (termColumns.contains(column)) {
            // We want the value of one part of the term
            int indexInHopscotch = termColumns.indexOf(column);
            // indexInHopscotch is fixed when the factory is created, but getHopscotch() is read on
            // every call. For example, the third term column always asks for part 2 of the current
            // hopscotch. A missing part is shown as an em dash.
            return termDatum -> {
                String termPart = TermUtil.getTermPart(termDatum.getTerm(), getHopscotch(), indexInHopscotch);
                return termPart == null ? (U) "—" : (U) termPart;
            };

        } else if ((column) == frequencyColumn) {
            return termDatum -> (U) Integer.valueOf(termDatum.frequency);

        } else if (column == relativeFrequencyColumn) {
            return termDatum -> {
                int frequency = termDatum.frequency;
                // The subcorpus token count is read on every call, so a dynamic config divides by
                // the current subcorpus.
                int totalFrequency = getSubcorpus().getTokenCount();
                double relativeFrequency = StatisticsFormatter.calculateRelativeFrequency(frequency, totalFrequency);
                return (U) Double.valueOf(relativeFrequency);
            };

        } else if ((column) == arfColumn) {
            return termDatum -> (U) Double.valueOf(termDatum.arf);

        } else if ((column) == rangeColumn) {
            return termDatum -> (U) Integer.valueOf(termDatum.range);

        } else if ((column) == rangePercentColumn) {
            return termDatum -> (U) Double.valueOf(termDatum.rangePercent);

        } else if ((column) == cvColumn) {
            return termDatum -> (U) Double.valueOf(termDatum.cv);

        } else if ((column) == juillandsDColumn) {
            return termDatum -> (U) Double.valueOf(termDatum.juillandsD);

        } else {
            return termDatum -> (U) Double.valueOf(termDatum.dp);
        }
    }

    /**
     * Get a string to display in the cell for the given TermDatum and column.
     */
    <U> String getCellString(TableColumn<TermDatum, U> column, TermDatum termDatum) {
        // Order matters here. The type tests come before the column test, so the number, frequency
        // and range columns are formatted as integers, for example 12345 becomes "12,345" in an
        // English default locale.
        U value = getColumnValueFactory(column).apply(termDatum);
        if (value instanceof String str) {
            return str;

        } else if (value instanceof Integer number) {
            return "%,d".formatted(number);

        } else if (column == relativeFrequencyColumn) {
            // This branch and the next assume the value is a Double, which unboxes through the
            // cast.
            return StatisticsFormatter.formatRelativeFrequency((double) value);

        } else {
            return StatisticsFormatter.toDecimalPlacesAndSigFigs((double) value, 2, 1);
        }
    }
}
