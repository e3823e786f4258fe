package cynezo.corpus;

import com.fasterxml.jackson.databind.ObjectMapper;

import indexmetadata.IndexMetadata;
import indexmetadata.IndexUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.scene.paint.Color;
import javafx.util.Pair;

import cynezo.Constants;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RandomAccessInput;

/**
 * Reads and writes the details of a corpus index:
 * the metadata file (see {@link IndexMetadata}) and the files beside it holding the punctuation numbers,
 * the attribute values and the attribute value graph.
 *
 * The punctuation numbers file holds one pair of ints per token followed by punctuation, sorted by the first:
 * the token's position counted over the whole corpus (see {@link IndexMetadata#getTokenOffsetForFile(int)}),
 * then the number of punctuation marks following the token.
 */
public class IndexDetails {

    private static final String PUNCTUATION_NUMBERS_FILENAME = "punctuation-numbers.bin";
    private static final String ATTRIBUTE_VALUES_FILENAME = "attribute-values.tsv";
    private static final String ATTRIBUTE_VALUE_GRAPH_FILENAME = "attribute-value-graph.json";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final File indexDir;
    private final IndexMetadata indexMetadata;
    private final AttributeValueTree attributeValues;
    /**
     * This stays null unless the reading constructor is given openPunctuationNumbersFile = true.
     * getPunctuationCountForPosition, normalize and closePunctuationNumbersFile then fail with a
     * NullPointerException.
     */
    private IndexInput punctuationNumbersFile;
    private RandomAccessInput punctuationNumbers;

    /**
     * Reads the details of an existing index, without opening its punctuation numbers file.
     * @param indexDir The index directory.
     * @throws IOException if the details cannot be read.
     */
    public IndexDetails(File indexDir) throws IOException {
        this(indexDir, false);
    }

    /**
     * Reads the details of an existing index.
     * @param indexDir The index directory.
     * @param openPunctuationNumbersFile Whether to open the punctuation numbers file for {@link #getPunctuationCountForPosition(int, int)}
     *                                   until {@link #closePunctuationNumbersFile()} is called.
     * @throws IOException if the details cannot be read.
     */
    public IndexDetails(File indexDir, boolean openPunctuationNumbersFile) throws IOException {
        this.indexDir = indexDir;
        this.indexMetadata = new IndexMetadata(indexDir);
        this.attributeValues = new AttributeValueTree(Files.readAllLines(new File(indexDir, ATTRIBUTE_VALUES_FILENAME).toPath(), StandardCharsets.UTF_8));
        if (openPunctuationNumbersFile) {
            // Only the input is kept from the Directory. The input stays open until
            // closePunctuationNumbersFile is called.
            try (Directory directory = FSDirectory.open(indexDir.toPath())) {
                this.punctuationNumbersFile = directory.openInput(PUNCTUATION_NUMBERS_FILENAME, IOContext.RANDOM);
            }
            // The slice spans the whole file, so pair k can be read at absolute offsets. Its
            // position is at byte 8k and its count at byte 8k + 4.
            this.punctuationNumbers = this.punctuationNumbersFile.randomAccessSlice(0, this.punctuationNumbersFile.length());
        }
    }

    /**
     * Writes the details of an index to its index directory.
     * The numbers of files, tokens and words, and the other metadata, are written by {@link IndexMetadata}.
     * @param punctuationNumbers For each token followed by punctuation, its position counted over the whole corpus and its number of punctuation marks.
     * @throws IOException if the details cannot be written.
     */
    public IndexDetails(File indexDir, IndexUserInfo indexUserInfo, int numberOfFiles, int numberOfTokens, int numberOfWords,
                        int docTokenLimit, boolean isSpaceTokenized, List<Integer> fileTokenCounts, List<List<Integer>> docIdsPerFile,
                        Set<String> cliticWords, List<URI> urisSkipped, String errorLog, List<URI> remainingUrisToProcess,
                        List<Pair<Integer, Integer>> punctuationNumbers, AttributeValueTree attributeValues,
                        AttributeValueGraph attributeValueGraph) throws IOException {
        this.indexDir = indexDir;
        this.attributeValues = attributeValues;

        // Lucene's createOutput refuses to overwrite an existing file, so the old file is removed
        // first.
        Files.deleteIfExists(new File(indexDir, PUNCTUATION_NUMBERS_FILENAME).toPath());
        try (Directory directory = FSDirectory.open(indexDir.toPath());
             IndexOutput output = directory.createOutput(PUNCTUATION_NUMBERS_FILENAME, IOContext.DEFAULT)) {
            // Each pair takes 8 bytes. The list must already be sorted by position, because
            // getPunctuationCountForPosition binary-searches the file and nothing here sorts it. A
            // null key or value fails on unboxing.
            for (Pair<Integer, Integer> pair : punctuationNumbers) {
                output.writeInt(pair.getKey());
                output.writeInt(pair.getValue());
            }
        }
        Files.writeString(new File(indexDir, ATTRIBUTE_VALUES_FILENAME).toPath(), attributeValues.toString(), StandardCharsets.UTF_8);
        OBJECT_MAPPER.writeValue(new File(indexDir, ATTRIBUTE_VALUE_GRAPH_FILENAME), attributeValueGraph);

        this.indexMetadata = new IndexMetadata(Constants.VERSION_NUMBER, indexUserInfo, numberOfFiles, numberOfTokens, numberOfWords,
                docTokenLimit, isSpaceTokenized, fileTokenCounts, docIdsPerFile, cliticWords, urisSkipped, errorLog, remainingUrisToProcess);
        this.indexMetadata.writeToIndex(indexDir);
    }

    public String getName() {
        return this.indexMetadata.getName();
    }

    public String getShortName() {
        return this.indexMetadata.getShortName();
    }

    public String getVersion() {
        return this.indexMetadata.getVersion();
    }

    public String getLanguage() {
        return this.indexMetadata.getLanguage();
    }

    public String getDescription() {
        return this.indexMetadata.getDescription();
    }

    public String getAnnotationDescription() {
        return this.indexMetadata.getAnnotationDescription();
    }

    public String getTextDates() {
        return this.indexMetadata.getTextDates();
    }

    public String getTextTypes() {
        return this.indexMetadata.getTextTypes();
    }

    public String getModeOfCommunication() {
        return this.indexMetadata.getModeOfCommunication();
    }

    public String getCompilers() {
        return this.indexMetadata.getCompilers();
    }

    public String getCitation() {
        return this.indexMetadata.getCitation();
    }

    public String getInfoUrl() {
        return this.indexMetadata.getInfoUrl();
    }

    public String getLicenseName() {
        return this.indexMetadata.getLicenseName();
    }

    public String getLicenseUrl() {
        return this.indexMetadata.getLicenseUrl();
    }

    /**
     * @return The colour assigned to the corpus, or null if none has been assigned.
     */
    public Color getColor() {
        String color = this.indexMetadata.getColor();
        // Color.valueOf throws IllegalArgumentException if the stored string cannot be parsed.
        return color == null ? null : Color.valueOf(color);
    }

    /**
     * Assigns the colour to the corpus and writes it to the metadata file.
     */
    public void setColor(Color color) throws IOException {
        // Color.toString gives a hex form that Color.valueOf reads back, e.g. Color.RED gives
        // "0xff0000ff". A null colour throws a NullPointerException.
        this.indexMetadata.setColor(color.toString());
    }

    /**
     * @return Whether indexing has finished, i.e. no files remain to be indexed.
     */
    public boolean isFinished() {
        return this.indexMetadata.getRemainingUrisToProcess().isEmpty();
    }

    public boolean isSpaceTokenized() {
        return this.indexMetadata.isSpaceTokenized();
    }

    public int getNumberOfFiles() {
        return this.indexMetadata.getNumberOfFiles();
    }

    public int getNumberOfTokens() {
        return this.indexMetadata.getNumberOfTokens();
    }

    public int getNumberOfWords() {
        return this.indexMetadata.getNumberOfWords();
    }

    /**
     * @return The maximum number of tokens in each Lucene document; longer files are split into a series of documents.
     */
    public int getDocTokenLimit() {
        return this.indexMetadata.getDocTokenLimit();
    }

    public int getTokenCountForFile(int fileId) {
        return this.indexMetadata.getTokenCountForFile(fileId);
    }

    /**
     * @return The IDs of the Lucene documents holding the file, in the order of the file.
     */
    public List<Integer> getDocIdsForFile(int fileId) {
        return this.indexMetadata.getDocIdsForFile(fileId);
    }

    public int getFileIdForDoc(int docId) {
        return this.indexMetadata.getFileIdForDoc(docId);
    }

    /**
     * @return The position in its file of the first token of the Lucene document.
     */
    public CorpusPosition getCorpusPosition(int docId) {
        return getCorpusPosition(docId, 0);
    }

    /**
     * @return The position in its file of the token with the given number in the Lucene document.
     */
    public CorpusPosition getCorpusPosition(int docId, int docTokenNumber) {
        int fileId = getFileIdForDoc(docId);
        // The file's doc ID list must be ascending and must contain docId. The index found is the
        // document's number within the file's series. For example, with a limit of 1000 and IDs
        // [5, 6, 7], doc 7 at token 20 gives 2 * 1000 + 20 = 2020.
        int numberInSeries = Collections.binarySearch(getDocIdsForFile(fileId), docId);
        return new CorpusPosition(fileId, numberInSeries * getDocTokenLimit() + docTokenNumber);
    }

    public Set<String> getCliticWords() {
        return this.indexMetadata.getCliticWords();
    }

    public List<URI> getUrisSkipped() {
        return this.indexMetadata.getUrisSkipped();
    }

    public String getErrorLog() {
        return this.indexMetadata.getErrorLog();
    }

    public List<URI> getRemainingUrisToProcess() {
        return this.indexMetadata.getRemainingUrisToProcess();
    }

    public TaggingDetails getTaggingDetails() {
        IndexMetadata metadata = this.indexMetadata;
        return new TaggingDetails(
                metadata.getGrammaticalTaggerName(), metadata.getGrammaticalTaggerVersion(),
                metadata.getSemanticTaggerName(), metadata.getSemanticTaggerVersion(),
                metadata.getHeadwordTag(),
                metadata.getPosTag(), metadata.getPosTagset(),
                metadata.getSemanticTag(), metadata.getSemanticTagset(),
                metadata.getWordClassTag(), metadata.getWordClassTagset(),
                metadata.getDependencyTag(), metadata.getDependencyTagset());
    }

    /**
     * @return The {@link IndexUserInfo} the index was written with, for indexing more files into it.
     */
    public IndexUserInfo getIndexUserInfo() {
        IndexMetadata metadata = this.indexMetadata;
        IndexUserInfo indexUserInfo = new IndexUserInfo(metadata.getName())
                .withShortName(metadata.getShortName())
                .withSource(metadata.getSource())
                .withDescription(metadata.getDescription())
                .withLanguage(metadata.getLanguage())
                .withGrammaticalTagger(metadata.getGrammaticalTaggerName(), metadata.getGrammaticalTaggerVersion())
                .withSemanticTagger(metadata.getSemanticTaggerName(), metadata.getSemanticTaggerVersion())
                .withVersion(metadata.getVersion())
                .withAnnotationDescription(metadata.getAnnotationDescription())
                .withHeadwordTag(metadata.getHeadwordTag())
                .withPosTag(metadata.getPosTag())
                .withPosTagset(metadata.getPosTagset())
                .withSemanticTag(metadata.getSemanticTag())
                .withSemanticTagset(metadata.getSemanticTagset())
                .withWordClassTag(metadata.getWordClassTag())
                .withWordClassTagset(metadata.getWordClassTagset())
                .withDependencyTag(metadata.getDependencyTag())
                .withDependencyTagset(metadata.getDependencyTagset())
                .withTextDates(metadata.getTextDates())
                .withTextTypes(metadata.getTextTypes())
                .withModeOfCommunication(metadata.getModeOfCommunication())
                .withCompilers(metadata.getCompilers())
                .withContact(metadata.getContact())
                .withCitation(metadata.getCitation())
                .withInfoUrl(metadata.getInfoUrl())
                .withLicenseName(metadata.getLicenseName())
                .withLicenseUrl(metadata.getLicenseUrl())
                .withCheckpointFrequency(metadata.getCheckpointFrequency());
        // Metadata files without these values keep the defaults of IndexUserInfo.
        return indexUserInfo
                .withCompression(!Boolean.FALSE.equals(metadata.getCompression()))
                .withEncryption(Objects.requireNonNullElse(metadata.getEncryptionRegex(), indexUserInfo.encryptionRegex));
    }

    public AttributeValueTree getAttributeValues() {
        return this.attributeValues;
    }

    public AttributeValueGraph getAttributeValueGraph() throws IOException {
        return OBJECT_MAPPER.readValue(new File(this.indexDir, ATTRIBUTE_VALUE_GRAPH_FILENAME), AttributeValueGraph.class);
    }

    /**
     * Reads all the punctuation numbers from the punctuation numbers file.
     * @return For each token followed by punctuation, its position counted over the whole corpus and its number of punctuation marks.
     */
    public List<Pair<Integer, Integer>> getPunctuationNumbers() throws IOException {
        List<Pair<Integer, Integer>> punctuationNumbers = new ArrayList<>();
        try (Directory directory = FSDirectory.open(this.indexDir.toPath());
             IndexInput input = directory.openInput(PUNCTUATION_NUMBERS_FILENAME, IOContext.READONCE)) {
            // Each pass consumes 8 bytes. If the file length is not a multiple of 8, the last read
            // hits the end of the file and throws.
            while (input.getFilePointer() < input.length()) {
                // Java evaluates arguments left to right, so the first readInt gives the position
                // and the second gives the count.
                punctuationNumbers.add(new Pair<>(input.readInt(), input.readInt()));
            }
        }
        return punctuationNumbers;
    }

    /**
     * Only works while the punctuation numbers file is open (see {@link #IndexDetails(File, boolean)}).
     * @param tokenNumber The number of the token in the file, or -1 for the punctuation before the first token.
     * @return The number of punctuation marks following the token.
     */
    public int getPunctuationCountForPosition(int fileId, int tokenNumber) {
        // This is the position over the whole corpus, e.g. file offset 1200 plus token 5 gives
        // 1205. Token number -1 gives 1199, just before the file's first token.
        int position = this.indexMetadata.getTokenOffsetForFile(fileId) + tokenNumber;
        try {
            long low = 0;
            // The file holds length / 8 pairs. An empty file gives high = -1, so the search is
            // skipped and the method returns 0.
            long high = this.punctuationNumbers.length() / 8 - 1;
            while (low <= high) {
                // low and high are longs, so their sum cannot overflow for any int-sized count of
                // pairs.
                long middle = (low + high) / 2;
                int middlePosition = this.punctuationNumbers.readInt(middle * 8);
                if (middlePosition < position) {
                    low = middle + 1;
                } else if (middlePosition > position) {
                    high = middle - 1;
                } else {
                    return this.punctuationNumbers.readInt(middle * 8 + 4);
                }
            }
            // A position that is not listed has no punctuation after it.
            return 0;
        } catch (IOException e) {
            // The IOException is wrapped so that normalize and other callers need not declare it.
            throw new UncheckedIOException(e);
        }
    }

    public void closePunctuationNumbersFile() throws IOException {
        this.punctuationNumbersFile.close();
    }

    /**
     * A position just after the last punctuation mark following a token is the start of the next token.
     * @return The position with any such punctuation position replaced by the start of the next token.
     */
    public CorpusPosition normalize(CorpusPosition position) {
        // A punctuation number greater than the count lies past the last mark. For example, with 2
        // marks after token 7, punctuation number 3 becomes token 8. This needs the punctuation
        // numbers file to be open.
        if (position.getPunctuationNumber() > getPunctuationCountForPosition(position.getItemId(), position.getTokenNumber())) {
            return new CorpusPosition(position.getItemId(), position.getTokenNumber() + 1);
        }
        return position;
    }

    /**
     * @return The extent with its start and end positions normalized (see {@link #normalize(CorpusPosition)}).
     */
    public CorpusExtent normalize(CorpusExtent extent) {
        // An extent already marked as normalized is returned as is, which skips the two searches
        // of the punctuation file.
        if (extent.isNormalized()) {
            return extent;
        }
        CorpusExtent normalizedExtent = CorpusExtent.create(normalize(extent.getStartPosition()), normalize(extent.getEndPosition()),
                extent.isConsecutiveBefore(), extent.isConsecutiveAfter());
        // The consecutive-before and consecutive-after flags are carried over unchanged, and the
        // result is marked so it is not normalized again.
        normalizedExtent.markAsNormalized();
        return normalizedExtent;
    }
}
