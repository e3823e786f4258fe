package cynezo.ir.search.indexsearch.query;

import cynezo.ir.search.indexsearch.CorpusExtent;

/**
 * Extends the {@link PunctuationExtent} class with booleans storing whether punctuation is consecutive on either side.
 * An {@link PunctuationExtent} is consecutive on one side if there is no there is trailing punctuation between the
 * end of the {@link ConsecutiveExtent} and another member of the same {@link ExtentIterator}.
 *
 * @see ExtentIterator for details on consecutive punctuation
 */
public class ConsecutiveExtent extends PunctuationExtent {

    /**
     * Fixed at construction, and they override whatever the parent class would report.
     */
    private final boolean consecutiveBefore;
    private final boolean consecutiveAfter;

    /**
     * Copies only the position and lengths from the extent. Its own consecutive flags are not
     * carried over, so callers must combine them into the arguments.
     */
    public ConsecutiveExtent(CorpusExtent extent, boolean consecutiveBefore, boolean consecutiveAfter) {
        this(
                extent.getItemId(),
                extent.getStartTokenNumber(),
                extent.getStartPunctuationNumber(),
                extent.getTokenLength(),
                extent.getPunctuationLength(),
                consecutiveBefore,
                consecutiveAfter
        );
    }

    public ConsecutiveExtent(
            int itemId,
            int startTokenNumber,
            int startPunctuationNumber,
            int tokenLength,
            int punctuationLength,
            boolean consecutiveBefore,
            boolean consecutiveAfter
    ) {
        super(itemId, startTokenNumber, startPunctuationNumber, tokenLength, punctuationLength);
        this.consecutiveBefore = consecutiveBefore;
        this.consecutiveAfter = consecutiveAfter;
    }

    @Override
    public boolean isConsecutiveBefore() {
        return consecutiveBefore;
    }

    @Override
    public boolean isConsecutiveAfter() {
        return consecutiveAfter;
    }

}
