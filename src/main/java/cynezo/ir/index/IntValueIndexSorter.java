/*
 * Adapts a (LeafReader, docId) value function and a comparator to Lucene's IndexSorter.
 * getComparableProviders yields one provider per reader, in list order, returning the raw value.
 * getDocComparator compares two documents of a single reader through the comparator.
 */
package cynezo.ir.index;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.lucene.index.IndexSorter;
import org.apache.lucene.index.LeafReader;

public class IntValueIndexSorter implements IndexSorter {

    private final String providerName;
    private final BiFunction<LeafReader, Integer, Integer> valueFunction;
    private final Comparator<Integer> comparator;

    public IntValueIndexSorter(String providerName, BiFunction<LeafReader, Integer, Integer> valueFunction, Comparator<Integer> comparator) {
        this.providerName = providerName;
        this.valueFunction = valueFunction;
        this.comparator = comparator;
    }

    @Override
    public ComparableProvider[] getComparableProviders(List<? extends LeafReader> readers) {
        ComparableProvider[] providers = new ComparableProvider[readers.size()];
        for (int readerIndex = 0; readerIndex < readers.size(); readerIndex++) {
            LeafReader leafReader = readers.get(readerIndex);
            // The reader is captured per loop iteration, so each provider reads values only from
            // its own segment; the comparator is not consulted here.
            providers[readerIndex] = docId -> this.valueFunction.apply(leafReader, docId).intValue();
        }
        return providers;
    }


    @Override
    public DocComparator getDocComparator(LeafReader reader, int maxDoc) {
        // The value function runs twice per comparison, once for each document.
        return (docId1, docId2) -> this.comparator.compare(this.valueFunction.apply(reader, docId1), this.valueFunction.apply(reader, docId2));
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

}
