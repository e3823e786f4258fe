package cynezo.ir.search.indexsearch;

import java.util.Objects;

/**
 * An extent referring to a Lucene Document in an index.
 *
 */
public class IndexDocumentExtent implements Comparable<IndexDocumentExtent> {

  private final int startDocId;
  private final int startTokenNumber;
  private final int length;

  /**
   * @param startDocId the docId of the Lucene Document.
   * @param startTokenNumber the tokenNumber of the first token of the extent in the Lucene Document.
   * @param length the number of words in the extent, i.e. the end token number is startTokenNumber + length - 1.
   */
  public IndexDocumentExtent(int startDocId, int startTokenNumber, int length) {
    this.startDocId = startDocId;
    this.startTokenNumber = startTokenNumber;
    this.length = length;
  }

  public int getStartDocId() {
    return startDocId;
  }

  public int getStartTokenNumber() {
    return startTokenNumber;
  }

  public int getLength() {
    return length;
  }

  public CorpusExtent asCorpusExtent(IndexSearcher indexSearcher) {
    CorpusPosition docFilePosition = indexSearcher.getFilePosition(getStartDocId(), getStartTokenNumber());
    // The start is mapped through the searcher. The length is carried over unchanged.
    return new CorpusExtent(docFilePosition.getItemId(),
            docFilePosition.getTokenNumber(), length);
  }

  /**
   * Orders by doc id, then start token, then length.
   */
  @Override
  public int compareTo(IndexDocumentExtent otherExtent) {
    if (startDocId == otherExtent.startDocId) {
      if (startTokenNumber == otherExtent.startTokenNumber) {
        return Integer.compare(length, otherExtent.length);
      } else {
        return Integer.compare(startTokenNumber, otherExtent.startTokenNumber);
      }
    }
    return Integer.compare(startDocId, otherExtent.startDocId);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;
    IndexDocumentExtent otherExtent = (IndexDocumentExtent) other;
    // Consistent with compareTo, and hashCode uses the same three fields.
    return this.compareTo(otherExtent) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(startDocId, startTokenNumber, length);
  }

  @Override
  public String toString() {
    // Example: doc 12, token 40, length 3 renders as "12:40+3".
    return startDocId + ":" + startTokenNumber + "+" + length;
  }
}
