/*
 * Builds a key-terms table that compares the terms already listed by the Words tool (its
 * unfiltered rows) with the frequencies of the same terms in a reference subcorpus, which is
 * picked with the two combo boxes. setUp must run first: it wires up the combo boxes, the table
 * and the listeners. After that, each change of the chosen subcorpus calls populateTable, which
 * resets the table, makes sure the reference term list files exist, and computes the rows on a
 * background thread before handing them to the JavaFX thread. The state property and
 * filteringProcessCount are shared with the sortability updater, which keeps the table unsortable
 * and unfilterable until loading completes and while filtering runs.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;

import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.SubcorpusComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.WordsToolView;
import cynezo.ui.util.StringConverterUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;
import cynezo.util.concurrent.Task;

/**
 * Overlay of the Words tool comparing the terms of its (focus) subcorpus with those of a reference subcorpus
 * chosen here, as a table of key terms.
 */
public class KeyWordsOverlayView implements ToolOverlayView, Filterable<KeyTermRow> {

	@FXML ComboBox<Corpus> corpusComboBox;
	@FXML SubcorpusComboBox subcorpusComboBox;
	@FXML private KeyTermsTable table;

	private final ObjectProperty<KeyWordsOverlayState> state = new SimpleObjectProperty<>(KeyWordsOverlayState.BLANK);
	/**
	 * Counts filtering processes in progress and is passed to the Filterable helpers. The
	 * sortability updater increments it, and it is decremented each time the table reports that it
	 * has stopped filtering. While it is above zero, isFiltering returns true and sorting is
	 * switched off.
	 */
	private final AtomicCounterProperty filteringProcessCount = new AtomicCounterProperty(0);

	private WordsToolView wordsToolView;

	public void setUp(WordsToolView wordsToolView) {
		this.wordsToolView = wordsToolView;

		corpusComboBox.setConverter(StringConverterUtil.makeStringConverter(corpus -> corpus == null ? null : corpus.getDisplayName()));
		corpusComboBox.setItems(CorporaManager.getCorpora());
		subcorpusComboBox.setUp(corpusComboBox.valueProperty());
		// Any invalidation of the actual chosen subcorpus, including clearing it, rebuilds the
		// table from scratch.
		subcorpusComboBox.actualValueProperty.addListener(observable -> populateTable());

		table.setUp(this, wordsToolView.getCorpus(), wordsToolView.getSubcorpus(), wordsToolView.getHopscotch());
		// The columns share out the table's width once the table is first laid out
		table.widthProperty().addListener((observable, oldWidth, newWidth) -> {
			// Only a change away from width 0 triggers this, so later resizes leave the column
			// widths as they are.
			if (oldWidth.doubleValue() == 0) {
				TableViewUtil.setColumnWidthsBasedOnMaxWidths(table);
			}
		});
		table.getIsFilteringProperty().addListener(observable -> {
			// Each end of filtering counts off one pending filtering process, and refresh redraws
			// the visible rows after the filtered list has changed.
			if (!table.isFiltering()) {
				filteringProcessCount.decrement();
				table.refresh();
			}
		});
		setUpSortabilityUpdater();
	}

	@Override
	@FXML
	public void cancelAndClose() {
		CommandInvoker.invoke(new CloseOverlayCommand(wordsToolView.getToolWrapperView(), this));
	}

	@Override
	public ObservableList<KeyTermRow> getUnfilteredRows() {
		return table.unfilteredRows;
	}

	@Override
	public FilteredListWithProgress<KeyTermRow> getFilteredRows() {
		return table.filteredRows;
	}

	@Override
	public <U> ColumnType getColumnType(TableColumn<KeyTermRow, U> column) {
		return table.getColumnType(column);
	}

	@Override
	public <U> Function<KeyTermRow, U> getColumnValueFactory(TableColumn<KeyTermRow, U> column) {
		return table.getColumnValueFactory(column);
	}

	@Override
	public <U> ColumnFilter<?> getFilterForColumn(TableColumn<KeyTermRow, U> column) {
		return table.getFilterForColumn(column);
	}

	@Override
	public <F extends ColumnFilter<?>, U> void setFilterForColumn(FilterCreator<F> filterCreator,
			TableColumn<KeyTermRow, U> column) {
		Filterable.setFilterForColumn(filterCreator, table, column, filteringProcessCount);
	}

	@Override
	public <U> void removeFilterForColumn(TableColumn<KeyTermRow, U> column) {
		Filterable.removeFilterForColumn(table, column, filteringProcessCount);
	}

	@Override
	public boolean isFiltering() {
		return filteringProcessCount.get() > 0;
	}

	// The table is filterable and sortable only once it is loaded.
	private void setUpSortabilityUpdater() {
		// Runs whenever the state, the column list or the filter count changes. While any
		// filtering is counted, sorting stays off. Otherwise, if filterability disagrees with
		// whether the table is loaded, it counts a new filtering process and switches
		// filterability, and sorting is only updated on a later run. E.g. state becomes COMPLETED:
		// the count goes to 1 and filtering starts; when filtering ends the count drops to 0, and
		// this run finds filterability matching and enables sorting.
		InvalidationListener sortabilityUpdater = observable -> {
			if (filteringProcessCount.get() > 0) {
				table.setSortable(false);
			} else synchronized (table.getIsFilteringProperty()) {
				boolean isLoaded = state.get() == KeyWordsOverlayState.COMPLETED;
				if (table.isFilterable() != isLoaded) {
					filteringProcessCount.increment();
					table.setFilterable(isLoaded);
				} else {
					table.setSortable(isLoaded);
				}
			}
		};
		state.addListener(sortabilityUpdater);
		table.getColumns().addListener(sortabilityUpdater);
		filteringProcessCount.addListener(sortabilityUpdater);
		// Applies the rule once for the initial BLANK state instead of waiting for the first
		// change.
		sortabilityUpdater.invalidated(state);
	}

	private void populateTable() {
		// The old rows and filters go first, so a missing or changed reference leaves an empty
		// BLANK table rather than stale rows.
		state.set(KeyWordsOverlayState.BLANK);
		table.removeAllFilters();
		table.setFilterPredicate(null);
		table.unfilteredRows.clear();

		Corpus referenceCorpus = corpusComboBox.getValue();
		Subcorpus referenceSubcorpus = subcorpusComboBox.getActualValue();
		// If either combo box is empty, the method ends here and the table stays empty.
		if (referenceCorpus == null || referenceSubcorpus == null) {
			return;
		}
		TokenTag tokenTag = wordsToolView.getTokenTag();
		var referenceTermListFileManager =
				new TermListFileManager(referenceCorpus, referenceSubcorpus, wordsToolView.getHopscotch());
		// Without reference term list files for the Words tool's token tag, it asks for them to be
		// created and returns. The callback runs this method again on the JavaFX thread.
		if (!referenceTermListFileManager.fileExistsFor(tokenTag)) {
			referenceTermListFileManager.createFilesAndIfSuccessfulForTokenTagThen(tokenTag,
					() -> Platform.runLater(this::populateTable));
			return;
		}

		state.set(KeyWordsOverlayState.LOADING_TABLE);
		// The focus rows and token count are captured on the JavaFX thread before the task starts,
		// so the task works on a fixed snapshot.
		List<TermDatum> focusTerms = List.copyOf(wordsToolView.getUnfilteredRows());
		int focusTokenCount = wordsToolView.getSubcorpus().getTokenCount();
		new Task<Boolean>() {
			@Override
			protected Boolean execute() throws InterruptedException {
				Map<List<String>, TermDatum> referenceTerms = referenceTermListFileManager.getTermListMap(tokenTag);
				// Builds one row per focus term, and a term absent from the reference map gets
				// reference frequency 0. E.g. a focus term with frequency 12 not found in the
				// reference gives the row (term, 12, 0, focus token count, reference token count).
				List<KeyTermRow> rows = CollectionUtil.map(focusTerms, termDatum -> {
					TermDatum referenceTermDatum = referenceTerms.get(termDatum.getTerm());
					return new KeyTermRow(termDatum.getTerm(), termDatum.frequency,
							referenceTermDatum == null ? 0 : referenceTermDatum.frequency,
							focusTokenCount, referenceSubcorpus.getTokenCount());
				});
				Platform.runLater(() -> {
					// A newer populateTable call resets the state and then sets LOADING_TABLE
					// again, so the subcorpus check is what tells an outdated task apart. The rows
					// of such a task are dropped.
					if (state.get() == KeyWordsOverlayState.LOADING_TABLE
							&& referenceSubcorpus == subcorpusComboBox.getActualValue()) {
						table.unfilteredRows.setAll(rows);
						state.set(KeyWordsOverlayState.COMPLETED);
					}
				});
				return true;
			}
		}.runInNewThread();
	}
}
