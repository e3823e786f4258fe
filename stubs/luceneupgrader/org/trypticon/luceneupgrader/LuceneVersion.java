// Stand-in for luceneupgrader's org.trypticon.luceneupgrader.LuceneVersion: the Lucene version to upgrade an index to.
package org.trypticon.luceneupgrader;

public enum LuceneVersion {
    VERSION_9
}
