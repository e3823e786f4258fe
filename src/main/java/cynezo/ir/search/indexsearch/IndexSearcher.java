package cynezo.ir.search.indexsearch;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.IndexDetails;
import cynezo.ir.search.indexsearch.query.ElementExtent;
import cynezo.ir.search.indexsearch.query.ElementQuery;
import cynezo.ir.search.indexsearch.query.ExtentMerger;
import cynezo.ir.search.indexsearch.query.Query;
import cynezo.util.CleanerProvider;
import cynezo.util.ClosedException;
import cynezo.util.InterruptionChecker;
import cynezo.util.collection.CollectionUtil;

import org.apache.lucene.document.Document;

/**
 * NB: This searches LuceneIndexReader and keeps the index details for access.
 * It is not related to Lucene's IndexSearcher.
 *
 */
public class IndexSearcher implements Closeable {

  /**
   * Gives each searcher a distinct id, so hashCode differs between instances while equals stays
   * identity.
   */
  private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

  /**
   * Matches directories with File.equals, so the path must be given in the same form as when
   * opened. A failure to close one searcher is printed and the others are still closed.
   */
  public static void closeAll(File indexDir) {
    indexSearchers.forEach((indexSearcher, dir) -> {
      if (dir.equals(indexDir)) {
        try {
          indexSearcher.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Used for hashCode.
   */
  private final int id = NEXT_ID.getAndIncrement();
  private final LuceneIndexReader luceneIndexReader;
  private final IndexDetails indexDetails;
  private final Cleaner.Cleanable cleanable;

  private boolean open = true;

  /**
   * Weak keys mean this registry does not keep a searcher reachable.
   */
  private static final WeakHashMap<IndexSearcher, File> indexSearchers = new WeakHashMap<>();

  /**
   * Open an IndexSearcher to retrieve extents and Lucene Documents from the index files in a directory.
   */
  public IndexSearcher(File indexDir) throws IOException {
    // The cleanup action captures these locals rather than this, because a Cleaner action
    // referring to the registered object would stop it from ever being cleaned.
    LuceneIndexReader reader = new LuceneIndexReader(indexDir);
    luceneIndexReader = reader;
    IndexDetails details = new IndexDetails(indexDir, true);
    indexDetails = details;
    // An IOException here surfaces as UncheckedIOException, whether the action runs from close()
    // or from the cleaner.
    cleanable = CleanerProvider.CLEANER.register(this, () -> {
      try {
        details.closePunctuationNumbersFile();
        reader.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    indexSearchers.put(this, indexDir);
  }

  /**
   * Returns the extents found for the query together with hit and file hit counts.
   *
   * @return {@link IndexSearchResults}
   */
  public IndexSearchResults search(Query query) throws IOException, InterruptedException, UnsupportedContainmentException {
    return search(query, null);
  }

  /**
   * Returns the extents found for the query within the subcorpus, together with hit and file hit counts.
   *
   * @return {@link IndexSearchResults}, or null if the extents are not finite
   */
  public IndexSearchResults search(Query query, ExtentIterator subcorpusFileExtents) throws IOException, InterruptedException, UnsupportedContainmentException {
    // Interruption is checked between each costly stage.
    throwExceptionIfClosed();

    InterruptionChecker.throwExceptionIfInterrupted();

    ExtentIterator extentIterator = findFileExtents(query);
    if (subcorpusFileExtents != null) {
      InterruptionChecker.throwExceptionIfInterrupted();
      extentIterator = extentIterator.getExtentsWithin(subcorpusFileExtents);
    }

    // Only finite results can be listed, so this returns null rather than an empty result.
    if (!extentIterator.isFinite()) {
      return null;
    }

    InterruptionChecker.throwExceptionIfInterrupted();

    // Consecutive extents may be duplicates of one another, so remove them
    if(query.mayReturnConsecutiveExtents()) {
      // The extents are copied into an ArrayList because deduplication works in place and the
      // iterator's list may be unmodifiable.
      List<CorpusExtent> extents = extentIterator.getExtents();
      int maxTokenLength = extentIterator.getMaxTokenLength();
      // This cast relies on every finite iterator being a FiniteExtentIterator.
      Set<Integer> itemIds = ((FiniteExtentIterator) extentIterator).getItemIds();
      extentIterator = null; // ensure not referenced by future lines
      InterruptionChecker.throwExceptionIfInterrupted();
      extents = new ArrayList<>(extents);
      InterruptionChecker.throwExceptionIfInterrupted();
      CollectionUtil.removeAltSortedDuplicatesInPlace(extents, ElementExtent.CONSECUTOR_IGNORING_EXACT_COMPARATOR, CorpusExtent.CONSECUTOR_IGNORING_DEFAULT_COMPARATOR);
      // itemIds is passed as exact, so deduplication must never drop every extent of an item.
      return generateIndexSearchResults(FiniteExtentIterator.fromImmutableSortedExtents(extents, maxTokenLength, itemIds, false));
    }

    return generateIndexSearchResults((FiniteExtentIterator) extentIterator);
  }

  public IndexSearchResults generateIndexSearchResults(FiniteExtentIterator finiteExtentIterator) {
    List<CorpusExtent> fileExtents = finiteExtentIterator.getExtents();
    int hits = fileExtents.size();
    int fileHits = finiteExtentIterator.getItemCount();
    SearchStatistics searchStatistics = new SearchStatistics(hits, fileHits);
    return new IndexSearchResults(
            convertFileExtentsToDocExtents(finiteExtentIterator),
            fileExtents,
            searchStatistics,
            indexDetails::getCorpusPosition);
  }

  /**
   * Converts {@link CorpusExtent}s to {@link IndexDocumentExtent}s, rounding punctuation to whole tokens.
   */
  public List<IndexDocumentExtent> convertFileExtentsToDocExtents(FiniteExtentIterator fileExtents) {
    return convertFileExtentsToDocExtents(fileExtents, true);
  }

  public List<IndexDocumentExtent> convertFileExtentsToDocExtents(FiniteExtentIterator fileExtents, boolean roundPunctuationToWholeToken) {
    throwExceptionIfClosed();
    // A file is split across consecutive docs of docTokenLimit tokens, and the last doc takes any
    // overflow. Example: limit 1000, start 2500 with 3 docs gives doc index 2, token 500; with 2
    // docs it gives doc index 1, token 1500.
    int docTokenLimit = indexDetails.getDocTokenLimit();
    Function<CorpusExtent, IndexDocumentExtent> converter = extent -> {
      int fileId = extent.getItemId();
      // docIdsForFile must not be empty, or the index below becomes -1.
      List<Integer> docIdsForFile = indexDetails.getDocIdsForFile(fileId);
      CorpusExtent roundedExtent = roundPunctuationToWholeToken ? extent.roundedWithPunctuationAsWholeToken() : extent.rounded();
      int numberInSeries = Math.min(
              docIdsForFile.size() - 1,
              roundedExtent.getStartTokenNumber() / docTokenLimit
      );
      int docId = docIdsForFile.get(numberInSeries);
      int tokenNumberInDoc = roundedExtent.getStartTokenNumber() - (numberInSeries * docTokenLimit);
      return new IndexDocumentExtent(docId, tokenNumberInDoc, roundedExtent.getTokenLength());
    };
    List<CorpusExtent> extents = fileExtents.getExtents();
    // The closed check happens only at this call. The converter runs as the mapped list is read.
    return CollectionUtil.lazilyMap(extents, converter);
  }

  /**
   * For a given {@code subcorpusAttributeValues} (i.e. a {@link AttributeValueTree}),
   * return the unsubsumed intersection of the file extents matching each {@link ElementQuery} of {@code subcorpusAttributeValues}.
   *
   * @return file extent constraints, or null if {@code subcorpusAttributeValues} is empty as this implies no constraint on file extents.
   */
  public UnsubsumedExtentIterator findSubcorpusFileExtents(AttributeValueTree subcorpusAttributeValues) throws IOException, InterruptedException {
    List<FiniteExtentIterator> rawFileExtents = findRawSubcorpusFileExtents(subcorpusAttributeValues);

    // Null means no constraint, which is different from an empty set of extents.
    if (rawFileExtents == null) {
      return null;
    }

    UnsubsumedExtentIterator subcorpusFileExtents = ExtentMerger.getUnsubsumedIntersection(rawFileExtents);
    assert subcorpusFileExtents != null;
    return subcorpusFileExtents;
  }

  /**
   * For a given {@code subcorpusAttributeValues} (i.e. a {@link AttributeValueTree}),
   * return the file extents matching each {@link ElementQuery} of {@code subcorpusAttributeValues}.
   *
   * @return one extent iterator per element query, or null if {@code subcorpusAttributeValues} is empty as this implies no constraint on file extents.
   */
  public List<FiniteExtentIterator> findRawSubcorpusFileExtents(AttributeValueTree subcorpusAttributeValues) throws IOException, InterruptedException {
    throwExceptionIfClosed();

    InterruptionChecker.throwExceptionIfInterrupted();

    // An empty tree gives null rather than an empty list, since it imposes no constraint.
    if (subcorpusAttributeValues.isEmpty()) {
      return null;
    }

    List<ElementQuery> elementQueries = subcorpusAttributeValues.getElementQueries();
    List<FiniteExtentIterator> extentIterators = new ArrayList<>(elementQueries.size());
    for (ElementQuery elementQuery : elementQueries) {
      InterruptionChecker.throwExceptionIfInterrupted();

      extentIterators.add(elementQuery.getExtentIterator(this));
    }
    return extentIterators;
  }

  /**
   * @return the wrapped {@link LuceneIndexReader}
   */
  public LuceneIndexReader getLuceneIndexReader() {
    throwExceptionIfClosed();
    return luceneIndexReader;
  }

  public Document loadDocument(int docId) throws IOException {
    throwExceptionIfClosed();
    return luceneIndexReader.loadDocument(docId);
  }

  public CorpusPosition getFilePosition(int docId, int docTokenNumber) {
    throwExceptionIfClosed();
    return indexDetails.getCorpusPosition(docId, docTokenNumber);
  }

  public IndexDetails getIndexDetails() {
    throwExceptionIfClosed();
    return indexDetails;
  }

  @Override
  public void close() throws IOException {
    // Close is idempotent. clean() runs the registered action at most once, so it also will not
    // run again when the searcher is collected.
    if (open) {
      open = false;

      cleanable.clean();
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  private ExtentIterator findFileExtents(Query query) throws IOException, InterruptedException, UnsupportedContainmentException {
    return query.getExtentIterator(this);
  }

  private void throwExceptionIfClosed() {
    if (!open) {
      throw new ClosedException("This Searcher cannot be used after it has been closed.");
    }
  }
}
