package cynezo.corpus.textlist;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * Calculates the Moving-Average type–token ratio with a 50-token window
 * length (MATTR-50) by tracking the types in the most recent 50 tokens and
 * the ratio of the number of types in each window to its length.
 */
public class Mattr50Calculator implements TextMeasureCalculator<Double> {
	private static final int WINDOW_SIZE = 50;

	private final Queue<String> tokenWindow = new LinkedList<>();
	private int windowCount = 0;
	private double ttrSum = 0;

	@Override
	public void processNextToken(Token token, CorpusPosition position) {
		// Lowercasing with Locale.ROOT makes case variants one type, whatever the default locale.
		tokenWindow.add(token.getMainContent().toLowerCase(Locale.ROOT));
		if (tokenWindow.size() > WINDOW_SIZE) {
			tokenWindow.remove();
		}

		// Only full windows count, so 60 tokens give 11 windows and texts under 50 tokens give
		// NaN.
		if (tokenWindow.size() == WINDOW_SIZE) {
			windowCount++;
			// E.g. 40 distinct types in a window give a ratio of 0.8.
			double windowTtr = new HashSet<>(tokenWindow).size() / (double) WINDOW_SIZE;
			ttrSum += windowTtr;
		}
	}

	@Override
	public Double end() {
		return (windowCount == 0) ? Double.NaN : (ttrSum / windowCount);
	}
}
