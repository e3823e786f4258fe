/*
 * Summary table row for one value combination, holding counts in final fields and deriving
 * relative and file frequency from them on each call. It has no token tag breakdown.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import java.util.List;

import javafx.util.Pair;

import cynezo.corpus.TokenTag;
import cynezo.util.StatisticsFormatter;

public class AttributeTableRow implements SummaryTableRow {
	
	private final List<String> value;
	private final int hits, fileHits, elementCount, tokenCount, fileCount;
	
	public AttributeTableRow(List<String> value, int hits, int fileHits, int elementCount, int tokenCount, int fileCount) {
		this.value = value;
		this.hits = hits;
		this.fileHits = fileHits;
		this.elementCount = elementCount;
		this.tokenCount = tokenCount;
		this.fileCount = fileCount;
	}

	@Override
	public List<String> getValues() {
		return value;
	}

	@Override
	public int getElementCount() {
		return elementCount;
	}
	
	@Override
	public int getTokenCount() {
		return tokenCount;
	}
	
	@Override
	public int getHits() {
		return hits;
	}
	
	@Override
	public double getRelativeFrequency() {
		// Computed from hits and tokenCount on every call; how a zero tokenCount is handled
		// depends on StatisticsFormatter.
		return StatisticsFormatter.calculateRelativeFrequency(hits, tokenCount);
	}
	
	@Override
	public Pair<Integer, Integer> getFileFrequency() {
		// A new pair on each call, with fileHits first and fileCount second.
		return new Pair<>(fileHits, fileCount);
	}

	@Override
	public TokenTagBreakdown getTokenTagBreakdown(TokenTag tokenTag) {
		// Throws for every tag, so callers must not ask this row type for a breakdown.
		throw new UnsupportedOperationException();
	}
}
