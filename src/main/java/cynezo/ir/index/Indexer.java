package cynezo.ir.index;

import indexmetadata.IndexMetadata;
import indexmetadata.IndexUserInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.util.Pair;

import cynezo.corpus.AttributeValueGraph;
import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.IndexDetails;
import cynezo.ir.AugmentedChaChaCipher;
import cynezo.ir.Compressor;
import cynezo.ir.index.dataextraction.InvalidStringContentException;
import cynezo.ir.index.dataextraction.TokenExtractor;
import cynezo.ir.index.dataextraction.UnrecognizedEncodingException;
import cynezo.ir.index.lucene.AnalyzerChooser;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.ClosedException;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Sort;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.ThreadInterruptedException;
import org.apache.tika.exception.TikaException;
import org.xml.sax.SAXException;

/**
 * Handles writing to the backend Lucene Index for a single Corpus.
 * This class should only be used by a single thread.
 *
 */
public class Indexer implements Closeable {
  
  public static final String LUCENE_DIR_NAME = "lucene";
  public static final String TOKENS_FIELD_NAME = "tokens";
  public static final String PUNCTUATION_FIELD_NAME = "punctuation";
  public static final String ELEMENT_FIELD_NAME = "elements";
  public static final String WORD_TAG = "word";
  public static final String TOKEN_TAG_FIELD_PREFIX = "tag:";
  public static final String PUNCTUATION_TAG = "punc";
  public static final String PUNCTUATION_TAG_FIELD_PREFIX = "puncTag:";
  public static final String ELEMENT_ATTRIBUTE_FIELD_PREFIX = "attr:";
  
  // If a key or value is more common than this threshold, it will not be put in the attribute value graph.
  private static final int ATTRIBUTE_GRAPH_EXCLUSION_THRESHOLD = 1500;
  
  private final Optional<ProgressDialogTask<?>> progressDialogTask;
  private final File indexDir;
  private final IndexUserInfo indexUserInfo;
  private final Optional<SpacyManager.TaggingProcess> taggingProcess;
  private final Directory luceneIndexDir;
  private final IndexWriter indexWriter;
  private final FieldType fileNameFieldType;
  private boolean open = true;
  private boolean isPlainTextOnly; // true if all indexed files were plain text and false otherwise
  private int tokenLimit = 50000000; // default maximum number of tokens per file.
  
  private final List<Integer> fileTokenCounts; // list of the number of tokens in each file, indexed by fileId
  private int filesIndexed; // number of files indexed
  private int tokensIndexed; // number of tokens indexed
  private int wordsIndexed; // number of words indexed
  
  private final List<Pair<Integer, Integer>> punctuationNumbers;
  private final AttributeValueTree attributeValues;
  private final Map<String, Set<String>> attributeValueGraphEdges; // key: "element\tattribute\tvalue", value(s): "element\tattribute\tvalue" for each connected vertex
  private final Set<String> attributeValueGraphExcludedAttributes; // key: "element\tattribute"
  private final Set<String> cliticWords;
  
  
  /**
   * Constructor to create an Indexer for the given indexDir, treating its data as belonging to the given indexUserInfo.
   * @param indexDir where the index is stored.
   * @param indexUserInfo the user that the index is for.
   * @throws IOException if the indexDir exists but the Metadata file or one of the lucene files cannot be read without an {@code IOException}.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   */
  public Indexer(File indexDir, IndexUserInfo indexUserInfo) throws IOException, InterruptedException {
    this(Optional.empty(), indexDir, indexUserInfo, Optional.empty(), Optional.empty());
  }
  
  /**
   * Constructor to create an Indexer for the given indexDir, treating its data as belonging to the given indexUserInfo,
   * and updating the given ProgressDialogTask with information about the indexing's status.
   * @param progressDialogTask the task to display progress in.
   * @param indexDir where the index is stored.
   * @param indexUserInfo the user that the index is for.
   * @param spacyModel the model used by Spacy to tokenize and tag any new files to index, or {@code null} to use the whitespace tokenizer.
   * @param pymusasModel the model used by PyMUSAS to tag any new files to index, or {@code null} to not add PyMUSAS semantic tags.
   * @throws IOException if the indexDir exists but the Metadata file or one of the lucene files cannot be read without an {@code IOException}.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   */
  public Indexer(final ProgressDialogTask<?> progressDialogTask, File indexDir, IndexUserInfo indexUserInfo, SpacyModel spacyModel, SpacyModel pymusasModel) throws IOException, InterruptedException {
    this(Optional.ofNullable(progressDialogTask), indexDir, indexUserInfo, Optional.ofNullable(spacyModel), Optional.ofNullable(pymusasModel));
  }
  
  /**
   * Constructor to create an Indexer for the given indexDir, treating its data as belonging to the given indexUserInfo,
   * and updating the given ProgressDialogTask with information about the indexing's status.
   * @param progressDialogTask the task to display progress in.
   * @param indexDir where the index is stored.
   * @param indexUserInfo the user that the index is for.
   * @param spacyModel the model used by Spacy to tokenize and tag any new files to index, or empty to use the whitespace tokenizer.
   * @param pymusasModel the model used by PyMUSAS to tag any new files to index, or empty to not add PyMUSAS semantic tags.
   * @throws IOException if the indexDir exists but the Metadata file or one of the lucene files cannot be read without an {@code IOException}.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   */
  public Indexer(Optional<ProgressDialogTask<?>> progressDialogTask, File indexDir, IndexUserInfo indexUserInfo, Optional<SpacyModel> spacyModel, Optional<SpacyModel> pymusasModel) throws IOException, InterruptedException {
    try {
      this.progressDialogTask = progressDialogTask;
      
      this.indexDir = indexDir;
      this.indexUserInfo = indexUserInfo;
      
      // Create the TaggingProcess to tokenize and tag files if applicable.
      if (spacyModel.isPresent()) {
        updateStatus(I18n.getMessage("indexer.startingTagger"));
        taggingProcess = Optional.of(new SpacyManager.TaggingProcess(spacyModel.get(), pymusasModel));
      } else {
        taggingProcess = Optional.empty();
      }
      
      // Read in each part of the index metadata, handling the case where any of the files are created for the first time.
      IndexMetadata indexMetadata = null;
      IndexDetails indexDetails = null;
      try {
        indexMetadata = new IndexMetadata(indexDir);
        indexDetails = new IndexDetails(indexDir);
      } catch (IOException e) {
        if (new File(indexDir, LUCENE_DIR_NAME).exists()) {
          throw e;
        }
      }
      
      isPlainTextOnly = indexMetadata == null || indexMetadata.isSpaceTokenized();
      fileTokenCounts = (indexMetadata == null) ? new ArrayList<>() : indexMetadata.getFileTokenCounts();
      filesIndexed = (indexMetadata == null) ? 0 : indexMetadata.getNumberOfFiles();
      tokensIndexed = (indexMetadata == null) ? 0 : indexMetadata.getNumberOfTokens();
      wordsIndexed = (indexMetadata == null) ? 0 : indexMetadata.getNumberOfWords();
      cliticWords = (indexMetadata == null) ? new HashSet<>() : indexMetadata.getCliticWords();
      
      updateStatus(I18n.getMessage("indexer.loadingPunctuationNumbers"));
      punctuationNumbers = (indexDetails == null) ? new ArrayList<>() : indexDetails.getPunctuationNumbers();
      
      updateStatus(I18n.getMessage("indexer.loadingAttributeValues"));
      attributeValues = (indexDetails == null) ? new AttributeValueTree() : indexDetails.getAttributeValues();
      
      updateStatus(I18n.getMessage("indexer.loadingAttributeValueGraph"));
      AttributeValueGraph attributeValueGraph = (indexDetails == null) ? new AttributeValueGraph(new HashMap<>(), new HashSet<>()) : indexDetails.getAttributeValueGraph();
      attributeValueGraphEdges = attributeValueGraph.getEdges();
      attributeValueGraphExcludedAttributes = attributeValueGraph.getExcludedAttributes();
      
      // Open the index for writing.
      updateStatus(I18n.getMessage("indexer.initializingIndex"));
      luceneIndexDir = FSDirectory.open(new File(indexDir, LUCENE_DIR_NAME).toPath());
      Sort indexSort = new Sort(new IntSortField("fileId"), new IntSortField("numberInSeries", Comparator.comparingInt(i -> (i < 0) ? Integer.MAX_VALUE : i)));
      IndexWriterConfig indexWriterConfig = new IndexWriterConfig(new AnalyzerChooser()).setCommitOnClose(false).setIndexSort(indexSort);
      indexWriter = new IndexWriter(luceneIndexDir, indexWriterConfig);
      
      // Keep track of the FieldType to use for file name fields.
      fileNameFieldType = new FieldType();
      fileNameFieldType.setStored(true);
      fileNameFieldType.setTokenized(false);
      fileNameFieldType.setStoreTermVectors(false);
      fileNameFieldType.setStoreTermVectorOffsets(false);
      fileNameFieldType.setStoreTermVectorPositions(false);
      fileNameFieldType.setStoreTermVectorPayloads(false);
      fileNameFieldType.setIndexOptions(IndexOptions.NONE);
    } catch (ClosedByInterruptException e) {
      throw new InterruptedException(ExceptionUtils.getStackTrace(e));
    }
  }
  
  /**
   * Indexes the given file.
   * @param fileToIndex the file to index.
   * @param uniqueFileName the file's name that is unique for the language corpus (and may also include parent path names).
   *                       This can be a superset of the file's getName().
   *                       This is the name used for regex matching.
   * @throws ClosedChannelException could be the result of cancelling a progress dialog for this Indexer.
   * @throws CannotIndexFileException if {@code fileToIndex} cannot be read, has invalid XML, or has no tokens.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   * @throws IndexWritingException if there was an {@code IOException} from writing to one of the lucene files.
   */
  public void index(File fileToIndex, String uniqueFileName) throws ClosedChannelException, CannotIndexFileException, InterruptedException, IndexWritingException {
	index(fileToIndex, null, null, uniqueFileName);
  }
  
  /**
   * Indexes the given file.
   * The mimetype is used to determine how to interpret the input,
   * as either a delimited file, XML file, encoded text file, or UTF-8 text file.
   * @param mimetype the MIME type of the file.
   * @param fileContents the contents of the file as a UTF-8 encoded string.
   * @param uniqueFileName the file's name that is unique for the language corpus (and may also include parent path names).
   *                       This can be a superset of the file's getName().
   *                       This is the name used for regex matching.
   * @throws ClosedChannelException could be the result of cancelling a progress dialog for this Indexer.
   * @throws CannotIndexFileException if {@code fileToIndex} cannot be read, has invalid XML, or has no tokens.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   * @throws IndexWritingException if there was an {@code IOException} from writing to one of the lucene files.
   */
  public void index(String mimetype, String fileContents, String uniqueFileName) throws ClosedChannelException, CannotIndexFileException, InterruptedException, IndexWritingException {
	index(null, mimetype, fileContents, uniqueFileName);
  }
  
  /**
   * @return the number of files indexed.
   */
  public int getFilesIndexed() {
    return filesIndexed;
  }
  
  /**
   * @return the number of tokens indexed.
   */
  public int getTokensIndexed() {
    return tokensIndexed;
  }
  
  /**
   * Sets the given newTokenLimit to be the maximum number of tokens to index per file.
   * @param newTokenLimit value to set the limit to.
   */
  public void setTokenLimit(int newTokenLimit) {
    throwExceptionIfClosed();
    tokenLimit = newTokenLimit;
  }
  
  /**
   * Saves any changes to the index recently written to by this Indexer.
   * @param urisSkipped
   *        the URIs of all files which were skipped during indexing,
   *        or {@code null} to add no files to the list of skipped files.
   * @param errorLog
   *        an error log for why the files were skipped during indexing,
   *        or {@code null} to add nothing to the error log.
   * @param remainingUrisToProcess
   *        the URIs of all files which have not yet been indexed,
   *        or {@code null} to add no files to remaining to index.
   * @throws IOException if the indexDir exists but the Metadata file or one of the lucene files cannot be read without an {@code IOException}.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   */
  public void commit(List<URI> urisSkipped, String errorLog, List<URI> remainingUrisToProcess) throws IOException, InterruptedException {
    throwExceptionIfClosed();
    updateStatus(I18n.getMessage("indexer.savingProgress"));
    try {
      indexWriter.commit();
    } catch (ClosedByInterruptException | ThreadInterruptedException e) {
      throw new InterruptedException(ExceptionUtils.getStackTrace(e));
    }
    
    // Write the metadata for the newly indexed files.
    excludeAttributesFromGraph();
    writeIndexDetails(urisSkipped, errorLog, remainingUrisToProcess);
  }
  
  /**
   * Finalizes any changes to the index recently written to by this Indexer and closes it for future changes.
   * @param urisSkipped
   *        the URIs of all files which were skipped during indexing,
   *        or {@code null} to add no files to the list of skipped files.
   * @param errorLog
   *        an error log for why the files were skipped during indexing,
   *        or {@code null} to add nothing to the error log.
   * @throws IOException if the indexDir exists but the Metadata file or one of the lucene files cannot be read without an {@code IOException}.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   */
  public void commitAndClose(List<URI> urisSkipped, String errorLog) throws IOException, InterruptedException {
    throwExceptionIfClosed();
    
    // Stop processing with Spacy.
    if (taggingProcess.isPresent()) {
      updateStatus(I18n.getMessage("indexer.stoppingTagger"));
      taggingProcess.get().end();
    }
    
    // Finish writing to the index and close it.
    updateStatus(I18n.getMessage("indexer.mergingSegments"));
    indexWriter.forceMerge(1);
    updateStatus(I18n.getMessage("indexer.committingChanges"));
    indexWriter.commit();
    close(); // forget about any new additions since this class cannot write to it anymore
    
    // Write all details about the index to the index metadata file.
    excludeAttributesFromGraph();
    writeIndexDetails(urisSkipped, errorLog, CollectionUtil.listOf());
    
    // Do a sanity check of whether the index is sorted properly.
    assert IndexUtil.isSorted(indexDir, this.filesIndexed);
  }
  
  @Override
  public void close() throws IOException {
    if (open) {
      // Stop processing with Spacy (nothing is left to stop once commitAndClose has ended it).
      if (taggingProcess.isPresent()) {
        taggingProcess.get().stop();
      }
      updateStatus(I18n.getMessage("indexer.closingIndex"));
      indexWriter.close();
      luceneIndexDir.close();
      open = false;
    }
  }
  
  /**
   * Returns the name that will be used for the field which stores POS tags to be indexed.
   * @param tagName the name of the POS tag, for example: word, punc, uPOS, etc.
   * @return the name that will be used for the field which stores POS tags to be indexed.
   */
  public static String getFieldNameForTokenTag(String tagName) {
    return tagName.equals(WORD_TAG) ? TOKENS_FIELD_NAME : (TOKEN_TAG_FIELD_PREFIX + tagName);
  }
  
  /**
   * Returns the name that will be used for the field which stores POS tags to be indexed for punctuation.
   * @param tagName the name of the POS tag, for example: punc, uPOS, etc.
   * @return the name that will be used for the field which stores POS tags to be indexed for punctuation.
   */
  public static String getFieldNameForPunctuationTag(String tagName) {
    return tagName.equals(PUNCTUATION_TAG) ? PUNCTUATION_FIELD_NAME : PUNCTUATION_TAG_FIELD_PREFIX + tagName;
  }
  
  /**
   * Returns the name that will be used for the field which stores the values of the given element attribute.
   * @param attributeName the name of the element attribute.
   * @return the name that will be used for the field which stores the values of the given element attribute.
   */
  public static String getFieldNameForElementAttribute(String attributeName) {
    return ELEMENT_ATTRIBUTE_FIELD_PREFIX + attributeName;
  }
  
  
  /**
   * Indexes the given file.
   * @param fileToIndex the file to index.
   * @param uniqueFileName the file's name that is unique for the language corpus (and may also include parent path names).
   *                       This can be a superset of the file's getName().
   *                       This is the name used for regex matching.
   * @throws ClosedChannelException could be the result of cancelling a progress dialog for this Indexer.
   * @throws CannotIndexFileException if {@code fileToIndex} cannot be read, has invalid XML, or has no tokens.
   * @throws InterruptedException if the thread executing this method is interrupted while the method is in the process of returning something.
   * @throws IndexWritingException if there was an {@code IOException} from writing to one of the lucene files.
   */
  private void index(File fileToIndex, String mimetype, String fileContents, String uniqueFileName) throws ClosedChannelException, CannotIndexFileException, InterruptedException, IndexWritingException {
	TokenExtractor tokenExtractor = null;
    try {
    	if (fileToIndex == null) {
	        tokenExtractor = new TokenExtractor(progressDialogTask, mimetype, fileContents, uniqueFileName, filesIndexed, tokenLimit, taggingProcess);
	        index(tokenExtractor, uniqueFileName);
    	} else {
	        tokenExtractor = new TokenExtractor(progressDialogTask, fileToIndex, filesIndexed, tokenLimit, taggingProcess);
	        index(tokenExtractor, uniqueFileName);
    	}
    } catch (ClosedChannelException | InterruptedException | IndexWritingException | CannotIndexFileException e) {
      throw e;
    } catch (IOException e) {
      throw new CannotIndexFileException("File could not be read: " + e.getMessage(), e);
    } catch (TikaException e) {
      if (e.getCause() instanceof ClosedByInterruptException) {
        throw (ClosedByInterruptException) e.getCause();
      } else {
        throw new CannotIndexFileException("File content could not be parsed: " + e.getMessage(), e);
      }
    } catch (InvalidStringContentException | SAXException e) {
      throw new CannotIndexFileException("File has invalid XML: " + e.getMessage(), e);
    } catch (UnrecognizedEncodingException e) {
      throw new CannotIndexFileException("Could not detect correct encoding for text file: " + e.getMessage(), e);
    } catch (Throwable e) {
      throw new CannotIndexFileException("File could not be indexed: " + e.getMessage(), e);
    }
  }
  
  
  /**
   * Indexes the given tokenExtractor.
   * @param tokenExtractor contains the tokens to index for a file.
   * @param uniqueFileName the file's name that is unique for the language corpus (and may also include parent path names).
   *                       This can be a superset of the file's getName().
   *                       This is the name used for regex matching.
   * @throws ClosedChannelException could be the result of cancelling a progress dialog for this Indexer.
   * @throws NoTokensInFileException if the file tokenized to no tokens.
   * @throws IndexWritingException if there was an {@code IOException} from writing to one of the lucene files.
   */
  private void index(TokenExtractor tokenExtractor, String uniqueFileName) throws NoTokensInFileException, ClosedChannelException, IndexWritingException {
    throwExceptionIfClosed();
    updateStatus(I18n.getMessage("indexer.gettingData"));
    List<String> tokenStrings = tokenExtractor.getTokenStrings();
    if (tokenStrings.isEmpty() || tokenStrings.get(0).isEmpty()) {
      throw new NoTokensInFileException("Did not identify any tokens in file.");
    }
    if (!tokenExtractor.isPlainText()) {
      isPlainTextOnly = false;
    }
    List<Map<String, String>> tagStrings = tokenExtractor.getTagStrings();
    String punctuationString = tokenExtractor.getPunctuationString();
    Map<String, String> punctuationTagStrings = tokenExtractor.getPunctuationTagStrings();
    String elementString = tokenExtractor.getElementString();
    Map<String, String> attributeStrings = tokenExtractor.getElementAttributeStrings();
    cliticWords.addAll(tokenExtractor.getCliticWords());
    int tokenCount = tokenExtractor.getTokenCount();
    int wordCount = tokenExtractor.getWordCount();
    List<Pair<Integer, Integer>> punctuationNumbersForFile = tokenExtractor.getPunctuationNumbers();
    List<String> texts = tokenExtractor.getTexts();
    assert tokenStrings.size() == texts.size();
    
    // Record all new attribute values for the index.
    recordAttributeValues(tokenExtractor.getAttributeValues());
    recordAttributeValueGraphEdges(tokenExtractor.getAttributeValueGraphEdges());
    
    // Add a new document for every token string and compressed text string for the file.
    List<Document> docsForFile = new ArrayList<>();
    for (int i = 0; i < tokenStrings.size(); i++) {
      updateStatus(I18n.getMessage("indexer.preparingDocument", i+1, tokenStrings.size()));
      Document document = new Document();
      
      // Store the file number, the number of the document in that series, and the file name.
      document.add(new StoredField("fileId", filesIndexed));
      // add in docvalues for sorting in index
      document.add(new NumericDocValuesField("fileId", filesIndexed));
      document.add(new Field("fileName", uniqueFileName, fileNameFieldType));
      int numberInSeries = i;
      if (tokenStrings.size() == 1) {
        numberInSeries = -2;
      } else if (i == tokenStrings.size() - 1) {
        numberInSeries = -1;
      }
      document.add(new StoredField("numberInSeries", numberInSeries));
      // add in docvalues for sorting in index
      document.add(new NumericDocValuesField("numberInSeries", numberInSeries));
      
      // Store the tokenStrings for the document.
      String tokens = tokenStrings.get(i);
      document.add(new TextField(TOKENS_FIELD_NAME, tokens, Field.Store.NO));
      
      // Store any POS tag strings for the document
      Map<String, String> documentTagStrings = tagStrings.get(i);
      for (Map.Entry<String, String> tagWithString : documentTagStrings.entrySet()) {
        String tagName = tagWithString.getKey();
        String tagString = tagWithString.getValue();
        document.add(new TextField(getFieldNameForTokenTag(tagName), tagString, Field.Store.NO));
      }
      
      // For the first document, store the punctuation data and element data.
      if (i == 0) {
        // Store the punctuation data for the file.
        document.add(new TextField(PUNCTUATION_FIELD_NAME, punctuationString, Field.Store.NO));
        
        // Store any POS tag strings for the punctuation.
        for (Map.Entry<String, String> tagWithString : punctuationTagStrings.entrySet()) {
          String tagName = tagWithString.getKey();
          String tagString = tagWithString.getValue();
          document.add(new TextField(getFieldNameForPunctuationTag(tagName), tagString, Field.Store.NO));
        }
        
        // Store the element data for the file.
        document.add(new TextField(ELEMENT_FIELD_NAME, elementString, Field.Store.NO));
        for (Map.Entry<String, String> entry : attributeStrings.entrySet()) {
          String attributeName = entry.getKey();
          String attributeString = entry.getValue();
          document.add(new TextField(getFieldNameForElementAttribute(attributeName), attributeString, Field.Store.NO));
        }
      }
      
      // Store the texts for every document in an encoded format.
      byte[] text = texts.get(i).getBytes(StandardCharsets.UTF_8);
      if (indexUserInfo.useCompression) {
        text = Compressor.compress(text);
      }
      boolean useEncryption = RegexUtil.matches(uniqueFileName, indexUserInfo.encryptionRegex);
      if (useEncryption) {
        text = new AugmentedChaChaCipher().encrypt(text);
      }
      document.add(new StoredField("text", text));
      document.add(new StoredField("compressed", (indexUserInfo.useCompression) ? 1 : 0));
      document.add(new StoredField("encrypted", (useEncryption) ? 1 : 0));
      
      // Add the document to the list of new documents to add to the Lucene Index for this file.
      docsForFile.add(document);
    }
    updateStatus(I18n.getMessage("indexer.writingDocuments"));
    try {
      indexWriter.addDocuments(docsForFile);
    } catch (ClosedChannelException e) {
      throw e;
    } catch (IOException e) {
      throw new IndexWritingException(e);
    }
    
    // Keep track of the number of tokens for the file.
    fileTokenCounts.add(tokenCount);
    
    // Update the indexed information about the punctuation.
    int offsetToGetTokenOffsets = tokensIndexed + filesIndexed + 1;
    
    // Update indexed file and token counts.
    filesIndexed ++;
    tokensIndexed += tokenCount;
    wordsIndexed += wordCount;
    updateStatus(I18n.getMessage("indexer.storingPunctuationData"));
    punctuationNumbers.addAll(CollectionUtil.map(punctuationNumbersForFile, pair -> new Pair<>(offsetToGetTokenOffsets + pair.getKey(), pair.getValue())));
  }
  
  /**
   * @throws ClosedException if this Indexer has been closed.
   */
  private void throwExceptionIfClosed() {
    if (!open) {
      throw new ClosedException("This Indexer cannot be used after it has been closed.");
    }
  }
  
  /**
   * Adds the given attribute values of a file to this index's attribute values.
   * @param attributeValuesForFile stores all attribute values for the file.
   */
  private void recordAttributeValues(AttributeValueTree attributeValuesForFile) {
    updateStatus(I18n.getMessage("indexer.recordingAttributeValues"));
    attributeValues.add(attributeValuesForFile);
  }
  
  /**
   * Updates this object's attributeValueGraphEdges with the given edges.
   * @param edges the edges to add to this object's attributeValueGraphEdges.
   */
  private void recordAttributeValueGraphEdges(Collection<Pair<String, String>> edges) {
    updateStatus(I18n.getMessage("indexer.recordingValueRelationships"));
    for (Pair<String, String> edge : edges) {
      String sourceVertex = edge.getKey();
      String destinationVertex = edge.getValue();
      String[] sourceVertexParts = sourceVertex.split("\t", -1);
      String[] destinationVertexParts = destinationVertex.split("\t", -1);
      if (attributeValues.getValues(sourceVertexParts[0], sourceVertexParts[1]).size() < ATTRIBUTE_GRAPH_EXCLUSION_THRESHOLD && attributeValues.getValues(destinationVertexParts[0], destinationVertexParts[1]).size() < ATTRIBUTE_GRAPH_EXCLUSION_THRESHOLD) {
        if (sourceVertex.compareTo(destinationVertex) < 0) {
          addToGraph(sourceVertex, destinationVertex);
        } else {
          addToGraph(destinationVertex, sourceVertex);
        }
      }
    }
  }
  
  private void addToGraph(String key, String value) {
    Set<String> adjacentVertices = attributeValueGraphEdges.computeIfAbsent(key, k -> new HashSet<>());
    adjacentVertices.add(value);
  }
  
  /**
   * Finds all attributes for which the number of different values for that attribute exceeds ATTRIBUTE_GRAPH_EXCLUSION_THRESHOLD.
   * Adds those attributes to this object's attributeValueGraphExcludedAttributes.
   * Removes all excluded attributes from attributeValueGraphEdges.
   */
  private void excludeAttributesFromGraph() {
    updateStatus(I18n.getMessage("indexer.pruningRelationshipData"));
    for (Map.Entry<String, Map<String, List<String>>> elementEntry : attributeValues.getElementEntries()) {
      String elementName = elementEntry.getKey();
      for (Map.Entry<String, List<String>> attributeEntry : elementEntry.getValue().entrySet()) {
        String attributeName = attributeEntry.getKey();
        if (attributeEntry.getValue().size() > ATTRIBUTE_GRAPH_EXCLUSION_THRESHOLD) {
          attributeValueGraphExcludedAttributes.add(elementName + "\t" + attributeName);
        }
      }
    }
    removeExcludedAttributesFromGraph();
  }
  
  /**
   * Removes all excluded attributes from attributeValueGraphEdges.
   */
  private void removeExcludedAttributesFromGraph() {
    for (Iterator<Map.Entry<String, Set<String>>> iterator = attributeValueGraphEdges.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, Set<String>> entry = iterator.next();
      String keyAttribute = entry.getKey().substring(0, entry.getKey().lastIndexOf('\t'));
      if (attributeValueGraphExcludedAttributes.contains(keyAttribute)) {
        iterator.remove();
      } else {
        Set<String> newEntryValue = new HashSet<>();
        for (String vertex : entry.getValue()) {
          String vertexAttribute = vertex.substring(0, vertex.lastIndexOf('\t'));
          if (!attributeValueGraphExcludedAttributes.contains(vertexAttribute)) {
            newEntryValue.add(vertex);
          }
        }
        if (newEntryValue.size() != entry.getValue().size()) {
          if (newEntryValue.isEmpty()) {
            iterator.remove();
          } else {
            entry.setValue(newEntryValue);
          }
        }
      }
    }
  }
  
  /**
   * Writes the details of this index to the index directory.
   * @param urisSkipped
   *        the URIs of all files which were skipped during indexing,
   *        or {@code null} to add no files to the list of skipped files.
   * @param errorLog
   *        an error log for why the files were skipped during indexing,
   *        or {@code null} to add nothing to the error log.
   * @param remainingUrisToProcess
   *        the URIs of all files to index which have not yet been indexed, or {@code null} if no included files were given.
   * @throws IOException if the lucene index cannot be read or the index details cannot be written.
   * @throws InterruptedException if the current thread is interrupted while the index details are being written.
   */
  private void writeIndexDetails(List<URI> urisSkipped, String errorLog, List<URI> remainingUrisToProcess) throws IOException, InterruptedException {
    updateStatus(I18n.getMessage("indexer.writingMetadata"));
    List<List<Integer>> docIdsPerFile = IndexUtil.findDocIdsPerFile(indexDir, filesIndexed);
    new IndexDetails(indexDir, indexUserInfo, filesIndexed, tokensIndexed, this.wordsIndexed, tokenLimit, isPlainTextOnly, fileTokenCounts, docIdsPerFile, cliticWords, urisSkipped, errorLog, remainingUrisToProcess, punctuationNumbers, attributeValues, new AttributeValueGraph(attributeValueGraphEdges, attributeValueGraphExcludedAttributes));
  }
  
  /**
   * If there is a progressDialogTask, updates the status label with the given newStatus.
   * @param newStatus the text to display explaining what the current task is.
   */
  private void updateStatus(String newStatus) {
    progressDialogTask.ifPresent(task -> task.updateStatusLabel(newStatus));
  }
  
  public static class CannotIndexFileException extends Exception {
    public CannotIndexFileException(String message) {
      super(message);
    }
    public CannotIndexFileException(String message, Throwable cause) {
      super(message, cause);
    }
  }
  
  public static class NoTokensInFileException extends CannotIndexFileException {
    public NoTokensInFileException(String message) {
      super(message);
    }
  }
  
}
