/*
 * Bundles the observable corpus and subcorpus, the visible column list, the sorting list and five
 * known columns, which are matched by reference. getColumnValueFactory maps any column to a
 * function reading a value from a TextRow; getComparator, getCellString and the TSV export all
 * build on it. getVisibleColumnsForQueries replaces the two frequency columns with per-query
 * columns that index into each row's frequency list. getFrozenCopy snapshots the current values so
 * later changes to the live sources do not reach the copy.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.AttributeColumn;
import cynezo.ui.util.TableColumnSorting;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.StatisticsFormatter;

/**
 * Describes the configuration of the {@link TextTool}, including the indexed corpus, subcorpus, visible columns,
 * and sorting criteria.
 *
 * <p>This class acts as the configuration of {@link HeadlessTextToolSearch}.
 */
public record TextToolConfig(
	ObservableValue<Corpus> observableCorpus,
	ObservableValue<Subcorpus> observableSubcorpus,
	ObservableList<TableColumn<TextRow, ?>> visibleColumns,
	ObservableList<TableColumnSorting<TextRow, ?>> sorting,
	TableColumn<TextRow, Integer> idColumn,
	TableColumn<TextRow, String> nameColumn,
	TableColumn<TextRow, Integer> tokenCountColumn,
	TableColumn<TextRow, Integer> frequencyColumn,
	TableColumn<TextRow, Double> relativeFrequencyColumn
) {
	/**
	 * Instantiates a new {@link TextToolConfig} from the columns of {@code textsTable}.
	 */
	public TextToolConfig(
		ObservableValue<Corpus> observableCorpus,
		ObservableValue<Subcorpus> observableSubcorpus,
		TextsTable textsTable
	) {
		// textsTable serves both as the TableView for visible columns and sorting and as the
		// source of the five named columns.
		this(
			observableCorpus,
			observableSubcorpus,
			textsTable,
			textsTable.idColumn,
			textsTable.nameColumn,
			textsTable.tokenCountColumn,
			textsTable.frequencyColumn,
			textsTable.relativeFrequencyColumn
		);
	}

	/**
	 * Instantiates a new {@link TextToolConfig} from the visible columns and sorting of {@code table}.
	 */
	public TextToolConfig(
		ObservableValue<Corpus> observableCorpus,
		ObservableValue<Subcorpus> observableSubcorpus,
		TableView<TextRow> table,
		TableColumn<TextRow, Integer> idColumn,
		TableColumn<TextRow, String> nameColumn,
		TableColumn<TextRow, Integer> tokenCountColumn,
		TableColumn<TextRow, Integer> frequencyColumn,
		TableColumn<TextRow, Double> relativeFrequencyColumn
	) {
		// getVisibleLeafColumns is the table's live list, so this config follows column changes
		// until getFrozenCopy is taken.
		this(observableCorpus, observableSubcorpus, table.getVisibleLeafColumns(), TableViewUtil.getObservableColumnSortings(table), idColumn, nameColumn, tokenCountColumn, frequencyColumn, relativeFrequencyColumn);
	}

	/**
	 * @return the corpus that was indexed
	 */
	public Corpus getCorpus() {
		// Reads the current value on every call; only a frozen copy returns a fixed corpus.
		return observableCorpus.getValue();
	}

	/**
	 * @return the subcorpus to search
	 */
	public Subcorpus getSubcorpus() {
		return observableSubcorpus.getValue();
	}

	/**
	 * Returns a {@code Comparator} that imitates the initial ordering in {@link TableView}, if possible.
	 *
	 * @see TableViewUtil#getComparator(List, Function)
	 */
	public Optional<Comparator<TextRow>> getComparator() {
		// An empty result leaves the rows in text-list order in HeadlessTextToolSearch.
		return TableViewUtil.getComparator(sorting, this::getColumnValueFactory);
	}

	/**
	 * Returns a description of the sorting used in the table.
	 *
	 * @see TableViewUtil#getSortingDescription(List)
	 */
	public String getSortingDescription() {
		return TableViewUtil.getSortingDescription(sorting);
	}

	/**
	 * Returns a frozen copy of this TextToolConfig.
	 *
	 * @return the frozen copy
	 */
	public TextToolConfig getFrozenCopy() {
		// The lists are copied but the column objects are shared, so reference matching in
		// getColumnValueFactory still works on the copy.
		var currentlyVisibleColumns = FXCollections.observableArrayList(visibleColumns);
		var currentSorting = FXCollections.observableArrayList(sorting);
		// Fixed properties replace the observables, so getCorpus and getSubcorpus keep returning
		// the values current at this moment.
		return new TextToolConfig(
			new SimpleObjectProperty<>(getCorpus()),
			new SimpleObjectProperty<>(getSubcorpus()),
			currentlyVisibleColumns,
			currentSorting,
			idColumn,
			nameColumn,
			tokenCountColumn,
			frequencyColumn,
			relativeFrequencyColumn
		);
	}

	/**
	 * @return the visible columns for the given queries
	 */
	public List<TableColumn<TextRow, ?>> getVisibleColumnsForQueries(List<String> queryStrings) {
		var columns = new ArrayList<TableColumn<TextRow, ?>>();

		// create a column for each relevant visible column
		for (var column : visibleColumns) {

			// Columns that are neither of the two frequency columns are kept unchanged.
			if (List.of(frequencyColumn, relativeFrequencyColumn).contains(column)) {

				// for each frequency-related column, create a column for every query
				for (var i = 0; i < queryStrings.size(); i++) {
					var queryString = queryStrings.get(i);
					// With queries "a" and "b" and visible columns name, frequency, relative
					// frequency, the result is name, a-frequency, b-frequency, a-relative,
					// b-relative; i must match the order in which frequencies were appended to the
					// rows.
					columns.add(new QueryBasedColumn<>(
						queryString + " - " + TableViewUtil.getCanonicalText(column),
						column == frequencyColumn,
						i
					));
				}
			}
			else {
				columns.add(column);
			}
		}

		return columns;
	}

	<U> String getCellString(TableColumn<TextRow, U> column, TextRow textRow) {
		// Branch order matters: the plain relativeFrequencyColumn is matched before the general
		// Double branch and gets relative-frequency formatting, while other Double columns use the
		// generic decimal formatting.
		var value = getColumnValueFactory(column).apply(textRow);
		if (value instanceof String str) {
			return str;
		}
		else if (value instanceof Integer i) {
			return StatisticsFormatter.formatInteger(i);
		}
		else if (column == relativeFrequencyColumn) {
			return StatisticsFormatter.formatRelativeFrequency((Double) value);
		}
		else if (value instanceof Double d) {
			return StatisticsFormatter.toDecimalPlacesAndSigFigs(d, 2, 1);
		}
		else if (value instanceof List<?>) {
			// Attribute columns produce a one-element list, so the first element is returned as
			// the attribute's string.
			return (String) ((List<?>) value).get(0);
		}
		else {
			throw new IllegalArgumentException("Unrecognized value type for column: " + TableViewUtil.getCanonicalText(column) + ".");
		}
	}

	<U> Function<TextRow, U> getColumnValueFactory(TableColumn<TextRow, U> column) {
		// Fixed columns are matched by reference first; their unchecked casts assume each column's
		// declared value type.
		if (column == idColumn) {
			return textRow -> (U) (Integer) textRow.getFileId();
		}
		else if (column == nameColumn) {
			return textRow -> (U) textRow.getFileName();
		}
		else if (column == tokenCountColumn) {
			return textRow -> (U) (Integer) textRow.getTokenCount();
		}
		else if (column == frequencyColumn) {
			// The plain frequency columns read index 0, the first frequency in each row.
			return textRow -> (U) (Integer) textRow.getFrequency(0);
		}
		else if (column == relativeFrequencyColumn) {
			return textRow -> (U) (Double) textRow.getRelativeFrequency(0);
		}
		else if (column instanceof TextMeasureColumn<U> measureColumn) {
			// Measure columns delegate to TextDatum.getStatistic, so their type follows the
			// measure.
			return textRow -> textRow.getTextDatum().getStatistic(measureColumn.measure);
		}
		else if (column instanceof AttributeColumn attributeColumn) {
			// The attribute value is wrapped in a one-element list, which getCellString unwraps.
			return textRow -> (U) List.of(textRow.getTextDatum().attributes().get(attributeColumn.attributeName));
		}
		else if (column instanceof QueryBasedColumn<U>) {
			var queryBasedColumn = (QueryBasedColumn<U>) column;
			// The column's flag chooses absolute or relative frequency, and its query number
			// selects the frequency index in each row.
			if (queryBasedColumn.isAbsoluteFrequency()) {
				return textRow -> (U) (Integer) textRow.getFrequency(queryBasedColumn.getQueryNumber());
			}
			else {
				return textRow -> (U) (Double) textRow.getRelativeFrequency(queryBasedColumn.getQueryNumber());
			}
		}
		else {
			throw new IllegalArgumentException("Unrecognized column: " + TableViewUtil.getCanonicalText(column) + ".");
		}
	}

	/**
	 * A column that only records a query index and frequency kind, so getColumnValueFactory can
	 * recognise it; the export builds these per query in getVisibleColumnsForQueries.
	 */
	private static class QueryBasedColumn<T> extends TableColumn<TextRow, T> {

		private final boolean isAbsoluteFrequency;
		private final int queryNumber;

		public QueryBasedColumn(String text, boolean isAbsoluteFrequency, int queryNumber) {
			super(text);
			this.isAbsoluteFrequency = isAbsoluteFrequency;
			this.queryNumber = queryNumber;
		}

		public boolean isAbsoluteFrequency() {
			return isAbsoluteFrequency;
		}

		public int getQueryNumber() {
			return queryNumber;
		}
	}
}
