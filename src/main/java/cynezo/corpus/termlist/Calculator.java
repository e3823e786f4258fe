/*
 * Defines calculations that are driven once per term by a start call, one call per occurrence
 * position, then an end call.
 */
package cynezo.corpus.termlist;

import java.io.Serializable;
import java.util.List;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * An implementation of this class must properly support serialisation/deserialisation (using Java’s own native methods).
 */
public abstract class Calculator implements Serializable {
    public Number calculate(List<CorpusExtent> termPositions) {
        // The frequency passed to start is the list size, and each extent contributes only its
        // start position, in list order.
        start(termPositions.size());
        for (CorpusExtent position : termPositions) {
            processNextPosition(position.getStartPosition());
        }
        return end();
    }

    public abstract void start(int frequency);

    public abstract void processNextPosition(CorpusPosition filePosition);

    public abstract Number end();
}
