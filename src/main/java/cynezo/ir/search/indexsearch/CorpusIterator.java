package cynezo.ir.search.indexsearch;

public interface CorpusIterator {
}
