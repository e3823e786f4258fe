package cynezo.corpus;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsubsumedExtentIterator;
import cynezo.ir.search.indexsearch.UnsupportedContainmentException;
import cynezo.ir.search.indexsearch.query.ElementQuery;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationallyNamedBase;
import cynezo.ui.util.i18n.QuasiMutableString;

/**
 * A subcorpus is a subset of the corpus chosen according to metadata.
 *
 * All searches are done over the whole corpus index, but a subcorpus restricts
 * which parts of the corpus are considered in the search results.
 *
 */
@JsonSerialize(using = SubcorpusSerializer.class)
@JsonDeserialize(using = SubcorpusDeserializer.class)
public class Subcorpus extends InternationallyNamedBase {

    /**
     * Hits of these elements within the file extents adjust the word count: negative markers
     * subtract one each and extra markers add one each.
     */
    public static final ElementQuery EXTRA_WORD_MARKER_QUERY = new ElementQuery("cynezoExtraWordMarker", ElementQuery.Type.WHOLE_ELEMENT);
    public static final ElementQuery NEGATIVE_WORD_MARKER_QUERY = new ElementQuery("cynezoNegativeWordMarker", ElementQuery.Type.WHOLE_ELEMENT);

    private final AttributeValueTree attributeValues;
    private UnsubsumedExtentIterator fileExtents;
    /**
     * -1 means not yet computed. tokenCount alone decides whether computeExtentsAndStatistics does
     * any work. wordCount may already be set by the three-argument constructor.
     */
    private int tokenCount = -1, wordCount = -1, fileCount = -1;

    /**
     * A word count given here is kept by computeStatistics when file extents exist. It is
     * overwritten when they are null.
     */
    public Subcorpus(String name, AttributeValueTree attributeValues, int wordCount) {
        this(name, attributeValues);
        this.wordCount = wordCount;
    }

    public Subcorpus(String name, AttributeValueTree attributeValues) {
        this(new QuasiMutableString(name), attributeValues);
    }

    public Subcorpus(QuasiMutableString name, AttributeValueTree attributeValues) {
        super(name);
        this.attributeValues = attributeValues;
    }

    /**
     * Computes the subcorpus file-level extents if not already computed, as well
     * as subcorpus statistics - token count, word count, and file count.
     */
    public void computeExtentsAndStatistics(File indexDir) throws IOException, InterruptedException {
        if (tokenCount == -1) {
            try {
                IndexSearcher indexSearcher = new IndexSearcher(indexDir);
                // Extents must be computed before the statistics, because computeStatistics reads
                // fileExtents.
                fileExtents = computeExtents(indexSearcher);
                computeStatistics(indexSearcher);
            } catch (UnsupportedContainmentException ex) {
                // This should never occur unless there's a bug or there's something wrong with the index
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * @return the subcorpus attributeValues
     */
    public AttributeValueTree getAttributeValues() {
        return attributeValues;
    }

    /**
     * @return the file-level extents, or null if these haven't been computed yet
     */
    public UnsubsumedExtentIterator getFileExtents() {
        return fileExtents;
    }

    /**
     * @return the subcorpus token count
     */
    public int getTokenCount() {
        // This is -1 until computeExtentsAndStatistics has run.
        return tokenCount;
    }

    /**
     * @return the subcorpus word count
     */
    public int getWordCount() {
        return wordCount;
    }

    /**
     * @return the subcorpus file count
     */
    public int getFileCount() {
        return fileCount;
    }

    /**
     * Gets the expanded version of a query, encapsulating the query within
     * {@code (<query> within <tag attribute="[values]"/>)} clauses for each tag
     * mentioned in this subcorpus. For example: <pre>
     * getExpandedQueryString("[pos=NN.*]") == "[pos=NN.*] within &lt;corpus collection=\"music\"/>"</pre>
     *
     * This method is necessary to <b>restrict</b> the queries to the selected
     * subcorpus.
     *
     * @param queryString the query
     * @return the subcorpus-expanded query
     */
    public String getExpandedQueryString(String queryString) {
        AttributeValueTree attributeValues = getAttributeValues();

        // If this subcorpus is empty there is nothing to expand
        if (attributeValues.isEmpty()) {
            return queryString;
        }

        // Each element nests the previous result, and alternative values of one attribute are
        // joined with "|". For query Q and element text with genre [a, b], the loop builds ((Q)
        // within <text genre="a|b"/>). With a second element e, that becomes (((Q) within <text
        // .../>) within <e .../>).
        StringBuilder expandedQueryString = new StringBuilder("(" + queryString + ")");
        for (Entry<String, Map<String, List<String>>> elementAttributes : attributeValues.getElementEntries()) {
            expandedQueryString = new StringBuilder("(" + expandedQueryString + " within <" + elementAttributes.getKey());
            for (Entry<String, List<String>> attributeAndValues : elementAttributes.getValue().entrySet()) {
                expandedQueryString
                        .append(" ").append(attributeAndValues.getKey())
                        .append("=\"")
                        .append(String.join("|", attributeAndValues.getValue()))
                        .append("\"");
            }
            expandedQueryString.append("/>)");
        }

        // This strips the outermost parentheses added by the last pass, e.g. giving (Q) within
        // <text genre="a|b"/>. If no element entries exist, it strips the parentheses around the
        // bare query and returns it unchanged.
        return expandedQueryString.substring(1, expandedQueryString.length()-1);
    }

    /**
     * Obtains text describing the specified query and the corpus or subcorpus it
     * was run on, followed on a new line by the query expanded to this subcorpus
     * (or the plain query if this subcorpus has no metadata restrictions).
     */
    public String getCopyTextForQueryString(String queryString, Corpus searchCorpus) {
        // Describe the whole corpus for the default subcorpus, otherwise name this subcorpus
        String copyText = (this == searchCorpus.getDefaultSubcorpus())
                ? I18n.getMessage("query.copyText.wholeCorpus", queryString, searchCorpus.getName())
                : I18n.getMessage("query.copyText.subcorpus", queryString, getInternationalName(), searchCorpus.getName());

        AttributeValueTree attributeValues = getAttributeValues();
        if (attributeValues.isEmpty()) {
            copyText += "\n" + queryString;
        } else {
            copyText += "\n" + getExpandedQueryString(queryString);
        }

        return copyText;
    }

    @Override
    public String toString() {
        return getCanonicalName();
    }

    /**
     * A null result makes computeStatistics use the whole-index statistics instead of counting
     * extents.
     */
    protected UnsubsumedExtentIterator computeExtents(IndexSearcher indexSearcher) throws IOException, InterruptedException {
        return indexSearcher.findSubcorpusFileExtents(attributeValues);
    }

    private void computeStatistics(IndexSearcher indexSearcher) throws IOException, InterruptedException, UnsupportedContainmentException {
        // A preset wordCount is replaced in this branch.
        if (fileExtents == null) {
            // Default corpus has all of the stored statistics
            IndexDetails indexDetails = indexSearcher.getIndexDetails();
            tokenCount = indexDetails.getNumberOfTokens();
            wordCount = indexDetails.getNumberOfWords();
            fileCount = indexDetails.getNumberOfFiles();
        } else {
            // Counts derive from the file extents and word marker searches within them
            tokenCount = fileExtents.getTokenCount();
            fileCount = fileExtents.getItemCount();
            // A preset word count, such as one read from JSON, is kept, and the two marker
            // searches are skipped.
            if (wordCount == -1) {
                int tokensToSubtractFromWordCount = indexSearcher.search(NEGATIVE_WORD_MARKER_QUERY, fileExtents).searchStatistics.hits;
                int extraWordsToAddToWordCount = indexSearcher.search(EXTRA_WORD_MARKER_QUERY, fileExtents).searchStatistics.hits;
                // For example, 1000 tokens with 5 extra markers and 20 negative markers give 985
                // words.
                wordCount = tokenCount + extraWordsToAddToWordCount - tokensToSubtractFromWordCount;
            }
        }
    }

}
