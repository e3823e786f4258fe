package cynezo.corpus.textlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * Calculates the Measure of Textual Lexical Diversity (MTLD) by iteratively
 * partitioning the text and applying a type-to-token threshold value,
 * separating factors. The result is the average of a forward and a backward
 * pass.
 */
public class MtldCalculator implements TextMeasureCalculator<Double> {
	private static final double THRESHOLD = 0.72;

	private final List<String> tokens = new ArrayList<>();

	@Override
	public void processNextToken(Token token, CorpusPosition position) {
		tokens.add(token.getMainContent().toLowerCase(Locale.ROOT));
	}

	@Override
	public Double end() {
		double forwardFactorCount = getFactorCount(tokens);
		// The stored list is reversed in place for the backward pass.
		Collections.reverse(tokens);
		double backwardFactorCount = getFactorCount(tokens);

		// With no tokens both counts are 0, giving NaN; a text whose ratio never reaches the
		// threshold and ends at ratio 1 gives Infinity.
		return ((tokens.size() / forwardFactorCount) + (tokens.size() / backwardFactorCount)) / 2;
	}

	private double getFactorCount(List<String> tokens) {
		double factorCount = 0;

		int currentFactorLength = 0;
		Set<String> currentFactorTypes = new HashSet<>();
		for (String token : tokens) {
			currentFactorLength++;
			currentFactorTypes.add(token);
			double ttr = currentFactorTypes.size() / (double) currentFactorLength;
			// A factor closes once its type–token ratio falls to 0.72 or below, and counting
			// restarts with an empty set.
			if (ttr <= THRESHOLD) {
				factorCount += 1;
				currentFactorLength = 0;
				currentFactorTypes = new HashSet<>();
			}
		}
		if (currentFactorLength > 0) {
			// Partial factor for the remaining tokens
			double ttr = currentFactorTypes.size() / (double) currentFactorLength;
			// A leftover counts as a fraction of a factor, e.g. 5 tokens with 4 types give (1 −
			// 0.8) / 0.28 ≈ 0.71.
			factorCount += (1 - ttr) / (1 - THRESHOLD);
		}

		return factorCount;
	}
}
