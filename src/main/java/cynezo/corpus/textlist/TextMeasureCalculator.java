package cynezo.corpus.textlist;

import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * Calculator for a {@link cynezo.statisticalmeasures.TextMeasure} for a
 * single file in a corpus.
 *
 * @param <T>
 * 		The type of the value calculated. Generally either {@code Double} or
 * 		{@code Integer}.
 */
public interface TextMeasureCalculator<T> {
	/**
	 * Stores the next token in the file to process.
	 *
	 * @param token The token details.
	 * @param position The corpus position details.
	 */
	void processNextToken(Token token, CorpusPosition position);

	/**
	 * Calculates the statistic.
	 *
	 * @return The value of the statistic.
	 */
	T end();
}
