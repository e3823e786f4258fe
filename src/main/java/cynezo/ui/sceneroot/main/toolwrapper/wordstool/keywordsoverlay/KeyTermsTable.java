/*
 * Shows KeyTermRow objects as a filterable table. It has one string column per hopscotch position,
 * followed by six numeric columns. setUp must run before use, because it stores the overlay view
 * and hopscotch that the value factories and filter popup read. It builds the term columns, binds
 * the two frequency headers and hands all columns to ColumnFilterTable.setUp. Cell text, filtering
 * and column typing all go through getColumnValueFactory, which maps each column to a row field.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnFilterTable;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.StringOrNumberFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

public class KeyTermsTable extends ColumnFilterTable<KeyTermRow> {
	
	/**
	 * Filled in setUp with one column per hopscotch position; membership in this list is how the
	 * other methods tell term columns from numeric ones.
	 */
	public final List<TableColumn<KeyTermRow, String>> termColumns = new ArrayList<>();
	/**
	 * The two frequency columns start without a header because setUp binds their headers to the
	 * chosen corpora.
	 */
	public final TableColumn<KeyTermRow, Double>
			focusFrequencyColumn = new TableColumn<>(),
			referenceFrequencyColumn = new TableColumn<>(),
			simpleMathsColumn = TableViewUtil.createInternationalColumn("keywords.simpleMathsColumn"),
			logLikelihoodColumn = TableViewUtil.createInternationalColumn("keywords.logLikelihoodColumn"),
			percentageDifferenceColumn =
					TableViewUtil.createInternationalColumn("keywords.percentDifferenceColumn"),
			logRatioColumn = TableViewUtil.createInternationalColumn("keywords.logRatioColumn");
	
	private KeyWordsOverlayView keyWordsOverlayView;
	private Hopscotch hopscotch;
	
	public KeyTermsTable() {
		super(FXCollections.observableArrayList());
	}
	
	public void setUp(KeyWordsOverlayView keyWordsOverlayView, Corpus focusCorpus,
			Subcorpus focusSubcorpus, Hopscotch hopscotch) {
		this.keyWordsOverlayView = keyWordsOverlayView;
		this.hopscotch = hopscotch;
		
		// A hopscotch of size 3, for example, gives term columns headed "1", "2" and "3".
		IntStream.range(0, hopscotch.size())
				.forEach(i -> termColumns.add(new TableColumn<>(String.valueOf(i + 1))));
		
		TableViewUtil.setQuasiMutableText(focusFrequencyColumn, new QuasiMutableString("Focus rel. freq.",
				I18n.getMessageProperty("keywords.focusRelativeFrequencyColumn",
						focusCorpus.getDisplayName(),
						focusSubcorpus.getInternationalNameProperty())));
		
		// The header is recomputed whenever either combo box changes and shows the noCorpus
		// message until both a corpus and a subcorpus are chosen.
		TableViewUtil.setQuasiMutableText(referenceFrequencyColumn,
				new QuasiMutableString("Reference rel. freq.",
						Bindings.createStringBinding(() -> {
									if (keyWordsOverlayView.subcorpusComboBox.getValue() != null &&
											keyWordsOverlayView.corpusComboBox.getValue() != null)
										return I18n.getMessage(
												"keywords.referenceRelativeFrequencyColumn",
												keyWordsOverlayView.corpusComboBox.getValue().getDisplayName(),
												keyWordsOverlayView.subcorpusComboBox.getValue());
									else
										return I18n.getMessage("keywords" +
												".referenceRelativeFrequencyColumn.noCorpus");
								},
								keyWordsOverlayView.corpusComboBox.valueProperty(),
								keyWordsOverlayView.subcorpusComboBox.valueProperty())));
		
		// The order of this list sets the order of the columns, with the term columns first.
		List<TableColumn<KeyTermRow, ?>> columns =
				CollectionUtil.withAll(termColumns, focusFrequencyColumn, referenceFrequencyColumn,
						simpleMathsColumn, logLikelihoodColumn, percentageDifferenceColumn,
						logRatioColumn);
		
		super.setUp(columns, keyWordsOverlayView);
		
		// Every column gets the same cell factory; term columns also get a style class, and only
		// the numeric columns get reversed sorting.
		columns.forEach(column -> {
			column.setCellFactory(this::createSimpleCell);
			if (termColumns.contains(column))
				column.getStyleClass().add("term-column");
			else TableViewUtil.reverseSorting(column);
		});
	}
	
	@Override
	public <U> ColumnType getColumnType(TableColumn<KeyTermRow, U> column) {
		// Any column that is not a term column is treated as numeric.
		if (termColumns.contains(column))
			return ColumnType.STRING;
		else return ColumnType.NUMBER;
	}
	
	@Override
	public <U> Function<KeyTermRow, U> getColumnValueFactory(TableColumn<KeyTermRow, U> column) {
		if (termColumns.contains(column)) {
			// bit convoluted; we need to dynamically make as many columns as needed to display all of the
			// possible tokens
			int indexInHopscotch = termColumns.indexOf(column);
			return row -> {
				String termPart = TermUtil.getTermPart(row.term, hopscotch, indexInHopscotch);
				return termPart == null ? (U) "—" : (U) termPart;
			};
		}
		
		else if (column == focusFrequencyColumn)
			return row -> (U) (Double) row.focusRelativeFrequency;
		else if (column == referenceFrequencyColumn)
			return row -> (U) (Double) row.referenceRelativeFrequency;
		else if (column == simpleMathsColumn)
			return row -> (U) (Double) row.simpleMaths;
		else if (column == logLikelihoodColumn)
			return row -> (U) (Double) row.logLikelihood;
		else if (column == percentageDifferenceColumn)
			return row -> (U) (Double) row.percentageDifference;
		else return row -> (U) (Double) row.logRatio;
	}
	
	@Override
	protected <U> String getCellString(TableColumn<KeyTermRow, U> column, KeyTermRow row) {
		// Strings pass through unchanged, null becomes an empty string, and numbers are formatted
		// by StatisticsFormatter with the arguments 2 and 1.
		U value = getColumnValueFactory(column).apply(row);
		
		return value == null ? "" : value instanceof String string ? string :
				StatisticsFormatter.toDecimalPlacesAndSigFigs((double) value, 2, 1);
	}
	
	@Override
	protected <U> Node loadColumnFilterPopupContent(TableColumn<KeyTermRow, U> column,
			Runnable closePopupMethod) throws IOException {
		// This popup handles both string and number columns
		StringOrNumberFilterPopupView<KeyTermRow, U> popupView = new StringOrNumberFilterPopupView<>();
		// The FXML is loaded with popupView as its controller, and popupView is then given the
		// overlay view, this table, the column and the close callback.
		ControlledFxml<StringOrNumberFilterPopupView<KeyTermRow, U>, Parent> popup = new ControlledFxml<>(
				popupView, ColumnFilterPopupView.class.getResource("ColumnFilterPopup.fxml"));
		
		popupView.setUp(keyWordsOverlayView, this, column, closePopupMethod);
		return popup.getRoot();
	}
	
	/**
	 * The cell text is computed from the row through getCellString rather than from the item, so
	 * it matches what filtering sees; the item is only checked for null.
	 */
	private <U> TableCell<KeyTermRow, U> createSimpleCell(TableColumn<KeyTermRow, U> column) {
		return new TableCell<>() {
			@Override
			protected void updateItem(U item, boolean isEmpty) {
				super.updateItem(item, isEmpty);
				
				if (item == null || isEmpty || getTableRow() == null || getTableRow().getItem() == null)
					setText(null);
				else setText(getCellString(column, getTableRow().getItem()));
			}
		};
	}
	
}
