/*
 * Builds the array of terms shown in the word cloud from a WordsTable. Each row from the first-N
 * filter becomes a WordCloudTerm, or each filtered and sorted row of the table when no filter is
 * given. A term holds its display text, a tooltip and three numbers read from the columns chosen
 * for position, size and colour. The array keeps the order of the stream it was built from.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.util.function.BiFunction;
import java.util.stream.Stream;

import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup.FirstNTableFilter;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;

/**
 * The terms shown in the word cloud: the rows of the table that pass the word cloud filter, with their scale values.
 */
public class WordCloudData {

	public final WordCloudTerm[] terms;

	public WordCloudData(
			WordsTable table,
			Hopscotch hopscotch,
			FirstNTableFilter<TermDatum> filter,
			String positionColumnName,
			String sizeColumnName,
			String colorColumnName
	) {
		BiFunction<TermDatum, String, String> datumToTooltip =
				LollipopGraphData.getDatumToTooltipFunction(table, positionColumnName, sizeColumnName, colorColumnName);
		// A null filter means the table's own filtered and sorted rows are used as they stand.
		Stream<TermDatum> termData = filter == null ? table.filteredAndSortedRows.stream() : filter.apply(table);
		this.terms = termData.map(termDatum -> {
			String text = TermUtil.getTermDisplayString(termDatum.getTerm(), hopscotch);
			// A null column name, or one that matches no column, gives 0 here, because
			// getScaleValue falls back to 0 when getColumn finds nothing.
			return new WordCloudTerm(
					termDatum,
					text,
					datumToTooltip.apply(termDatum, text),
					table.getScaleValue(termDatum, positionColumnName),
					table.getScaleValue(termDatum, sizeColumnName),
					table.getScaleValue(termDatum, colorColumnName));
		}).toArray(WordCloudTerm[]::new);
	}

	public static class WordCloudTerm {
		public final TermDatum termDatum;
		public final String term;
		public final String tooltip;
		public final double position;
		public final double size;
		/**
		 * The shade is the value taken from the colour column.
		 */
		public final double shade;

		public WordCloudTerm(TermDatum termDatum, String term, String tooltip, double position, double size, double shade) {
			this.termDatum = termDatum;
			this.term = term;
			this.tooltip = tooltip;
			this.position = position;
			this.size = size;
			this.shade = shade;
		}
	}
}
