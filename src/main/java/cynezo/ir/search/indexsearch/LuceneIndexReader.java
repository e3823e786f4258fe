/*
 * Opens the Lucene index kept in the "lucene" subdirectory of a corpus directory and exposes its
 * indexed field names, its first leaf reader and stored documents by id. The constructor opens the
 * directory and then a reader over it. Closing releases both and clears the open flag, which
 * loadDocument checks before each read.
 */
package cynezo.ir.search.indexsearch;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import cynezo.util.ClosedException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexReader implements Closeable {

    private final Directory     luceneIndexDir;
    private final DirectoryReader indexReader;
    private final LeafReader    leafReader;
    private       boolean       open = true;

    public LuceneIndexReader(File corpusDir) throws IOException {
        File luceneDir = new File(corpusDir, "lucene");
        if (!luceneDir.exists()) {
            throw new IllegalArgumentException("Directory provided is not a valid index: \"" + corpusDir.getAbsolutePath() + "\".");
        }
        luceneIndexDir = FSDirectory.open(luceneDir.toPath());
        indexReader = DirectoryReader.open(luceneIndexDir);
        // Takes the reader of the first segment only; an index with no segments makes get(0) throw
        // IndexOutOfBoundsException.
        leafReader = indexReader.leaves().get(0).reader();
    }

    public Collection<String> getIndexedFieldNames() {
        return FieldInfos.getIndexedFields(indexReader);
    }

    public LeafReader getLeafReader() {
        return leafReader;
    }

    public Document loadDocument(int docId) throws IOException {
        throwExceptionIfClosed();
        return indexReader.storedFields().document(docId);
    }

    @Override
    public void close() throws IOException {
        // The reader is closed before the directory it reads from.
        indexReader.close();
        luceneIndexDir.close();
        // The flag is cleared only after both closes succeed, so a failing close leaves it true.
        open = false;
    }

    private void throwExceptionIfClosed() {
        if (!open) {
            throw new ClosedException("This LuceneIndexReader cannot be used after it has been closed.");
        }
    }

}
