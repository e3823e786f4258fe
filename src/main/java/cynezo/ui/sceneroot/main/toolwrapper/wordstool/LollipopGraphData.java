/*
 * Builds the data for a lollipop graph of the words table. Each term gets a length, size and shade
 * from three named scale columns, a tooltip, and a vertical position from 0 to 1. The filtered
 * rows are sorted by the length column, up to 100 of them are sampled at even spacing, and up to
 * 11 of those plus up to 10 selected rows become lollipops. A lollipop within 0.02 of one already
 * kept is dropped, and selected ones win. The remaining sample points become plain points, and all
 * of them are exposed in termData, ordered by position.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;

import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

public class LollipopGraphData {
	/**
	 * Upper bound on evenly spaced lollipops; selected rows are capped at one fewer.
	 */
	private static final int MAX_LOLLIPOPS_WHEN_NO_SELECTION = 11;

	public final ScaleProperties lengthScaleProperties;
	public final ScaleProperties sizeScaleProperties;
	public final ScaleProperties colorScaleProperties;

	public final LollipopGraphTermDatum[] termData;

	private final WordsTable table;
	private final Hopscotch hopscotch;
	private final String lengthColumnName;
	private final String sizeColumnName;
	private final String colorColumnName;
	private final BiFunction<TermDatum, String, String> datumToTooltip;

	/**
	 * The tooltip is the term text, then a line with frequency and range, then one line for each
	 * named column that exists and is neither the frequency nor the range column.
	 */
	public static BiFunction<TermDatum, String, String> getDatumToTooltipFunction(WordsTable table, String... columnNames) {
		List<Function<TermDatum, String>> datumToValueDisplayFunctions =
				Arrays
				.stream(columnNames)
				.map(columnName -> getDatumToValueDisplayFunction(table, columnName))
				.toList();

		return (termDatum, termDisplayString) ->
				termDisplayString
				+ "\n"
				+ I18n.getMessage(
						"lollipopGraph.tooltip.frequencyAndRange",
						StatisticsFormatter.formatInteger(termDatum.frequency),
						StatisticsFormatter.formatInteger(termDatum.range))
				+
				datumToValueDisplayFunctions
				.stream()
				.map(f -> f.apply(termDatum))
				.collect(Collectors.joining());
	}

	private static Function<TermDatum, String> getDatumToValueDisplayFunction(WordsTable table, String columnName) {
		TableColumn<TermDatum, ? extends Number> column = table.getColumn(columnName);
		// Unknown columns and the frequency and range columns add nothing, since frequency and
		// range are already on the tooltip's fixed line.
		if (column == null || column == table.frequencyColumn || column == table.rangeColumn) {
			return termDatum -> "";
		}
		String columnHeading = column.getText();
		Function<TermDatum, ? extends Number> columnValueFactory = table.getColumnValueFactory(column);
		return termDatum -> "\n" + columnHeading + ": " + format(columnValueFactory.apply(termDatum));
	}

	private static String format(Number n) {
		// Only Integer values get integer formatting; any other Number, including Long, goes
		// through the double formatter with arguments 2 and 1.
		if (n instanceof Integer i) {
			return StatisticsFormatter.formatInteger(i);
		} else {
			return StatisticsFormatter.toDecimalPlacesAndSigFigs(n.doubleValue(), 2, 1);
		}
	}

	public LollipopGraphData(
			WordsTable table,
			Hopscotch hopscotch,
			String lengthColumnName,
			String sizeColumnName,
			String colorColumnName
	) {
		this.table = table;
		this.hopscotch = hopscotch;

		this.lengthColumnName = lengthColumnName;
		this.sizeColumnName = sizeColumnName;
		this.colorColumnName = colorColumnName;

		this.lengthScaleProperties = getScaleProperties(lengthColumnName);
		this.sizeScaleProperties = getScaleProperties(sizeColumnName);
		this.colorScaleProperties = getScaleProperties(colorColumnName);

		this.datumToTooltip = getDatumToTooltipFunction(table, lengthColumnName, sizeColumnName, colorColumnName);

		// Compute the points that will be displayed on the graph, with y positions
		List<TermDatum> dataSortedByLength = sortTermData(table.filteredAndSortedRows);

		// When rows are dropped, the sample still keeps the first and last rows, so the positions
		// below span the whole sorted list.
		List<TermDatum> sampleData = getEqualSpacedSample(dataSortedByLength, 100);
		List<Double> sampleDataYPositions = new ArrayList<>(sampleData.size());
		for (int i = 0; i < sampleData.size(); i++) {
			// Example: 3 sample points get positions 0, 0.5 and 1; a single point gets 0 because
			// the divisor is clamped to 1.
			sampleDataYPositions.add(i / (double)Math.max(1, sampleData.size() - 1));
		}

		List<TermDatum> unfilteredLollipops = getEqualSpacedSample(sampleData, MAX_LOLLIPOPS_WHEN_NO_SELECTION);
		List<Double> unfilteredLollipopYPositions = CollectionUtil.map(
				unfilteredLollipops,
				termDatum -> sampleDataYPositions.get(sampleData.indexOf(termDatum)));

		List<TermDatum> selectedItems = sortTermData(table.getSelectionModel().getSelectedItems());
		List<TermDatum> selectionSample = getEqualSpacedSample(selectedItems, MAX_LOLLIPOPS_WHEN_NO_SELECTION - 1);
		unfilteredLollipops.addAll(selectionSample);
		// Selected rows are positioned by their rank in the full sorted list, not in the 100-row
		// sample, so they may fall between sample points.
		unfilteredLollipopYPositions.addAll(CollectionUtil.map(
				selectionSample,
				termDatum -> dataSortedByLength.indexOf(termDatum) / (double)Math.max(1, dataSortedByLength.size() - 1)));

		List<TermDatum> lollipops = new ArrayList<>(); // unfilteredLollipops, filtered and reversed
		List<Double> lollipopYPositions = new ArrayList<>(); // unfilteredLollipopYPositions, filtered and reversed
		List<Boolean> lollipopSelected = new ArrayList<>(); // whether each lollipop comes from the selection
		// Iterate backwards so that selected lollipops take precedence over nearby unselected ones.
		for (int i = unfilteredLollipops.size() - 1; i >= 0; i--) {
			double candidateLollipopPosition = unfilteredLollipopYPositions.get(i);
			boolean keepI = true;
			for (int j = 0; j < lollipops.size(); j++) {
				double filteredLollipopPosition = lollipopYPositions.get(j);
				// A candidate strictly within 0.02 of a kept lollipop is dropped. With a kept one
				// at 0.50, a candidate at 0.51 is dropped and one at 0.53 is kept.
				if (filteredLollipopPosition - 0.02 < candidateLollipopPosition && candidateLollipopPosition < filteredLollipopPosition + 0.02) {
					keepI = false;
					break;
				}
			}
			if (keepI) {
				lollipops.add(unfilteredLollipops.get(i));
				lollipopYPositions.add(candidateLollipopPosition);
				// The selection entries were appended last, so indices from size minus the
				// selection count onwards mark selected lollipops.
				lollipopSelected.add(i >= unfilteredLollipops.size() - selectionSample.size());
			}
		}

		List<LollipopGraphTermDatum> graphTermData = new ArrayList<>();
		for (int i = 0; i < sampleData.size(); i++) {
			TermDatum termDatum = sampleData.get(i);
			// Sample points that became lollipops are skipped here and added once in the loop
			// below, with their lollipop flags.
			if (!lollipops.contains(termDatum)) {
				graphTermData.add(getGraphTermDatum(
						termDatum,
						sampleDataYPositions.get(i),
						false,
						false));
			}
		}
		for (int i = 0; i < lollipops.size(); i++) {
			TermDatum termDatum = lollipops.get(i);
			graphTermData.add(getGraphTermDatum(
					termDatum,
					lollipopYPositions.get(i),
					true,
					lollipopSelected.get(i)));
		}

		// Sorting by y position merges plain points and lollipops into a single top-to-bottom
		// order.
		this.termData =
				graphTermData
				.stream()
				.sorted(Comparator.comparingDouble(graphTermDatum -> graphTermDatum.yPosition))
				.toArray(LollipopGraphTermDatum[]::new);
	}

	public ScaleProperties getLengthScaleProperties() {
		return lengthScaleProperties;
	}

	public ScaleProperties getSizeScaleProperties() {
		return sizeScaleProperties;
	}

	public ScaleProperties getColorScaleProperties() {
		return colorScaleProperties;
	}

	private ScaleProperties getScaleProperties(String columnName) {
		// A null column, for a name the table does not return, yields ScaleProperties(false,
		// false).
		ScaleValueColumn<TermDatum, ?> column = (ScaleValueColumn<TermDatum, ?>) table.getColumn(columnName);
		return
				column == null
				? new ScaleProperties(false, false)
				: column.getScaleProperties();
	}

	private List<TermDatum> sortTermData(List<TermDatum> termData) {
		// Unless the length scale is flipped, terms are sorted by descending length value, so the
		// largest value gets position 0.
		Comparator<TermDatum> comparator = Comparator.comparingDouble(datum -> getScaleValue(datum, lengthColumnName));
		if (!lengthScaleProperties.isFlipped) {
			comparator = comparator.reversed();
		}
		return
				termData
				.stream()
				.sorted(comparator)
				.collect(Collectors.toList());
	}

	private List<TermDatum> getEqualSpacedSample(List<TermDatum> fullList, int sampleSize) {
		// Example: 10 rows with a sample size of 4 give a step of 9 / 3 = 3 and indices 0, 3, 6
		// and 9. 100 rows with a size of 11 give a step of 9.9, and ceil picks 0, 10, 20 and so on
		// up to 99. The min keeps a ceil pushed up by floating error from passing the end. An
		// empty list returns an empty copy.
		sampleSize = Math.min(fullList.size(), sampleSize);
		if (fullList.size() == sampleSize) {
			return new ArrayList<>(fullList);
		}
		if (sampleSize == 1) {
			return new ArrayList<>(fullList.subList(0, 1));
		}
		List<TermDatum> sample = new ArrayList<>(sampleSize);
		double step =  (fullList.size() - 1) / (double)(sampleSize - 1);
		for (int i = 0; i <= sampleSize - 1; i++) {
			double fractionalIndex = i * step;
			int index = (int) Math.min(Math.ceil(fractionalIndex), fullList.size() - 1);
			sample.add(fullList.get(index));
		}
		return sample;
	}

	private LollipopGraphTermDatum getGraphTermDatum(
			TermDatum termDatum,
			double yPosition,
			boolean isLollipop,
			boolean isSelected
	) {
		String text = TermUtil.getTermDisplayString(termDatum.getTerm(), hopscotch);
		return new LollipopGraphTermDatum(
				text,
				datumToTooltip.apply(termDatum, text),
				getScaleValue(termDatum, lengthColumnName),
				getScaleValue(termDatum, sizeColumnName),
				getScaleValue(termDatum, colorColumnName),
				yPosition,
				isLollipop,
				isSelected);
	}

	private double getScaleValue(TermDatum termDatum, String columnName) {
		return table.getScaleValue(termDatum, columnName);
	}

}
