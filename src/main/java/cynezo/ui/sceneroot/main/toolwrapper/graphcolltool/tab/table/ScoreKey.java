/*
 * Serves as a lookup key for precomputed measure scores, built from a row's collocation frequency,
 * its subcorpus frequency and the measure's position in the loaded measure list. Because the
 * collocate is not part of the key, rows with equal frequencies share one score per measure.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.util.Objects;

import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.statisticalmeasures.CollocationMeasureLoader;

public class ScoreKey {

	private final int collocationFrequency;
	private final int subcorpusFrequency;
	private final int measureIndex;


	public ScoreKey(CollocationRow row, CollocationMeasure measure) {
		this.collocationFrequency = row.collocationFrequency;
		this.subcorpusFrequency = row.subcorpusFrequency;
		// List.indexOf returns -1 for a measure absent from the loaded list, so all such measures
		// would share one key.
		this.measureIndex = CollocationMeasureLoader.getCollocationMeasures().indexOf(measure);
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		var otherScoreKey = (ScoreKey) other;
		return collocationFrequency == otherScoreKey.collocationFrequency
				&& subcorpusFrequency == otherScoreKey.subcorpusFrequency
				&& measureIndex == otherScoreKey.measureIndex;
	}


	@Override
	public int hashCode() {
		return Objects.hash(collocationFrequency, subcorpusFrequency, measureIndex);
	}

}
