/*
 * A corpus position extended by a punctuation number and printed as item:token.punctuation, so
 * item 3, token 17, punctuation 2 prints as 3:17.2.
 */
package cynezo.ir.search.indexsearch.query;

import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * Represents a position of a punctuation element within the corpus.
 */
public class PunctuationPosition extends CorpusPosition {

    private final int punctuationNumber;


    public PunctuationPosition(int itemId, int tokenNumber, int punctuationNumber) {
        super(itemId, tokenNumber);
        this.punctuationNumber = punctuationNumber;
    }

    @Override
    public int getPunctuationNumber() {
        return punctuationNumber;
    }

    @Override
    public String toString() {
        return getItemId() + ":" + getTokenNumber() + "." + punctuationNumber;
    }
}
