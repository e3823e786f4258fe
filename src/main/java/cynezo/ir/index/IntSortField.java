/*
 * Defines a Lucene INT sort field whose index sorter orders documents by an integer derived per
 * document, either read from a numeric doc-values field or computed by a caller-supplied function.
 * Every constructor funnels into the last one, which stores a (LeafReader, docId) → value function
 * and a comparator. Function-only variants are wrapped so they ignore the reader. When no
 * comparator is given, natural Integer order is used. getIndexSorter passes both stored objects to
 * an IntValueIndexSorter.
 */
package cynezo.ir.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.lucene.index.IndexSorter;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.SortField;

public class IntSortField extends SortField {

    private final BiFunction<LeafReader, Integer, Integer> valueFunction;
    private final Comparator<Integer> comparator;

    /**
     * Fetches a fresh doc-values iterator on each call and scans forward from the first document,
     * so one lookup costs time linear in docId. A document with no value ends in
     * NoSuchElementException, and a stored long outside int range makes Math.toIntExact throw
     * ArithmeticException.
     */
    private static int readValue(LeafReader leafReader, int docId, String field) {
        try {
            NumericDocValues docValues = leafReader.getNumericDocValues(field);
            int currentDoc = docValues.nextDoc();
            while (currentDoc != NumericDocValues.NO_MORE_DOCS) {
                if (currentDoc == docId) {
                    return Math.toIntExact(docValues.longValue());
                }
                currentDoc = docValues.nextDoc();
            }
            throw new NoSuchElementException("Doc ID " + docId + " not found.");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Adapts a reader-independent docId → value function to the stored two-argument shape by
     * discarding the reader.
     */
    private static BiFunction<LeafReader, Integer, Integer> makeValueFunction(Function<Integer, Integer> docIdToValue) {
        return (leafReader, docId) -> docIdToValue.apply(docId);
    }

    public IntSortField(String numericDocValuesField) {
        // The cast picks the BiFunction constructor over the Comparator one.
        this(numericDocValuesField,
                (BiFunction<LeafReader, Integer, Integer>) (leafReader, docId) -> readValue(leafReader, docId,
                        numericDocValuesField));
    }

    public IntSortField(String numericDocValuesField, Comparator<Integer> comparator) {
        this(numericDocValuesField, (leafReader, docId) -> readValue(leafReader, docId, numericDocValuesField), comparator);
    }

    public IntSortField(String field, Function<Integer, Integer> docIdToValue) {
        this(field, IntSortField.makeValueFunction(docIdToValue));
    }

    public IntSortField(String field, BiFunction<LeafReader, Integer, Integer> valueFunction) {
        this(field, valueFunction, Integer::compareTo);
    }

    public IntSortField(String field, Function<Integer, Integer> docIdToValue, Comparator<Integer> comparator) {
        this(field, IntSortField.makeValueFunction(docIdToValue), comparator);
    }

    public IntSortField(String field, BiFunction<LeafReader, Integer, Integer> valueFunction, Comparator<Integer> comparator) {
        super(field, Type.INT);
        this.valueFunction = valueFunction;
        this.comparator = comparator;
    }

    @Override
    public IndexSorter getIndexSorter() {
        // The provider name is always the fixed string "SortField", whatever field this sorts on.
        return new IntValueIndexSorter("SortField", this.valueFunction, this.comparator);
    }

}
