/*
 * Holds one collocation table row: the collocate string, its distribution, the subcorpus
 * frequency, and the collocation frequency, which is read from the distribution's total when the
 * row is built. calculateScore passes the row to a measure and turns checked script and R
 * evaluation errors into unchecked exceptions. Rows are compared and hashed on all four fields.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.io.Serializable;
import java.util.Objects;

import javax.script.ScriptException;

import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.statisticalmeasures.CollocationMeasureCalculationConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CollocateDistribution;

import org.renjin.eval.EvalException;

public class CollocationRow implements Serializable {

	public final String collocate;
	public final CollocateDistribution distribution;
	public final int collocationFrequency;
	public final int subcorpusFrequency;


	public CollocationRow(
		String collocate, CollocateDistribution distribution, int subcorpusFrequency
	) {
		this.collocate = collocate;
		this.distribution = distribution;
		// Read once here, so this field keeps whatever total the distribution reports at
		// construction.
		this.collocationFrequency = distribution.getTotalFrequency();
		this.subcorpusFrequency = subcorpusFrequency;
	}


	/**
	 * Calculate the given statistical measure for this collocation's grammatical node and
	 * collocate.
	 */
	public double calculateScore(
			CollocationMeasure collocationMeasure,
			CollocationMeasureCalculationConfig measureCalcConfig) {
		try {
			return collocationMeasure.calculate(this, measureCalcConfig);
		} catch (ScriptException e) {
			// Wrapping the checked ScriptException lets callers compute scores without declaring
			// it.
			throw new RuntimeException(e);
		} catch (EvalException e) {
			// The first element of the R condition is read as a string and used as the error text.
			var message = e.getCondition().getElementAsSEXP(0).asString();
			throw new RuntimeException("R function threw an error: " + message, e);
		}
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		var otherRow = (CollocationRow) other;
		// All four fields must match; ScoreKey, by contrast, uses only the two frequencies.
		return collocationFrequency == otherRow.collocationFrequency &&
			   subcorpusFrequency == otherRow.subcorpusFrequency &&
			   Objects.equals(this.collocate, otherRow.collocate) &&
			   Objects.equals(this.distribution, otherRow.distribution);
	}


	@Override
	public int hashCode() {
		return Objects.hash(collocate, distribution, collocationFrequency, subcorpusFrequency);
	}

}
