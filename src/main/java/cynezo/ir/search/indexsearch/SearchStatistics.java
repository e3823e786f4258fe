/*
 * Immutable pair of a hit count and a count of files with hits, with equality and hashing over
 * both.
 */
package cynezo.ir.search.indexsearch;

import java.util.Objects;

public class SearchStatistics {

    public final int hits;
    public final int fileHits;

    public SearchStatistics(int hits, int fileHits) {
        this.hits = hits;
        this.fileHits = fileHits;
    }

    @Override
    public String toString() {
        return "SearchStatistics{" +
                "hits=" + hits +
                ", fileHits=" + fileHits +
                '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes means an instance of a subclass is never equal to one of this class.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SearchStatistics otherStatistics = (SearchStatistics) other;
        return hits == otherStatistics.hits && fileHits == otherStatistics.fileHits;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(hits, fileHits);
    }

}
