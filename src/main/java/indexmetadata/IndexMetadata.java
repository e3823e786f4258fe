/*
 * Loads, holds and saves the descriptive and statistical metadata of an index as a tab-separated
 * file with one key and value per line. One constructor reads the file from an index directory,
 * one parses file contents by looking up each key and converting its text, and one gathers values
 * from an IndexUserInfo plus counts and lists produced in memory. Both parsing and in-memory
 * construction derive two lookup lists, per-file token offsets and the file of each document, from
 * the token counts and document ids, so those inputs must be assigned first. writeToIndex writes
 * the stored values back in a fixed key order with null turned into an empty value, which parsing
 * reads back as null; setSource and setColor rewrite the file at once when a directory is known.
 */
package indexmetadata;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Immutable except for source, color and indexDir; the derived lists fileTokenOffsets and
 * fileIdPerDoc are never written to the file and are rebuilt on every construction.
 */
public class IndexMetadata {
    /**
     * Fixed file name inside the index directory, used both by the directory constructor and by
     * writeToIndex, so the two always agree on where the metadata lives.
     */
    public static final String METADATA_FILENAME = "metadata.tsv";

    /**
     * Each key constant is the exact first column of one line in the file; getValue compares with
     * equals, so renaming a constant makes earlier files read that value as missing.
     */
    public static final String CYNEZO_VERSION_KEY = "cynezoVersion";

    public static final String NAME_KEY = "name";
    public static final String SHORT_NAME_KEY = "shortName";
    public static final String SOURCE_KEY = "source";
    public static final String DESCRIPTION_KEY = "description";
    public static final String LANGUAGE_KEY = "language";
    public static final String GRAMMATICAL_TAGGER_NAME = "grammaticalTaggerName";
    public static final String GRAMMATICAL_TAGGER_VERSION = "grammaticalTaggerVersion";
    public static final String SEMANTIC_TAGGER_NAME = "semanticTaggerName";
    public static final String SEMANTIC_TAGGER_VERSION = "semanticTaggerVersion";
    public static final String VERSION_KEY = "version";

    public static final String ANNOTATION_DESCRIPTION_KEY = "annotationDescription";
    public static final String HEADWORD_TAG_KEY = "headwordTag";
    public static final String POS_TAG_KEY = "posTag";
    public static final String POS_TAGSET_KEY = "posTagset";
    public static final String SEMANTIC_TAG_KEY = "semanticTag";
    public static final String SEMANTIC_TAGSET_KEY = "semanticTagset";
    public static final String WORD_CLASS_TAG_KEY = "wordClassTag";
    public static final String WORD_CLASS_TAGSET_KEY = "wordClassTagset";
    public static final String DEPENDENCY_TAG_KEY = "dependencyTag";
    public static final String DEPENDENCY_TAGSET_KEY = "dependencyTagset";
    public static final String TEXT_DATES_KEY = "textDates";
    public static final String TEXT_TYPES_KEY = "textTypes";
    public static final String MODE_KEY = "modeOfCommunication";
    public static final String COMPILERS_KEY = "compilers";
    public static final String CONTACT_KEY = "contact";
    public static final String CITATION_KEY = "citation";
    public static final String INFO_URL_KEY = "infoUrl";
    public static final String LICENSE_NAME_KEY = "licenseName";
    public static final String LICENSE_URL_KEY = "licenseUrl";

    public static final String COMPRESSION_KEY = "compression";
    public static final String ENCRYPTION_REGEX_KEY = "encryptionRegex";
    public static final String CHECKPOINT_FREQUENCY_KEY = "checkpointFrequency";

    public static final String COLOR_KEY = "color";
    public static final String NUMBER_OF_FILES_KEY = "numberOfFiles";
    public static final String NUMBER_OF_TOKENS_KEY = "numberOfTokens";
    public static final String NUMBER_OF_WORDS_KEY = "numberOfWords";
    public static final String DOC_TOKEN_LIMIT_KEY = "docTokenLimit";
    public static final String SPACE_TOKENIZED_KEY = "spaceTokenized";
    public static final String FILE_TOKEN_COUNTS_KEY = "fileTokenCounts";
    public static final String DOC_IDS_KEY = "docIds";
    public static final String CLITIC_WORDS_KEY = "cliticWords";
    public static final String URIS_SKIPPED_KEY = "urisSkipped";
    public static final String ERROR_LOG_KEY = "errorLog";
    public static final String REMAINING_URIS_TO_PROCESS_KEY = "remainingUrisToProcess";

    private final String cynezoVersion;

    private final String name;
    private final String shortName;
    /**
     * Not final because setSource replaces it after construction.
     */
    private String source;
    private final String description;
    private final String language;
    private final String grammaticalTaggerName;
    private final String grammaticalTaggerVersion;
    private final String semanticTaggerName;
    private final String semanticTaggerVersion;
    private final String version;

    private final String annotationDescription;
    private final String headwordTag;
    private final String posTag;
    private final String posTagset;
    private final String semanticTag;
    private final String semanticTagset;
    private final String wordClassTag;
    private final String wordClassTagset;
    private final String dependencyTag;
    private final String dependencyTagset;
    private final String textDates;
    private final String textTypes;
    private final String modeOfCommunication;
    private final String compilers;
    private final String contact;
    private final String citation;
    private final String infoUrl;
    private final String licenseName;
    private final String licenseUrl;

    /**
     * Boxed so it can be null when the stored value is missing or is neither true nor false.
     */
    private final Boolean compression;
    private final Pattern encryptionRegex;
    private final CheckpointFrequency checkpointFrequency;

    /**
     * Not final because setColor replaces it; the in-memory constructor never assigns it, so it
     * starts null there.
     */
    private String color;

    private final int numberOfFiles;
    private final int numberOfTokens;
    private final int numberOfWords;
    private final int docTokenLimit;
    private final boolean isSpaceTokenized;

    /**
     * Index is the zero-based file id; also the input from which fileTokenOffsets is computed.
     */
    private final List<Integer> fileTokenCounts;
    /**
     * Derived start position of each file's tokens, same indexing as fileTokenCounts.
     */
    private final List<Integer> fileTokenOffsets;
    /**
     * Outer index is the file id, inner list holds the document ids of that file.
     */
    private final List<List<Integer>> docIdsPerFile;
    /**
     * Inverse of docIdsPerFile: position is the document id, value is the file id.
     */
    private final List<Integer> fileIdPerDoc;
    /**
     * Each entry keeps its parts separated by a tab in memory; on disk the tab becomes an
     * underscore.
     */
    private final Set<String> cliticWords;
    private final List<URI> urisSkipped;
    private final String errorLog;
    private final List<URI> remainingUrisToProcess;

    /**
     * Null until the object is built from a directory or written with writeToIndex; while null,
     * the setters change only memory.
     */
    private File indexDir;

    public IndexMetadata(File indexDir) throws IOException {
        // Reads the whole file as UTF-8 and throws IOException if it is absent; the directory is
        // stored only after delegation because the this(...) call must come first.
        this(Files.readString(new File(indexDir, METADATA_FILENAME).toPath(), StandardCharsets.UTF_8));
        this.indexDir = indexDir;
    }

    public IndexMetadata(String metadataFileContents) {
        // Splitting on an optional carriage return lets files with either LF or CRLF line endings
        // parse the same way.
        final String[] metadataLines = metadataFileContents.split("\r?\n");

        this.cynezoVersion = getValue(metadataLines, CYNEZO_VERSION_KEY);

        this.name = getValue(metadataLines, NAME_KEY);
        this.shortName = getValue(metadataLines, SHORT_NAME_KEY);
        this.source = getValue(metadataLines, SOURCE_KEY);
        // Only description and errorLog are unescaped, matching writeToIndex, which escapes only
        // these two values.
        this.description = unescapeTsvValue(getValue(metadataLines, DESCRIPTION_KEY));
        this.language = getValue(metadataLines, LANGUAGE_KEY);
        this.grammaticalTaggerName = getValue(metadataLines, GRAMMATICAL_TAGGER_NAME);
        this.grammaticalTaggerVersion = getValue(metadataLines, GRAMMATICAL_TAGGER_VERSION);
        this.semanticTaggerName = getValue(metadataLines, SEMANTIC_TAGGER_NAME);
        this.semanticTaggerVersion = getValue(metadataLines, SEMANTIC_TAGGER_VERSION);
        this.version = getValue(metadataLines, VERSION_KEY);

        this.annotationDescription = getValue(metadataLines, ANNOTATION_DESCRIPTION_KEY);
        this.headwordTag = getValue(metadataLines, HEADWORD_TAG_KEY);
        this.posTag = getValue(metadataLines, POS_TAG_KEY);
        this.posTagset = getValue(metadataLines, POS_TAGSET_KEY);
        this.semanticTag = getValue(metadataLines, SEMANTIC_TAG_KEY);
        this.semanticTagset = getValue(metadataLines, SEMANTIC_TAGSET_KEY);
        this.wordClassTag = getValue(metadataLines, WORD_CLASS_TAG_KEY);
        this.wordClassTagset = getValue(metadataLines, WORD_CLASS_TAGSET_KEY);
        this.dependencyTag = getValue(metadataLines, DEPENDENCY_TAG_KEY);
        this.dependencyTagset = getValue(metadataLines, DEPENDENCY_TAGSET_KEY);
        this.textDates = getValue(metadataLines, TEXT_DATES_KEY);
        this.textTypes = getValue(metadataLines, TEXT_TYPES_KEY);
        this.modeOfCommunication = getValue(metadataLines, MODE_KEY);
        this.compilers = getValue(metadataLines, COMPILERS_KEY);
        this.contact = getValue(metadataLines, CONTACT_KEY);
        this.citation = getValue(metadataLines, CITATION_KEY);
        this.infoUrl = getValue(metadataLines, INFO_URL_KEY);
        this.licenseName = getValue(metadataLines, LICENSE_NAME_KEY);
        this.licenseUrl = getValue(metadataLines, LICENSE_URL_KEY);

        // Missing or unrecognised text leaves compression null rather than false.
        this.compression = parseBoolean(getValue(metadataLines, COMPRESSION_KEY));
        this.encryptionRegex = parseRegex(getValue(metadataLines, ENCRYPTION_REGEX_KEY));
        this.checkpointFrequency = parseCheckpointFrequency(getValue(metadataLines, CHECKPOINT_FREQUENCY_KEY));

        this.color = getValue(metadataLines, COLOR_KEY);
        // These four counts are required: a missing or empty value comes back as null and
        // Integer.parseInt rejects it with NumberFormatException, aborting construction.
        this.numberOfFiles = Integer.parseInt(getValue(metadataLines, NUMBER_OF_FILES_KEY));
        this.numberOfTokens = Integer.parseInt(getValue(metadataLines, NUMBER_OF_TOKENS_KEY));
        this.numberOfWords = Integer.parseInt(getValue(metadataLines, NUMBER_OF_WORDS_KEY));
        this.docTokenLimit = Integer.parseInt(getValue(metadataLines, DOC_TOKEN_LIMIT_KEY));
        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // a missing value means not space-tokenized.
        this.isSpaceTokenized = Boolean.parseBoolean(getValue(metadataLines, SPACE_TOKENIZED_KEY));
        this.fileTokenCounts = parseFileTokenCounts(getValue(metadataLines, FILE_TOKEN_COUNTS_KEY));
        // Must follow the fileTokenCounts assignment, since computeFileTokenOffsets reads that
        // field.
        this.fileTokenOffsets = computeFileTokenOffsets();
        this.docIdsPerFile = parseDocIds(getValue(metadataLines, DOC_IDS_KEY));
        // Must follow the docIdsPerFile assignment, since computeFileIdPerDoc reads that field.
        this.fileIdPerDoc = computeFileIdPerDoc();
        this.cliticWords = parseCliticWords(getValue(metadataLines, CLITIC_WORDS_KEY));
        // A value that is not a valid URI throws a RuntimeException here, so one bad entry stops
        // the whole metadata from loading.
        this.urisSkipped = parseUris(getValue(metadataLines, URIS_SKIPPED_KEY));
        this.errorLog = unescapeTsvValue(getValue(metadataLines, ERROR_LOG_KEY));
        this.remainingUrisToProcess = parseUris(getValue(metadataLines, REMAINING_URIS_TO_PROCESS_KEY));
    }

    /**
     * Stores the given lists and set by reference, so later changes by the caller are visible
     * through this object; color and indexDir stay null until set or written.
     */
    public IndexMetadata(String cynezoVersion, IndexUserInfo indexUserInfo, int numberOfFiles, int numberOfTokens,
                         int numberOfWords, int docTokenLimit, boolean isSpaceTokenized, List<Integer> fileTokenCounts,
                         List<List<Integer>> docIdsPerFile, Set<String> cliticWords, List<URI> urisSkipped,
                         String errorLog, List<URI> remainingUrisToProcess) {
        this.cynezoVersion = cynezoVersion;

        this.name = indexUserInfo.name;
        this.shortName = indexUserInfo.shortName;
        this.source = indexUserInfo.source;
        this.description = indexUserInfo.description;
        this.language = indexUserInfo.language;
        this.grammaticalTaggerName = indexUserInfo.grammaticalTaggerName;
        this.grammaticalTaggerVersion = indexUserInfo.grammaticalTaggerVersion;
        this.semanticTaggerName = indexUserInfo.semanticTaggerName;
        this.semanticTaggerVersion = indexUserInfo.semanticTaggerVersion;
        this.version = indexUserInfo.version;

        this.annotationDescription = indexUserInfo.annotationDescription;
        this.headwordTag = indexUserInfo.headwordTag;
        this.posTag = indexUserInfo.posTag;
        this.posTagset = indexUserInfo.posTagset;
        this.semanticTag = indexUserInfo.semanticTag;
        this.semanticTagset = indexUserInfo.semanticTagset;
        this.wordClassTag = indexUserInfo.wordClassTag;
        this.wordClassTagset = indexUserInfo.wordClassTagset;
        this.dependencyTag = indexUserInfo.dependencyTag;
        this.dependencyTagset = indexUserInfo.dependencyTagset;
        this.textDates = indexUserInfo.textDates;
        this.textTypes = indexUserInfo.textTypes;
        this.modeOfCommunication = indexUserInfo.modeOfCommunication;
        this.compilers = indexUserInfo.compilers;
        this.contact = indexUserInfo.contact;
        this.citation = indexUserInfo.citation;
        this.infoUrl = indexUserInfo.infoUrl;
        this.licenseName = indexUserInfo.licenseName;
        this.licenseUrl = indexUserInfo.licenseUrl;

        this.compression = indexUserInfo.useCompression;
        this.encryptionRegex = indexUserInfo.encryptionRegex;
        this.checkpointFrequency = indexUserInfo.checkpointFrequency;

        this.numberOfFiles = numberOfFiles;
        this.numberOfTokens = numberOfTokens;
        this.numberOfWords = numberOfWords;
        this.docTokenLimit = docTokenLimit;
        this.isSpaceTokenized = isSpaceTokenized;
        this.fileTokenCounts = fileTokenCounts;
        // Same ordering rule as in the parsing constructor: counts before offsets, doc ids before
        // the per-doc file lookup.
        this.fileTokenOffsets = computeFileTokenOffsets();
        this.docIdsPerFile = docIdsPerFile;
        this.fileIdPerDoc = computeFileIdPerDoc();
        this.cliticWords = cliticWords;
        this.urisSkipped = urisSkipped;
        this.errorLog = errorLog;
        this.remainingUrisToProcess = remainingUrisToProcess;
    }

    public String getCynezoVersion() {
        return cynezoVersion;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSource() {
        return source;
    }

    /**
     * Saves the complete file, not just the source line, whenever a directory is known; otherwise
     * the change lasts until the next writeToIndex call.
     */
    public void setSource(String newSource) throws IOException {
        source = newSource;
        if (indexDir != null) {
            writeToIndex(indexDir);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getGrammaticalTaggerName() {
        return grammaticalTaggerName;
    }

    public String getGrammaticalTaggerVersion() {
        return grammaticalTaggerVersion;
    }

    public String getSemanticTaggerName() {
        return semanticTaggerName;
    }

    public String getSemanticTaggerVersion() {
        return semanticTaggerVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getAnnotationDescription() {
        return annotationDescription;
    }

    public String getHeadwordTag() {
        return headwordTag;
    }

    public String getPosTag() {
        return posTag;
    }

    public String getPosTagset() {
        return posTagset;
    }

    public String getSemanticTag() {
        return semanticTag;
    }

    public String getSemanticTagset() {
        return semanticTagset;
    }

    public String getWordClassTag() {return wordClassTag;}

    public String getWordClassTagset() {return wordClassTagset;}

    public String getDependencyTag() {return dependencyTag;}

    public String getDependencyTagset() {return dependencyTagset;}

    public String getTextDates() {
        return textDates;
    }

    public String getTextTypes() {
        return textTypes;
    }

    public String getModeOfCommunication() {
        return modeOfCommunication;
    }

    public String getCompilers() {
        return compilers;
    }

    public String getContact() {
        return contact;
    }

    public String getCitation() {
        return citation;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    /**
     * May return null when the stored value was missing or unreadable.
     */
    public Boolean getCompression() {
        return compression;
    }

    public Pattern getEncryptionRegex() {
        return encryptionRegex;
    }

    public CheckpointFrequency getCheckpointFrequency() {
        return checkpointFrequency;
    }

    public String getColor() {
        return color;
    }

    /**
     * Same persistence rule as setSource: the full file is rewritten when indexDir is set.
     */
    public void setColor(String newColor) throws IOException {
        this.color = newColor;
        if (indexDir != null) {
            writeToIndex(indexDir);
        }
    }

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public int getNumberOfTokens() {
        return numberOfTokens;
    }

    public int getNumberOfWords() {
        return numberOfWords;
    }

    public int getDocTokenLimit() {
        return docTokenLimit;
    }

    public boolean isSpaceTokenized() {
        return isSpaceTokenized;
    }

    /**
     * Returns a copy so callers cannot alter the counts that offsets were derived from.
     */
    public List<Integer> getFileTokenCounts() {
        return new ArrayList<>(fileTokenCounts);
    }

    /**
     * fileId is a zero-based list index; an id outside the list throws IndexOutOfBoundsException.
     */
    public int getTokenCountForFile(int fileId) {
        return fileTokenCounts.get(fileId);
    }

    /**
     * Offset of the file's first token, taken from the list built by computeFileTokenOffsets.
     */
    public int getTokenOffsetForFile(int fileId) {
        return fileTokenOffsets.get(fileId);
    }

    /**
     * Returns the stored inner list itself, not a copy.
     */
    public List<Integer> getDocIdsForFile(int fileId) {
        return docIdsPerFile.get(fileId);
    }

    /**
     * Looks up the precomputed inverse; with doc ids [[0,1],[2]] doc 2 maps to file 1.
     */
    public int getFileIdForDoc(int docId) {
        return fileIdPerDoc.get(docId);
    }

    /**
     * Returns a copy so callers cannot change the stored set.
     */
    public Set<String> getCliticWords() {
        return new HashSet<>(cliticWords);
    }

    /**
     * Returns the stored list directly; it may be unmodifiable when it came from parsing an empty
     * value.
     */
    public List<URI> getUrisSkipped() {
        return urisSkipped;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public List<URI> getRemainingUrisToProcess() {
        return remainingUrisToProcess;
    }

    public void writeToIndex(File indexDir) throws IOException {
        final File metadataFile = new File(indexDir, METADATA_FILENAME);
        // Keys appear in the same order as the constants; numbers and the space-tokenized flag are
        // written directly because they are primitives, while object values go through
        // nullToEmptyString so a missing value is an empty column that getValue reads back as
        // null.
        final String metadataFileContents = CYNEZO_VERSION_KEY + '\t' + cynezoVersion + '\n'
                + NAME_KEY + '\t' + nullToEmptyString(name) + '\n'
                + SHORT_NAME_KEY + '\t' + nullToEmptyString(shortName) + '\n'
                + SOURCE_KEY + '\t' + nullToEmptyString(source) + '\n'
                + DESCRIPTION_KEY + '\t' + escapeForTsv(nullToEmptyString(description)) + '\n'
                + LANGUAGE_KEY + '\t' + nullToEmptyString(language) + '\n'
                + GRAMMATICAL_TAGGER_NAME + '\t' + nullToEmptyString(grammaticalTaggerName) + '\n'
                + GRAMMATICAL_TAGGER_VERSION + '\t' + nullToEmptyString(grammaticalTaggerVersion) + '\n'
                + SEMANTIC_TAGGER_NAME + '\t' + nullToEmptyString(semanticTaggerName) + '\n'
                + SEMANTIC_TAGGER_VERSION + '\t' + nullToEmptyString(semanticTaggerVersion) + '\n'
                + VERSION_KEY + '\t' + nullToEmptyString(version) + '\n'
                + ANNOTATION_DESCRIPTION_KEY + '\t' + nullToEmptyString(annotationDescription) + '\n'
                + HEADWORD_TAG_KEY + '\t' + nullToEmptyString(headwordTag) + '\n'
                + POS_TAG_KEY + '\t' + nullToEmptyString(posTag) + '\n'
                + POS_TAGSET_KEY + '\t' + nullToEmptyString(posTagset) + '\n'
                + SEMANTIC_TAG_KEY + '\t' + nullToEmptyString(semanticTag) + '\n'
                + SEMANTIC_TAGSET_KEY + '\t' + nullToEmptyString(semanticTagset) + '\n'
                + WORD_CLASS_TAG_KEY + '\t' + nullToEmptyString(wordClassTag) + '\n'
                + WORD_CLASS_TAGSET_KEY + '\t' + nullToEmptyString(wordClassTagset) + '\n'
                + DEPENDENCY_TAG_KEY + '\t' + nullToEmptyString(dependencyTag) + '\n'
                + DEPENDENCY_TAGSET_KEY + '\t' + nullToEmptyString(dependencyTagset) + '\n'
                + TEXT_DATES_KEY + '\t' + nullToEmptyString(textDates) + '\n'
                + TEXT_TYPES_KEY + '\t' + nullToEmptyString(textTypes) + '\n'
                + MODE_KEY + '\t' + nullToEmptyString(modeOfCommunication) + '\n'
                + COMPILERS_KEY + '\t' + nullToEmptyString(compilers) + '\n'
                + CONTACT_KEY + '\t' + nullToEmptyString(contact) + '\n'
                + CITATION_KEY + '\t' + nullToEmptyString(citation) + '\n'
                + INFO_URL_KEY + '\t' + nullToEmptyString(infoUrl) + '\n'
                + LICENSE_NAME_KEY + '\t' + nullToEmptyString(licenseName) + '\n'
                + LICENSE_URL_KEY + '\t' + nullToEmptyString(licenseUrl) + '\n'
                + COMPRESSION_KEY + '\t' + nullToEmptyString(compression) + '\n'
                + ENCRYPTION_REGEX_KEY + '\t' + nullToEmptyString(encryptionRegex) + '\n'
                + CHECKPOINT_FREQUENCY_KEY + '\t' + nullToEmptyString(checkpointFrequency) + '\n'
                + COLOR_KEY + '\t' + nullToEmptyString(color) + '\n'
                + NUMBER_OF_FILES_KEY + '\t' + numberOfFiles + '\n'
                + NUMBER_OF_TOKENS_KEY + '\t' + numberOfTokens + '\n'
                + NUMBER_OF_WORDS_KEY + '\t' + numberOfWords + '\n'
                + DOC_TOKEN_LIMIT_KEY + '\t' + docTokenLimit + '\n'
                + SPACE_TOKENIZED_KEY + '\t' + isSpaceTokenized + '\n'
                + FILE_TOKEN_COUNTS_KEY + '\t' + nullToEmptyString(getFileTokenCountsString()) + '\n'
                + DOC_IDS_KEY + '\t' + nullToEmptyString(getDocIdsString()) + '\n'
                + CLITIC_WORDS_KEY + '\t' + getCliticWordsString() + '\n'
                + URIS_SKIPPED_KEY + '\t' + nullToEmptyString(listUris(urisSkipped)) + '\n'
                + ERROR_LOG_KEY + '\t' + escapeForTsv(nullToEmptyString(errorLog)) + '\n'
                + REMAINING_URIS_TO_PROCESS_KEY + '\t' + nullToEmptyString(listUris(remainingUrisToProcess)) + '\n'; // end metadata file with newline char
        // Files.write creates the file or truncates an existing one, so the whole metadata is
        // replaced each time.
        Files.write(metadataFile.toPath(), metadataFileContents.getBytes(StandardCharsets.UTF_8));
        // Remembering the directory here makes later setSource and setColor calls save to this
        // same place.
        this.indexDir = indexDir;
    }

    // nullToEmptyString methods keep missing values from being written as "null"
    private String nullToEmptyString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Writes the regex source text so parseRegex can compile it again on load.
     */
    private String nullToEmptyString(Pattern regex) {
        return regex == null ? "" : regex.pattern();
    }

    /**
     * Covers the Boolean compression flag and the checkpoint frequency, writing each via toString.
     */
    private String nullToEmptyString(Object object) {
        return object == null ? "" : object.toString();
    }

    /**
     * Turns a line break into backslash-n and a tab into backslash-t so the value stays in one
     * column of one line; "a\tb\r\nc" becomes "a\\tb\\nc", with CRLF collapsing to a single
     * escape.
     */
    private String escapeForTsv(String unescapedValue) {
        return unescapedValue
                .replaceAll("\r?\n", "\\\\n") // escape newlines
                .replace("\t", "\\t"); // escape tabs
    }

    // returns null if the key isn't found in the TSV or its value is empty
    private String getValue(String[] tsvLines, String desiredKey) {
        // Lines are scanned in order and the first matching key wins; split with limit -1 keeps a
        // trailing empty column, so "key\t" gives an empty value rather than a one-element array.
        // A matching line with no tab at all has no second element, and the resulting
        // IndexOutOfBoundsException is caught and reported as a missing value. Non-matching lines
        // never fail, because the first element always exists.
        try {
            for (String line : tsvLines) {
                String[] keyAndValue = line.split("\t", -1);
                if (keyAndValue[0].equals(desiredKey))
                    return keyAndValue[1].isEmpty() ? null : keyAndValue[1];
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null; // means missing value
        }
        return null; // means missing value
    }

    /**
     * Reverses escapeForTsv; null passes through so a missing value stays missing.
     */
    private String unescapeTsvValue(String escapedValue) {
        return escapedValue == null ? null
                : escapedValue
                    .replace("\\n", "\n") // un-escape newlines
                    .replace("\\t", "\t"); // un-escape tabs
    }

    /**
     * Accepts true or false in any letter case and maps every other value, including null, to
     * null.
     */
    private Boolean parseBoolean(String str) {
        return "true".equalsIgnoreCase(str) ? Boolean.TRUE
                : "false".equalsIgnoreCase(str) ? Boolean.FALSE
                : null;
    }

    /**
     * An invalid stored expression throws PatternSyntaxException out of the constructor; null
     * stays null.
     */
    private Pattern parseRegex(String str) {
        return str == null ? null : Pattern.compile(str);
    }

    private CheckpointFrequency parseCheckpointFrequency(String str) {
        // Any failure while parsing the value, of whatever type, is turned into null so loading
        // continues without a checkpoint frequency.
        try {
            return str == null ? null : CheckpointFrequency.parseCheckpointFrequency(str);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Values are separated by semicolons, so "3;5;2" gives [3, 5, 2]; a missing value gives an
     * empty unmodifiable list.
     */
    private List<Integer> parseFileTokenCounts(String str) {
        if (str == null)
            return List.of();
        return Arrays.stream(str.split(";"))
                .map(Integer::parseInt)
                .collect(Collectors.toList());
    }

    /**
     * Semicolons separate files and spaces separate doc ids within a file, so "0 1;2;3 4" gives
     * [[0, 1], [2], [3, 4]].
     */
    private List<List<Integer>> parseDocIds(String str) {
        if (str == null)
            return List.of();
        return Arrays.stream(str.split(";"))
                .map(strPerFile -> Arrays.stream(strPerFile.split(" "))
                        .map(Integer::parseInt)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Each stored entry is restored by turning every underscore into a tab, so "a_b" becomes
     * "a\tb"; entries with no underscore are dropped instead of failing.
     */
    private Set<String> parseCliticWords(String str) {
        if (str == null)
            return Set.of();
        return Arrays.stream(str.split(";"))
                .map(cliticWord -> cliticWord.contains("_") ? cliticWord.replace("_", "\t") : null) // handle malformed input
                .filter(Objects::nonNull) // handle malformed input
                .collect(Collectors.toSet());
    }

    /**
     * URIs are space-separated because a valid URI cannot contain a raw space; a bad entry is
     * rethrown unchecked since the lambda cannot throw URISyntaxException.
     */
    private List<URI> parseUris(String str) {
        if (str == null) {
            return List.of();
        }
        return Arrays.stream(str.split(" "))
                .map(uriString -> {
                    try {
                        return new URI(uriString);
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    /*
     * Offsets start at 1 and leave one extra token position between consecutive files
     */
    private List<Integer> computeFileTokenOffsets() {
        final List<Integer> tokenOffsets = new ArrayList<>(fileTokenCounts.size());
        // With counts [3, 5, 2] the loop adds 1, then 1 + 3 + 1 = 5, then 5 + 5 + 1 = 11, giving
        // offsets [1, 5, 11].
        int offset = 1;
        for (final int tokenCount : fileTokenCounts) {
            tokenOffsets.add(offset);
            offset += tokenCount + 1;
        }
        return tokenOffsets;
    }

    private List<Integer> computeFileIdPerDoc() {
        // The total number of doc ids sizes the result array, which relies on the ids being
        // exactly 0 to n-1 with each appearing once: an id of n or more throws
        // ArrayIndexOutOfBoundsException and an unlisted id leaves a null slot. For [[0, 1], [2]]
        // the result is [0, 0, 1].
        int numberOfDocs = 0;
        for (List<Integer> docIds : docIdsPerFile) {
            numberOfDocs += docIds.size();
        }
        final Integer[] result = new Integer[numberOfDocs];
        for (int fileId = 0; fileId < docIdsPerFile.size(); fileId++) {
            for (final int docId : docIdsPerFile.get(fileId)) {
                result[docId] = fileId;
            }
        }
        // Arrays.asList gives a fixed-size list backed by the array, so the lookup cannot grow or
        // shrink.
        return Arrays.asList(result);
    }

    /**
     * Inverse of parseFileTokenCounts; an empty list gives an empty string, which is read back as
     * an empty list.
     */
    private String getFileTokenCountsString() {
        return fileTokenCounts.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(";"));
    }

    /**
     * Inverse of parseDocIds, joining ids with spaces and files with semicolons.
     */
    private String getDocIdsString() {
        return docIdsPerFile.stream()
                .map(docIds -> docIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(" ")))
                .collect(Collectors.joining(";"));
    }

    /**
     * The tab inside each entry would split the TSV column, so it is stored as an underscore;
     * entries come out in the set's iteration order.
     */
    private String getCliticWordsString() {
        return cliticWords.stream()
                .map(cliticWord -> cliticWord.replace("\t", "_"))
                .collect(Collectors.joining(";"));
    }

    /**
     * A null list stays null and an empty list gives an empty string; both are written as an empty
     * value and parsed back as an empty list.
     */
    private String listUris(List<URI> uris) {
        return uris == null ? null : uris.stream()
                .map(URI::toString)
                .collect(Collectors.joining(" "));
    }
}
