/*
 * Wraps a CodecReader so that chosen fields appear as numeric doc values computed by a per-field
 * function of the doc id, while all other doc values come from the wrapped reader. The constructor
 * marks each chosen field NUMERIC in the wrapped reader's FieldInfos. getDocValuesReader returns a
 * producer that answers getNumeric for those fields with a dense iterator covering every document.
 * All other requests go to the wrapped producer, or to Lucene's empty values when there is none.
 * Both cache helpers return null.
 */
package cynezo.ir.index;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import javafx.util.Pair;

import cynezo.util.collection.MapUtil;

import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.FilterCodecReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;

public class WithNumericDocValuesCodecReader extends FilterCodecReader {

    private final Map<String, Function<Integer, Long>> docValueFunctions;


    public WithNumericDocValuesCodecReader(CodecReader in, Pair<String, Function<Integer, Long>>... docValuesFields) {
        super(in);
        docValueFunctions = MapUtil.mapOf(docValuesFields);
        FieldInfos fieldInfos = in.getFieldInfos();
        // Each named field must already exist in the wrapped reader's FieldInfos. The shared
        // FieldInfo object is changed in place rather than copied.
        docValueFunctions.keySet().forEach(field -> fieldInfos.fieldInfo(field).setDocValuesType(DocValuesType.NUMERIC));
        // The computed iterator reports a value for every id below maxDoc, so this assertion (with
        // -ea) requires the wrapped reader to have no deleted documents.
        assert numDocs() == maxDoc();
    }

    @Override
    public FieldInfos getFieldInfos() {
        return super.getFieldInfos();
    }

    @Override
    public IndexReader.CacheHelper getCoreCacheHelper() {
        // Null means there is no cache key, so Lucene caches keyed on core or reader identity skip
        // this reader.
        return null;
    }

    @Override
    public IndexReader.CacheHelper getReaderCacheHelper() {
        return null;
    }

    @Override
    public DocValuesProducer getDocValuesReader() {
        DocValuesProducer baseProducer = super.getDocValuesReader();
        return new DocValuesProducer() {
            @Override
            public NumericDocValues getNumeric(FieldInfo field) throws IOException {
                if (docValueFunctions.containsKey(field.name)) {
                    return new NumericDocValues() {

                        // -1 is the unpositioned state that DocIdSetIterator expects before the
                        // first nextDoc or advance call.
                        private int docId = -1;

                        @Override
                        public int docID() {
                            return docId;
                        }

                        @Override
                        public int nextDoc() {
                            // Every document has a value, so the iterator steps one id at a time.
                            // Once past the end it parks on Integer.MAX_VALUE, which equals
                            // NO_MORE_DOCS. For example, with maxDoc 3 the ids are 0, 1, 2 and
                            // then MAX_VALUE.
                            docId = docId + 1;
                            if (docId >= maxDoc()) {
                                docId = Integer.MAX_VALUE;
                            }
                            return docId;
                        }

                        @Override
                        public int advance(int target) {
                            // A target at or behind the current position leaves the iterator where
                            // it is.
                            if (target <= docId) {
                                return docId;
                            }
                            if (target >= maxDoc()) {
                                docId = Integer.MAX_VALUE;
                            } else {
                                docId = target;
                            }
                            return docId;
                        }

                        @Override
                        public long cost() {
                            return maxDoc();
                        }

                        @Override
                        public boolean advanceExact(int target) {
                            // Any in-range target has a value, so the result is always true;
                            // out-of-range targets throw instead of returning false.
                            if (target >= 0 && target < maxDoc()) {
                                docId = target;
                            } else {
                                throw new IllegalArgumentException("Target docID " + target + " is invalid for maxDoc() = " + maxDoc() + ".");
                            }
                            return true;
                        }

                        @Override
                        public long longValue() {
                            // The function is called again on every read, and nothing is cached.
                            return WithNumericDocValuesCodecReader.this.docValueFunctions.get(field.name).apply(docID());
                        }
                    };
                } else {
                    // The base producer is null when the wrapped reader has no doc values at all;
                    // each delegating method below applies the same fallback.
                    return (baseProducer == null) ? DocValues.emptyNumeric() : baseProducer.getNumeric(field);
                }
            }

            @Override
            public BinaryDocValues getBinary(FieldInfo field) throws IOException {
                return (baseProducer == null) ? DocValues.emptyBinary() : baseProducer.getBinary(field);
            }

            @Override
            public SortedDocValues getSorted(FieldInfo field) throws IOException {
                return (baseProducer == null) ? DocValues.emptySorted() : baseProducer.getSorted(field);
            }

            @Override
            public SortedNumericDocValues getSortedNumeric(FieldInfo field) throws IOException {
                return (baseProducer == null) ? DocValues.emptySortedNumeric() : baseProducer.getSortedNumeric(field);
            }

            @Override
            public SortedSetDocValues getSortedSet(FieldInfo field) throws IOException {
                return (baseProducer == null) ? DocValues.emptySortedSet() : baseProducer.getSortedSet(field);
            }

            @Override
            public void checkIntegrity() throws IOException {
                if (baseProducer != null) {
                    try {
                        baseProducer.checkIntegrity();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void close() throws IOException {
                if (baseProducer != null) {
                    baseProducer.close();
                }
            }
        };
    }

}
