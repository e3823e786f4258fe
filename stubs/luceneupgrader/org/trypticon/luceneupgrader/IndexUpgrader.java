// Stand-in for luceneupgrader's org.trypticon.luceneupgrader.IndexUpgrader: hands on to Lucene's own IndexUpgrader, which reads
// the segments of the previous major version (8) with lucene-backward-codecs and rewrites them in the current one (9).
package org.trypticon.luceneupgrader;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IndexUpgrader {

    private final Path path;
    private final InfoStream infoStream;

    public IndexUpgrader(Path path, InfoStream infoStream) {
        this.path = path;
        this.infoStream = infoStream;
    }

    public void upgradeTo(LuceneVersion version) throws IOException {
        try (Directory directory = FSDirectory.open(path)) {
            new org.apache.lucene.index.IndexUpgrader(directory, new org.apache.lucene.util.InfoStream() {
                @Override
                public void message(String component, String message) {
                    infoStream.message(component, message);
                }

                @Override
                public boolean isEnabled(String component) {
                    return infoStream.isEnabled(component);
                }

                @Override
                public void close() {
                }
            }, false).upgrade();
        }
    }
}
