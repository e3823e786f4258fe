/*
 * Combines a collocation table's column filters into a single row predicate. Conjunctive filters
 * are ANDed in order, and disjunctive filters are then ORed onto that result. Each filter reads
 * its column's value through the table's value factory, which is handed this object's score map
 * and config property. Those two objects must therefore stay the same instances, and the setters
 * only change their contents, which predicates read at test time.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableColumn;

import cynezo.statisticalmeasures.CollocationMeasureCalculationConfig;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;

public class GraphCollTableFilter implements Predicate<CollocationRow> {

	private final GraphCollTable table;
	private final Predicate<CollocationRow> tableFilter;
	private final Map<ScoreKey, Double> preComputedMeasureScores = new HashMap<>();
	private final ObjectProperty<CollocationMeasureCalculationConfig> measureCalcConfigProperty
			= new SimpleObjectProperty<>(null);


	/**
	 * Returns a filter for the column filters set on the table,
	 * or null if the table has no column filters.
	 */
	public static GraphCollTableFilter newInstance(GraphCollTable table) {
		// Callers treat null as "no filtering", which avoids building an accept-all predicate.
		if (table.columnFilters.isEmpty()) {
			return null;
		}
		return new GraphCollTableFilter(table);
	}


	public GraphCollTableFilter(GraphCollTable table) {
		this.table = table;

		Predicate<CollocationRow> tableFilter = null;

		for (Map.Entry<TableColumn<CollocationRow, ?>, ColumnFilter<?>> columnAndFilter : table.getConjunctiveColumnFilters()) {
			var rowPredicate = getRowPredicateForFilter(columnAndFilter.getKey(), columnAndFilter.getValue());
			// For conjunctive filters A and B and disjunctive filter C, the result is (A and B) or
			// C.
			tableFilter = (tableFilter == null ? rowPredicate : tableFilter.and(rowPredicate));
		}

		for (Map.Entry<TableColumn<CollocationRow, ?>, ColumnFilter<?>> columnAndDisjunctiveFilter : table.getDisjunctiveColumnFilters()) {
			var rowPredicate = getRowPredicateForFilter(
					columnAndDisjunctiveFilter.getKey(),
					columnAndDisjunctiveFilter.getValue()
			);
			// Without conjunctive filters, the first disjunctive predicate starts the chain,
			// giving C or D.
			tableFilter = (tableFilter == null ? rowPredicate : tableFilter.or(rowPredicate));
		}

		// If the entry lists are empty, every row passes.
		this.tableFilter = (tableFilter == null ? (row -> true) : tableFilter);
	}


	/**
	 * Stores already computed measure scores so that the filter can use them
	 * instead of calculating them again.
	 */
	public void setPreComputedMeasureScores(Map<ScoreKey, Double> newMeasureScores) {
		// The map is cleared and refilled instead of replaced, because the value factories hold
		// this exact instance.
		preComputedMeasureScores.clear();
		preComputedMeasureScores.putAll(newMeasureScores);
	}


	public void setMeasureCalcConfig(CollocationMeasureCalculationConfig measureCalcConfig) {
		// The property is set instead of replaced, so the value factories that received it see the
		// new config.
		measureCalcConfigProperty.set(measureCalcConfig);
	}


	@Override
	public boolean test(CollocationRow collocationRow) {
		return tableFilter.test(collocationRow);
	}


	private <W, U extends W> Predicate<CollocationRow> getRowPredicateForFilter(
			TableColumn<CollocationRow, U> column, ColumnFilter columnFilter) {
		// The raw ColumnFilter type lets its predicate be assigned as Predicate of W, which
		// accepts the column's U values.
		Predicate<W> filterPredicate = columnFilter.predicate;
		Function<CollocationRow, U> columnValueFactory = table.getColumnValueFactory(
				column, preComputedMeasureScores, measureCalcConfigProperty);
		return row -> filterPredicate.test(columnValueFactory.apply(row));
	}


}
