/*
 * Bundles a query string with its corpus and subcorpus, and parses the string with that corpus's
 * parser on each getQuery call.
 */
package cynezo.ir.search.indexsearch;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.indexsearch.query.Query;

public record AugmentedQuery(String queryString, Corpus corpus, Subcorpus subcorpus) {

    public Query getQuery() {
        return corpus.getQueryParser().parse(queryString);
    }
}
