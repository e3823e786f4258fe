/*
 * Opens the Lucene index in the "lucene" subdirectory of an index directory, groups document ids
 * by each document's stored fileId, and checks whether those ids run consecutively from zero when
 * read file by file.
 */
package cynezo.ir.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import cynezo.util.InterruptionChecker;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Static utility methods for Index processing.
 *
 */
public class IndexUtil {
  
  /**
   * Returns true only if joining the per-file lists in fileId order gives 0, 1, 2, …; for example
   * [[0,1],[2]] passes but [[1,0]] fails at the first id.
   */
  public static boolean isSorted(File indexDir, int filesIndexed) throws IOException, InterruptedException {
    List<List<Integer>> docIdsPerFile = findDocIdsPerFile(indexDir, filesIndexed);
    // The counter lives in an AtomicInteger so the lambda can advance it, and allMatch stops at
    // the first mismatch.
    AtomicInteger expectedDocId = new AtomicInteger(0);
    return docIdsPerFile.stream()
      .flatMap(Collection::stream)
      .allMatch(docId -> docId == expectedDocId.getAndIncrement());
  }
  
  public static List<List<Integer>> findDocIdsPerFile(File indexDir, int filesIndexed) throws IOException, InterruptedException {
    try (
      Directory luceneDir = FSDirectory.open(new File(indexDir, "lucene").toPath());
      DirectoryReader indexReader = DirectoryReader.open(luceneDir);
    ) {
      InterruptionChecker.throwExceptionIfInterrupted();
      // One empty list per file lets a fileId in the range 0 to filesIndexed−1 index the outer
      // list directly; a larger stored fileId makes get throw.
      List<List<Integer>> docIdsPerFile = IntStream.range(0, filesIndexed)
        .mapToObj(fileIndex -> new ArrayList<Integer>())
        .collect(Collectors.toList());
      for (int i = 0; i < indexReader.numDocs(); i++) {
        // Checked on each document so a long scan can be cancelled.
        InterruptionChecker.throwExceptionIfInterrupted();
        int fileId = indexReader.storedFields().document(i).getField("fileId").numericValue().intValue();
        docIdsPerFile.get(fileId).add(i);
      }
      return docIdsPerFile;
    }
  }
  
}
