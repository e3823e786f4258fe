/*
 * Holds the key-term statistics for one term, comparing its frequency in a focus corpus with its
 * frequency in a reference corpus. Every measure is computed once in the constructor from the two
 * raw frequencies and the two token counts, and then exposed as final fields.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool.keywordsoverlay;

import java.io.Serializable;
import java.util.List;

import cynezo.util.StatisticsFormatter;

public class KeyTermRow implements Serializable {
	
	private static final double K = 100, EPSILON = 1e-11;
	
	public final List<String> term;
	public final double focusRelativeFrequency, referenceRelativeFrequency,
			simpleMaths, logLikelihood, percentageDifference, logRatio;
	
	public KeyTermRow(List<String> term, int focusFrequency, int referenceFrequency,
			int focusTokenCount, int referenceTokenCount) {
		this.term = term;
		
		// Compute relative frequencies
		
		focusRelativeFrequency =
				StatisticsFormatter.calculateRelativeFrequency(focusFrequency, focusTokenCount);
		referenceRelativeFrequency = StatisticsFormatter.calculateRelativeFrequency(
				referenceFrequency, referenceTokenCount);
		
		// Adding K to both relative frequencies keeps the ratio defined when the reference
		// frequency is zero; with both frequencies at 0 the result is 1.0.
		simpleMaths = (focusRelativeFrequency + K) / (referenceRelativeFrequency + K);
		
		// Computing log likelihood
		
		double jointTokenCount = focusTokenCount + referenceTokenCount;
		double jointFrequency = focusFrequency + referenceFrequency;
		// Example: 10 hits in 1000 focus tokens and 5 in 1000 reference tokens give a joint 15
		// over 2000, so each expected frequency is 7.5.
		double expectedFocusFrequency = focusTokenCount * jointFrequency / jointTokenCount;
		double expectedReferenceFrequency = referenceTokenCount * jointFrequency / jointTokenCount;
		
		// An observed or expected frequency of zero contributes 0 rather than evaluating log(0).
		double summand1 = focusFrequency > 0 && expectedFocusFrequency > 0
				? focusFrequency * Math.log(focusFrequency / expectedFocusFrequency)
				: 0;
		double summand2 = referenceFrequency > 0 && expectedReferenceFrequency > 0
				? referenceFrequency * Math.log(referenceFrequency / expectedReferenceFrequency)
				: 0;
		
		logLikelihood = 2 * (summand1 + summand2);
		// When the reference relative frequency is zero, double division yields infinity, or NaN
		// if the focus one is zero as well.
		percentageDifference = 100 * (focusRelativeFrequency - referenceRelativeFrequency) /
				referenceRelativeFrequency;
		
		// EPSILON keeps the logarithm finite when either relative frequency is zero.
		logRatio = log2((focusRelativeFrequency + EPSILON) / (referenceRelativeFrequency + EPSILON));
	}
	
	private double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
	
}
