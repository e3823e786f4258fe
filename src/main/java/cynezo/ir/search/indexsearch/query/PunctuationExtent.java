/*
 * An extent that carries a punctuation start number and a punctuation length besides the item id,
 * token start and token length kept by CorpusExtent. Its start position is a PunctuationPosition
 * built from those start values. The normalized flag is set at construction from the punctuation
 * values, and only markAsNormalized changes it afterwards.
 */
package cynezo.ir.search.indexsearch.query;

import cynezo.ir.search.indexsearch.CorpusExtent;

/**
 * Represents a punctuation element within the corpus.
 */
public class PunctuationExtent extends CorpusExtent {

    private final int startPunctuationNumber;

    private final int punctuationLength;

    private boolean isNormalized;


    public PunctuationExtent(int itemId, int startTokenNumber, int startPunctuationNumber,
                             int tokenLength, int punctuationLength) {
        super(itemId, startTokenNumber, tokenLength);
        this.startPunctuationNumber = startPunctuationNumber;
        this.punctuationLength = punctuationLength;
        // Constructed with punctuation start 0 and length 0, e.g. (4, 7, 0, 2, 0), the extent is
        // normalized at once; any nonzero punctuation value leaves it unnormalized.
        isNormalized = startPunctuationNumber == 0 && punctuationLength == 0;
    }


    @Override
    public PunctuationPosition getStartPosition() {
        return new PunctuationPosition(getItemId(), getStartTokenNumber(), startPunctuationNumber);
    }

    @Override
    public int getStartPunctuationNumber() {
        return startPunctuationNumber;
    }

    @Override
    public int getPunctuationLength() {
        return punctuationLength;
    }

    @Override
    public boolean isNormalized() {
        return isNormalized;
    }

    @Override
    public void markAsNormalized() {
        // The change is one way, since no method sets the flag back to false.
        isNormalized = true;
    }
}
