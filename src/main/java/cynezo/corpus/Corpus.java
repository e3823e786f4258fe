package cynezo.corpus;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.paint.Color;

import cynezo.corpus.termlist.TermListFileManager;
import cynezo.corpus.textlist.TextListFileManager;
import cynezo.corpus.userannotation.AnnotationCategory;
import cynezo.corpus.userannotation.UserAnnotation;
import cynezo.ir.search.indexsearch.LuceneIndexReader;
import cynezo.ir.search.indexsearch.query.PostingsSearcher;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay.OverlayConfig;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.collection.CombinedObservableList;
import cynezo.util.concurrent.AggregatorThreadPool;
import cynezo.util.concurrent.AtomicObjectCounterProperty;
import cynezo.util.file.FileUtil;

/**
 * Allows access to various details about the corpus.
 */
public class Corpus {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * One pretty-printing writer is shared by every json file this class saves.
     */
    private static final ObjectWriter OBJECT_WRITER = OBJECT_MAPPER.writer(new DefaultPrettyPrinter());

    private final File indexDir;
    private final File subcorporaFile;
    private final File subcorpusOverlayFile;
    private final File tokenTagsFile;
    private final File userAnnotationCategoriesFile;
    private final File uncommittedUserAnnotationsFile;
    private final IndexDetails indexDetails;
    private final QueryParser queryParser;
    private final Subcorpus defaultSubcorpus;
    private final ObservableList<Subcorpus> subcorpora;
    private final ObservableList<Subcorpus> unmodifiableSubcorpora;
    private final ObservableList<Subcorpus> subcorporaIncludingDefault;
    private final OverlayConfig overlayConfig;
    private final ObservableList<TokenTag> tokenTags;
    private final ObservableList<TokenTag> unmodifiableTokenTags;
    private final ObservableList<TokenTag> tokenTagsIncludingLowercaseWord;
    private final ObservableList<AnnotationCategory> userAnnotationCategories;
    private final ObservableList<UserAnnotation> uncommittedUserAnnotations;
    private final ObservableList<String> userAnnotationAttributes;

    private final AtomicObjectCounterProperty users = new AtomicObjectCounterProperty();
    private final ReadOnlyBooleanWrapper inUseProperty = new ReadOnlyBooleanWrapper(false);

    /**
     * Constructor for Corpus.
     * @param indexDir The index directory for this Corpus.
     * @throws IOException Thrown if there is an error reading the index.
     */
    public Corpus(File indexDir) throws IOException, InterruptedException {
        try {
            this.indexDir = indexDir;
            this.subcorporaFile = new File(indexDir, "subcorpora.json");
            this.tokenTagsFile = new File(indexDir, "token-tags.json");
            this.userAnnotationCategoriesFile = new File(indexDir, "user-annotation-categories.json");
            this.uncommittedUserAnnotationsFile = new File(indexDir, "uncommitted-user-annotations.json");
            this.indexDetails = new IndexDetails(indexDir);
            this.queryParser = new QueryParser(this.indexDetails.getCliticWords(), this.indexDetails.getTaggingDetails());
            this.defaultSubcorpus = new Subcorpus(new InternationalString("subcorpus.wholeCorpus"), new AttributeValueTree());
            // The default subcorpus is computed before the saved subcorpora load.
            this.defaultSubcorpus.computeExtentsAndStatistics(indexDir);
            this.subcorpora = this.getInitialSubcorpora();
            this.unmodifiableSubcorpora = FXCollections.unmodifiableObservableList(this.subcorpora);
            // The default subcorpus is always at index 0. This combined view cannot be used to add
            // or remove entries.
            this.subcorporaIncludingDefault = FXCollections.unmodifiableObservableList(new CombinedObservableList<>(List.of(this.defaultSubcorpus), this.unmodifiableSubcorpora));
            // The listener is attached only after the initial load, so reading the file does not
            // immediately write it back. The list is written once here only when the file is
            // missing.
            this.unmodifiableSubcorpora.addListener((ListChangeListener<Object>)change -> {
                this.updateSubcorporaFile();
            });
            if (!this.subcorporaFile.exists()) {
                this.updateSubcorporaFile();
            }
            this.subcorpusOverlayFile = new File(indexDir, "subcorpus-overlay.json");
            if (!this.subcorpusOverlayFile.exists()) {
                this.overlayConfig = null;
            } else {
                // Unlike the other json files, a failure reading the overlay file is not caught
                // here. It propagates and aborts construction.
                this.overlayConfig = OBJECT_MAPPER.readValue(this.subcorpusOverlayFile, new TypeReference<OverlayConfig>() {
                });
            }
            this.tokenTags = this.getInitialTokenTags();
            this.unmodifiableTokenTags = FXCollections.unmodifiableObservableList(this.tokenTags);
            // The lowercase word tag is always first in this view, ahead of the corpus's own token
            // tags.
            this.tokenTagsIncludingLowercaseWord = FXCollections.unmodifiableObservableList(new CombinedObservableList<>(List.of(TokenTag.LOWERCASE_WORD_TOKEN_TAG), this.unmodifiableTokenTags));
            this.unmodifiableTokenTags.addListener((ListChangeListener<Object>)change -> {
                this.updateTokenTagsFile();
            });
            // Before indexing has finished, no token tags file is written, so each load derives
            // the list from the index again. Once the file exists it is used as saved.
            if (!this.tokenTagsFile.exists() && this.isFinished()) {
                this.updateTokenTagsFile();
            }
            this.userAnnotationCategories = this.getInitialUserAnnotationCategories();
            // The categories list is deeply observable, so an InvalidationListener also fires when
            // a category's templates change, not only on adds and removes.
            this.userAnnotationCategories.addListener((InvalidationListener)observable -> {
                this.updateUserAnnotationCategoriesFile();
            });
            this.uncommittedUserAnnotations = this.getInitialUncommittedUserAnnotations();
            this.uncommittedUserAnnotations.addListener((InvalidationListener)observable -> {
                this.updateUserAnnotationsFile();
            });
            this.userAnnotationAttributes = FXCollections.observableArrayList();
            // This fires once at once, so the attribute names reflect the loaded annotations. The
            // equality check avoids setAll, and its change event, when the names are unchanged.
            BindingUtil.addEagerListenerAndFire(this.uncommittedUserAnnotations, () -> {
                List<String> newAttributes = this.getCurrentUserAnnotationAttributes();
                if (!newAttributes.equals(this.userAnnotationAttributes)) {
                    this.userAnnotationAttributes.setAll(newAttributes);
                }
            });
            // The corpus counts as in use while at least one registration is outstanding. An
            // unbalanced unregisterUser call can keep it false while a user is still active.
            this.inUseProperty.bind(this.users.greaterThan(0));
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gets the name of the corpus.
     * @return The name of the corpus.
     */
    public String getName() {
        return this.indexDetails.getName();
    }

    /**
     * Gets the short name of the corpus.
     * @return The short name of the corpus.
     */
    public String getShortName() { return this.indexDetails.getShortName(); }

    /**
     * Gets a short name for display.
     * This is either the short name, or if it is null, the name.
     * It is recommended to use this in GUI elements, in place of the name.
     * @return A short name for display.
     */
    public String getDisplayName() {
        String shortName = indexDetails.getShortName();
        // Falls back to the full name when no short name is set.
        return shortName == null ? getName() : shortName;
    }

    /**
     * Gets the version of the corpus.
     * @return The version of the corpus.
     */
    public String getVersion() { return this.indexDetails.getVersion(); }

    /**
     * Shows whether indexing for this corpus has completed.
     * @return Whether indexing for this corpus has completed.
     */
    public boolean isFinished() { return this.indexDetails.isFinished(); }

    /**
     * Gets the annotation (tool) used to annotate the corpus.
     * @return The annotation (tool) used to annotate the corpus.
     */
    public String getAnnotationDescription() { return this.indexDetails.getAnnotationDescription(); }

    /**
     * Gets the number of tokens in the corpus.
     * @return The number of tokens in the corpus.
     */
    public int getNumberOfTokens() {
        return this.indexDetails.getNumberOfTokens();
    }

    /**
     * Gets the number of words in the corpus.
     * @return The number of words in the corpus.
     */
    public int getNumberOfWords() {
        return this.indexDetails.getNumberOfWords();
    }

    /**
     * Gets the number of files in the corpus.
     * @return The number of files in the corpus.
     */
    public int getNumberOfFiles() {
        return this.indexDetails.getNumberOfFiles();
    }

    /**
     * Gets the index directory for this Corpus.
     * @return The index directory for this Corpus.
     */
    public File getIndexDir() {
        return this.indexDir;
    }

    /**
     * Gets a tree structure of attributes that exist for this corpus, and their values, if indexed.
     * @return An {@link AttributeValueTree} to get attribute values from.
     */
    public AttributeValueTree getAttributeValues() {
        return this.indexDetails.getAttributeValues();
    }

    /**
     * A graph structure containing values for all visible attributes in the corpus
     * @return A representation of visible attributes as a graph
     * @throws IOException if there is an error reading the attributes.
     */
    public AttributeValueGraph getAttributeValueGraph() throws IOException {
        return this.indexDetails.getAttributeValueGraph();
    }

    /**
     * Gets the {@link IndexDetails} for reading details about the index.
     * @return The {@link IndexDetails} for this corpus.
     */
    public IndexDetails getIndexDetails() {
        return indexDetails;
    }

    /**
     * Gets the {@link QueryParser} for this {@link Corpus}.
     * @return The {@link QueryParser} for this {@link Corpus}.
     */
    public QueryParser getQueryParser() { return this.queryParser; }

    /**
     * Gets the default {@link Subcorpus}, which represents the entire corpus.
     * The same instance is returned every time this method is called.
     *
     * @return The default {@link Subcorpus}.
     */
    public Subcorpus getDefaultSubcorpus() {
        return defaultSubcorpus;
    }

    /**
     * Gets the observable list of {@link Subcorpus}es for this {@link Corpus}.
     * Each time this is called it returns the same list object, but {@link Subcorpus} objects can be added or removed from the list.
     * The list is unmodifiable, so the {@link #addSubcorpus(Subcorpus)}
     * or {@link #deleteSubcorpus(Subcorpus)} methods must be used instead to add or remove {@link Subcorpus} objects.
     *
     * @return The list of {@link Subcorpus}es for this {@link Corpus}. This list does not contain the default {@link Subcorpus}.
     */
    public ObservableList<Subcorpus> getSubcorpora() {
        return this.unmodifiableSubcorpora;
    }

    /**
     * Gets the observable list of {@link Subcorpus}es for this {@link Corpus}, with the default {@link Subcorpus} at the start.
     * Objects in this list can be updated (as with {@link #getSubcorpora()}), but new {@link Subcorpus} objects cannot be added or removed.
     *
     * @return The list of {@link Subcorpus}es for this {@link Corpus}, with the default {@link Subcorpus} at the start.
     */
    public ObservableList<Subcorpus> getSubcorporaIncludingDefault() {
        return this.subcorporaIncludingDefault;
    }

    /**
     * Gets the {@link OverlayConfig} to determine how to overlay {@link Subcorpus}es, if configured. Null otherwise.
     * @return the {@link OverlayConfig}
     */
    public OverlayConfig getSubcorpusOverlayConfig() {
        return this.overlayConfig;
    }

    /**
     * Gets the observable list of {@link TokenTag}es for this {@link Corpus}.
     * Each time this is called it returns the same list object, but some TokenTags can be added or removed to the list.
     * @return The list of {@link TokenTag}es for this {@link Corpus}.
     */
    public ObservableList<TokenTag> getTokenTags() {
        return this.unmodifiableTokenTags;
    }

    /**
     * Gets the observable list of {@link TokenTag}es for this {@link Corpus}, including the built-in {@link TokenTag#LOWERCASE_WORD_TOKEN_TAG}.
     * Each time this is called it returns the same list object, but some TokenTags can be added or removed to the list.
     * @return The list of {@link TokenTag}es for this {@link Corpus}, including {@link TokenTag#LOWERCASE_WORD_TOKEN_TAG}.
     */
    public ObservableList<TokenTag> getTokenTagsIncludingLowercaseWord() {
        return this.tokenTagsIncludingLowercaseWord;
    }

    /**
     * Gets the {@link TokenTag} with the given name.
     * @param tokenTagName The name of the {@link TokenTag} to get.
     * @return The {@link TokenTag} with the given name, possibly empty if no such {@link TokenTag} exists.
     */
    public Optional<TokenTag> getTokenTag(String tokenTagName) {
        // Lookup includes the lowercase word tag, and the first tag with a matching canonical name
        // wins.
        return this.tokenTagsIncludingLowercaseWord.stream()
                .filter(tokenTag -> tokenTag.getCanonicalName().equals(tokenTagName)).findFirst();
    }

    /**
     * Gets the {@link AnnotationCategory}s for this {@link Corpus}.
     * @return The list of {@link AnnotationCategory}s for this {@link Corpus}.
     */
    public ObservableList<AnnotationCategory> getUserAnnotationCategories() {
        return this.userAnnotationCategories;
    }

    /**
     * Gets the uncommitted {@link UserAnnotation}s for this {@link Corpus}.
     * @return The list of {@link UserAnnotation}s for this {@link Corpus}.
     */
    public ObservableList<UserAnnotation> getUncommittedUserAnnotations() {
        return this.uncommittedUserAnnotations;
    }

    /**
     * Gets the attribute names for all the possible attributes in {@link UserAnnotation}s.
     * @return The attribute names for all the possible attributes in {@link UserAnnotation}s.
     */
    public ObservableList<String> getUserAnnotationAttributes() {
        return this.userAnnotationAttributes;
    }

    /**
     * Gets the colour, if any, assigned to this corpus.
     *
     * @return The colour, if any, assigned to this corpus.
     */
    public Color getColor() {
        return this.indexDetails.getColor();
    }

    /**
     * Sets the colour of this corpus.
     *
     * @param color The colour of this corpus
     * @throws IOException if an error occurs writing to disk
     */
    public void setColor(Color color) throws IOException {
        this.indexDetails.setColor(color);
    }

    /**
     * Determines whether this corpus is space-tokenized. (Doesn't use a tokenizer requiring no spaces)
     *
     * @return This corpus is space tokenized.
     */
    public boolean isSpaceTokenized() {
        return this.indexDetails.isSpaceTokenized();
    }

    /**
     * Gets the language, if any, assigned to this corpus.
     *
     * @return The language, if any, assigned to this corpus.
     */
    public String getLanguage() {
        return this.indexDetails.getLanguage();
    }

    /**
     * Gets the description, if any, for this corpus.
     * @return The description, if any, for this corpus.
     */
    public String getDescription() {
        return this.indexDetails.getDescription();
    }

    /**
     * Gets the text dates, if any, for this corpus.
     * @return The text dates, if any, for this corpus.
     */
    public String getTextDates() {
        return this.indexDetails.getTextDates();
    }

    /**
     * Gets the text types, if any, for this corpus.
     * @return The text types, if any, for this corpus.
     */
    public String getTextTypes() {
        return this.indexDetails.getTextTypes();
    }

    /**
     * Gets the mode of communication, if any, for this corpus.
     * @return The mode of communication, if any, for this corpus.
     */
    public String getModeOfCommunication() {
        return this.indexDetails.getModeOfCommunication();
    }

    /**
     * Gets the name(s) of the compilers, if any, of this corpus.
     * @return The name(s) of the compilers, if any, of this corpus.
     */
    public String getCompilers() {
        return this.indexDetails.getCompilers();
    }

    /**
     * Gets the contact(s)/compiler(s), if any, for this corpus.
     * @return The contact(s)/compiler(s) of this corpus.
     */
    public String getContact() {
        return this.indexDetails.getCompilers();
    }

    /**
     * Gets the citation, if any, for this corpus.
     * @return The citation, if any, for this corpus.
     */
    public String getCitation() {
        return this.indexDetails.getCitation();
    }

    /**
     * Gets the URL of a website with information about this corpus, if any, for this corpus.
     * @return The URL of a website with information about this corpus, if any, for this corpus.
     */
    public String getInfoUrl() {
        return this.indexDetails.getInfoUrl();
    }

    /**
     * Gets the name of the licence, if any, for this corpus.
     * @return the name of the licence, if any, for this corpus.
     */
    public String getLicenseName() {
        return this.indexDetails.getLicenseName();
    }

    /**
     * Gets the URL of the licence, if any, for this corpus.
     * @return The URL of the licence, if any, for this corpus.
     */
    public String getLicenseUrl() {
        return this.indexDetails.getLicenseUrl();
    }

    /**
     * Gets the files found but skipped, if any, when indexing this corpus.
     * @return The files found but skipped when indexing this corpus.
     */
    public List<File> getFilesSkipped() {
        return this.extractFilesFromUris(this.indexDetails.getUrisSkipped());
    }


    /**
     * Gets the error log, if any, when indexing this corpus.
     * @return The error log when indexing this corpus.
     */
    public String getErrorLog() {
        return this.indexDetails.getErrorLog();
    }

    /**
     * Gets the files remaining, if any, to process when indexing this corpus.
     * @return The files remaining to process when indexing this corpus.
     */
    public List<File> getFilesRemaining() {
        return this.extractFilesFromUris(this.indexDetails.getRemainingUrisToProcess());
    }

    /**
     * Signals that the given {@link Object} is using this {@link Corpus} object.
     * When this is called, {@link #getInUseProperty()} and {@link #isInUse()} will return <code>true</code>.
     * {@link #unregisterUser(Object)} should be called in a <code>finally</code> block after this method, to ensure that it is always called exactly as many times as this method.
     *
     * @param user The {@link Object} using this {@link Corpus} object.
     */
    public void registerUser(Object user) {
        this.users.increment(user);
    }

    /**
     * Signals that the given {@link Object}, which has previously called {@link #registerUser(Object)}, is no longer using this {@link Corpus} object.
     * This method should be called in a <code>finally</code> block to ensure that it is always called exactly as many times as {@link #registerUser(Object)}.
     * @param user The {@link Object} no longer using this {@link Corpus} object.
     */
    public void unregisterUser(Object user) {
        this.users.decrement(user);
    }

    /**
     * Returns a property telling whether this {@link Corpus} is currently in use by a {@link Object} (or multiple {@link Object}s).
     * @return A read-only property that is <code>true</code> or <code>false</code> as appropriate.
     */
    public ReadOnlyBooleanProperty getInUseProperty() {
        return this.inUseProperty.getReadOnlyProperty();
    }

    /**
     * Returns true iff this {@link Corpus} is currently in use by a {@link Object} (or multiple {@link Object}s).
     * @return <code>true</code> or <code>false</code> as appropriate.
     */
    public boolean isInUse() {
        return this.inUseProperty.get();
    }

    /**
     * Gets the element names used in this corpus.
     * @return The element names used in this corpus.
     * @throws IOException if the index cannot be read for some reason.
     */
    public List<String> getElementNames() throws IOException, InterruptedException {
        try (LuceneIndexReader luceneIndexReader = new LuceneIndexReader(this.indexDir)) {
            // These element names are filtered out of the returned list.
            List<String> excludedNames = List.of("cynezoExtraWordMarker", "cynezoNegativeWordMarker", "documentCuton", "documentCutoff");
            return CollectionUtil.filter(PostingsSearcher.getTerms(luceneIndexReader, "elements"),
                    elementName -> !excludedNames.contains(elementName));
        }
    }

    /**
     * Gets the element attribute names used in this corpus.
     * @return The element attribute names used in this corpus.
     * @throws IOException if the index cannot be read for some reason.
     */
    public List<String> getElementAttributeNames() throws IOException {
        try (LuceneIndexReader luceneIndexReader = new LuceneIndexReader(this.indexDir)) {
            Collection<String> fieldNames = luceneIndexReader.getIndexedFieldNames();
            // Only "attr:" fields are kept, with the prefix removed: "attr:title" becomes "title",
            // and any other field is dropped.
            return CollectionUtil.mapAndFilterOutNull(fieldNames, fieldName -> fieldName.startsWith("attr:") ? fieldName.substring("attr:".length()) : null);
        }
    }

    /**
     * Adds the given {@link Subcorpus} to this {@link Corpus}.
     * @param subcorpus The {@link Subcorpus} to add.
     */
    public void addSubcorpus(Subcorpus subcorpus) {
        this.subcorpora.add(subcorpus);
    }

    /**
     * Deletes the given {@link Subcorpus} from this {@link Corpus}.
     * @param subcorpus The {@link Subcorpus} to delete.
     */
    public void deleteSubcorpus(Subcorpus subcorpus) throws IOException {
        // The removal fires the change that rewrites the subcorpora file before the term and text
        // lists are deleted. If the subcorpus is absent, nothing is deleted and an exception is
        // thrown.
        if (this.subcorpora.remove(subcorpus)) {
            TermListFileManager.deleteAll(this, subcorpus);
            new TextListFileManager(this, subcorpus).deleteFileIfExists();
        } else {
            throw new IllegalArgumentException("\"" + subcorpus.getInternationalName() + "\" is not a subcorpus of \"" + this.getDisplayName() + "\".");
        }
    }

    /**
     * Replaces the given {@link Subcorpus} from this {@link Corpus} with the given new {@link Subcorpus}.
     * @param originalSubcorpus The {@link Subcorpus} to replace.
     * @param newSubcorpus The new {@link Subcorpus} to use in the replacement.
     */
    public void replaceSubcorpus(Subcorpus originalSubcorpus, Subcorpus newSubcorpus) throws IOException {
        int indexOfOriginal = this.subcorpora.indexOf(originalSubcorpus);
        if (indexOfOriginal < 0) {
            throw new IllegalArgumentException("\"" + originalSubcorpus.getInternationalName() + "\" is not a subcorpus of \"" + this.getDisplayName() + "\".");
        }
        // The replacement takes the original's position in the list and fires one change, so the
        // file is written once. Only the original's term and text lists are deleted afterwards.
        this.subcorpora.set(indexOfOriginal, newSubcorpus);
        TermListFileManager.deleteAll(this, originalSubcorpus);
        new TextListFileManager(this, originalSubcorpus).deleteFileIfExists();
    }

    /**
     * Adds the given {@link Supraunit} to this {@link Corpus}.
     * @param supraunit The {@link Supraunit} to add.
     */
    public void addSupraunit(Supraunit supraunit) {
        this.tokenTags.add(supraunit);
    }

    /**
     * Deletes the given {@link Supraunit} from this {@link Corpus}.
     * Any associated term lists will be deleted.
     * @param supraunit The {@link Supraunit} to delete.
     */
    public void deleteSupraunit(Supraunit supraunit) {
        // Term lists are deleted only if the Supraunit was actually in the list.
        if (this.tokenTags.remove(supraunit)) {
            this.deleteTermListsFor(supraunit);
        } else {
            throw new IllegalArgumentException("\"" + supraunit.getCanonicalName() + "\" is not a token tag of \"" + this.getDisplayName() + "\".");
        }
    }

    /**
     * Replaces the given {@link Supraunit} from this {@link Corpus} with the given new {@link Supraunit}.
     * If the new {@link Supraunit}'s components are identical and the canonical name is changed, the term lists will have their {@link TokenTag} name changed.
     * Otherwise, any associated term lists will be deleted.
     * @param originalSupraunit The {@link Supraunit} to replace.
     * @param newSupraunit The new {@link Supraunit} to use in the replacement.
     */
    public void replaceSupraunit(Supraunit originalSupraunit, Supraunit newSupraunit) {
        int indexOfOriginal = this.tokenTags.indexOf(originalSupraunit);
        if (indexOfOriginal < 0) {
            throw new IllegalArgumentException("\"" + originalSupraunit.getCanonicalName() + "\" is not a token tag of \"" + this.getDisplayName() + "\".");
        }
        // Every other Supraunit whose mappings name the original is repointed to the new canonical
        // name by mutating its mapping list in place. The token tag list does not observe those
        // mappings, so the token tags file picks up these edits only when the set call at the end
        // of this method fires a change.
        for (TokenTag tokenTag : this.tokenTags) {
            if (tokenTag instanceof Supraunit) {
                Supraunit supraunit = (Supraunit)tokenTag;
                supraunit.tokenTagMappings.replaceAll(tokenTagMapping -> {
                    if (tokenTagMapping.tokenTagName.equals(originalSupraunit.getCanonicalName())) {
                        return new TokenTagMapping(newSupraunit.getCanonicalName(), tokenTagMapping.replacements);
                    }
                    return tokenTagMapping;
                });
            }
        }
        // Term lists are renamed only when the name changed and the mappings are equal. Every
        // other case deletes them, including an unchanged name with changed mappings.
        if (!originalSupraunit.getCanonicalName().equals(newSupraunit.getCanonicalName()) && originalSupraunit.tokenTagMappings.equals(newSupraunit.tokenTagMappings)) {
            try {
                TermListFileManager.renameAll(this, originalSupraunit, newSupraunit);
            } catch (IOException e) {
                // A failed rename is only reported to the user. The replacement still goes ahead,
                // so term lists may be left under the old name.
                Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("termList.renamingForSupraunitFailed", originalSupraunit.getCanonicalName(), this.getIndexDir().getAbsolutePath()));
            }
        } else {
            this.deleteTermListsFor(originalSupraunit);
        }
        // This set runs last, after mappings and term lists are handled. Its single change event
        // is what writes the token tags file, including the mapping edits made above.
        this.tokenTags.set(indexOfOriginal, newSupraunit);
    }

    private void deleteTermListsFor(Supraunit supraunit) {
        try {
            TermListFileManager.deleteAll(this, supraunit);
        } catch (IOException e) {
            // Deletion failures are shown to the user rather than thrown, so removing the
            // Supraunit from the list is not undone.
            Alerter.showErrorAndWait(I18n.getMessageProperty("termList.couldNotDeleteForSupraunit", supraunit.getCanonicalName(), this.getIndexDir().getAbsolutePath()), e);
        }
    }

    /**
     * Adds the given {@link AnnotationCategory} to this {@link Corpus}.
     * @param category The {@link AnnotationCategory} to add.
     */
    public void addAnnotationCategory(AnnotationCategory category) {
        this.userAnnotationCategories.add(category);
    }

    /**
     * Deletes the given {@link AnnotationCategory} from this {@link Corpus}.
     * If <code>true</code> is passed for <code>deleteAnnotations</code>, then any annotations with this category will be deleted as well.
     * @param category The {@link AnnotationCategory} to delete.
     * @param deleteAnnotations Whether to delete any annotations with this category as well.
     */
    public void deleteAnnotationCategory(AnnotationCategory category, boolean deleteAnnotations) {
        if (this.userAnnotationCategories.remove(category)) {
            if (deleteAnnotations) {
                // Annotations are matched on category name, with null-safe comparison. removeIf
                // fires at most one change, and so one write of the annotations file.
                this.uncommittedUserAnnotations.removeIf(annotation -> Objects.equals(annotation.getCategory(), category.getName()));
            }
        } else {
            throw new IllegalArgumentException("\"" + category.getName() + "\" is not an annotation category of \"" + this.getDisplayName() + "\".");
        }
    }

    /**
     * Replaces the given {@link AnnotationCategory} from this {@link Corpus} with the given new {@link AnnotationCategory}.
     * Any annotations with the old category will have their category set to the new name.
     * @param originalCategory The {@link AnnotationCategory} to replace.
     * @param newCategory The new {@link AnnotationCategory} to use in the replacement.
     */
    public void replaceAnnotationCategory(AnnotationCategory originalCategory, AnnotationCategory newCategory) {
        int indexOfOriginal = this.userAnnotationCategories.indexOf(originalCategory);
        if (indexOfOriginal < 0) {
            throw new IllegalArgumentException("\"" + originalCategory.getName() + "\" is not an annotation category of \"" + this.getDisplayName() + "\".");
        }
        // The category list and the annotations list each fire their own change, so the two files
        // are written separately, categories first.
        this.userAnnotationCategories.set(indexOfOriginal, newCategory);
        CollectionUtil.replace(this.uncommittedUserAnnotations, annotation -> Objects.equals(annotation.getCategory(), originalCategory.getName()),
                annotation -> {
                    // Matching annotations are rebuilt with the same extent and the "category"
                    // attribute set to the new name. All other attributes are kept.
                    Map<String, String> attributes = annotation.getAttributes();
                    attributes.put("category", newCategory.getName());
                    return new UserAnnotation(annotation.getExtent(), attributes);
                });
    }

    /**
     * Deletes any non-essential files: term lists, text lists, and the subcorpora, subcorpus overlay and token tags files.
     * @throws IOException if an I/O error occurs
     */
    public void deleteNonEssentialFiles() throws IOException {
        // The annotation category and uncommitted annotation files are not touched here.
        TermListFileManager.deleteAll(this);
        TextListFileManager.deleteAll(this);
        Files.deleteIfExists(this.subcorporaFile.toPath());
        Files.deleteIfExists(this.subcorpusOverlayFile.toPath());
        Files.deleteIfExists(this.tokenTagsFile.toPath());
    }

    /**
     * Gets the initial value for {@link #subcorpora} from the json file, if it exists, and if not an empty list.
     */
    private ObservableList<Subcorpus> getInitialSubcorpora() throws IOException, InterruptedException {
        // Extents are computed before the list gets its listener, so loading does not trigger a
        // file write.
        ObservableList<Subcorpus> subcorpora = this.deserializeObservableList(this.subcorporaFile, new TypeReference<List<Subcorpus>>() {}, I18n.getMessage("subcorporaFile.description"));
        if (!subcorpora.isEmpty()) {
            this.computeSubcorporaExtentsInParallel(subcorpora);
        }
        return subcorpora;
    }

    private void computeSubcorporaExtentsInParallel(List<Subcorpus> subcorpora) throws IOException, InterruptedException {
        // At most five subcorpora compute their extents at once. Each task returns null because
        // only completion and failure matter.
        AggregatorThreadPool<Void> threadPool = new AggregatorThreadPool<>(5);
        try {
            for (Subcorpus subcorpus : subcorpora) {
                threadPool.execute(() -> {
                    subcorpus.computeExtentsAndStatistics(this.indexDir);
                    return null;
                });
            }
            try {
                threadPool.aggregateResults((v, i) -> {});
            } catch (RuntimeException e) {
                // Rethrow the checked exception wrapped by the thread pool, if any
                Throwable cause = e.getCause();
                if (cause != null) {
                    if (cause instanceof IOException) {
                        throw (IOException)cause;
                    }
                    if (cause instanceof InterruptedException) {
                        throw (InterruptedException)cause;
                    }
                }
                throw e;
            }
        } finally {
            // This runs on failure too, stopping tasks still queued or running after one has
            // failed.
            threadPool.shutdownNow();
        }
    }
    /**
     * Updates the file containing {@link #subcorpora}.
     */
    private void updateSubcorporaFile() {
        this.updateFile(this.subcorporaFile, this.subcorpora);
    }

    /**
     * Gets the initial value for {@link #tokenTags} from the json file, if it exists, and if not the default list.
     */
    private ObservableList<TokenTag> getInitialTokenTags() throws IOException {
        ObservableList<TokenTag> tokenTags = this.deserializeObservableList(this.tokenTagsFile, new TypeReference<List<TokenTag>>() {}, I18n.getMessage("tokenTagsFile.description"));
        // An empty result covers both a missing file and an empty saved list. In either case the
        // tags are derived from the index.
        if (tokenTags.isEmpty()) {
            tokenTags.addAll(this.getIndexedTokenTags());
        }
        return tokenTags;
    }

    /**
     * Gets the {@link TokenTag} for each tag field in this corpus, preceded by {@link TokenTag#WORD_TOKEN_TAG}.
     * @return The {@link TokenTag}s for this corpus.
     * @throws IOException if a filesystem error occurs.
     */
    private List<TokenTag> getIndexedTokenTags() throws IOException {
        // With zero tokens the index is not opened and the list stays empty, so a later load
        // derives the tags again.
        if (this.getNumberOfTokens() == 0) {
            return CollectionUtil.listOf(new TokenTag[0]);
        }
        try (LuceneIndexReader luceneIndexReader = new LuceneIndexReader(this.indexDir)) {
            Collection<String> fieldNames = luceneIndexReader.getIndexedFieldNames();
            // Only fields prefixed "tag:" become token tags, without the prefix, and cynezoClitic
            // is left out. For example, tag:pos, tag:lemma, tag:cynezoClitic and attr:title give
            // WORD, lemma, pos.
            List<TokenTag> tokenTags = CollectionUtil.mapAndFilterOutNull(fieldNames, fieldName -> {
                if (fieldName.startsWith("tag:")) {
                    String tagName = fieldName.substring("tag:".length());
                    if (!tagName.equals("cynezoClitic")) {
                        return new TokenTag(tagName);
                    }
                }
                return null;
            });
            tokenTags.sort(Comparator.comparing(TokenTag::getCanonicalName));
            // The word tag is inserted after sorting, so it always comes first rather than in name
            // order.
            tokenTags.add(0, TokenTag.WORD_TOKEN_TAG);
            return tokenTags;
        }
    }

    /**
     * Updates the file containing {@link #tokenTags}.
     */
    private void updateTokenTagsFile() {
        this.updateFile(this.tokenTagsFile, this.tokenTags);
    }

    /**
     * Reads the {@link AnnotationCategory}s from the file, or creates a list with just the default {@link AnnotationCategory}.
     * @return The {@link AnnotationCategory}s from the file, in a list aware of changes to their templates, or a list with the default {@link AnnotationCategory}, if the file does not exist or holds none.
     */
    private ObservableList<AnnotationCategory> getInitialUserAnnotationCategories() {
        List<AnnotationCategory> categories = this.deserializeObservableList(this.userAnnotationCategoriesFile, new TypeReference<List<AnnotationCategory>>() {}, I18n.getMessage("annotationCategoriesFile.description"));
        if (categories.isEmpty()) {
            // A list that would otherwise be empty gets a single default category.
            categories.add(AnnotationCategory.createCategoryWithDefaultTemplates(null));
        }
        // The extractor makes changes to a category's templates invalidate the list, which drives
        // the file write attached in the constructor.
        ObservableList<AnnotationCategory> categoriesWithExtractor = BindingUtil.createDeeplyObservableList(category -> new Observable[]{category.getTemplates()});
        categoriesWithExtractor.addAll(categories);
        return categoriesWithExtractor;
    }

    /**
     * Updates the file containing {@link #userAnnotationCategories}.
     */
    private void updateUserAnnotationCategoriesFile() {
        this.updateFile(this.userAnnotationCategoriesFile, this.userAnnotationCategories);
    }

    /**
     * Reads the {@link #uncommittedUserAnnotations} from the file, or returns a new empty list.
     * @return The {@link UserAnnotation}s from the file, or new list, if the file does not exist.
     */
    private ObservableList<UserAnnotation> getInitialUncommittedUserAnnotations() {
        return this.deserializeObservableList(this.uncommittedUserAnnotationsFile, new TypeReference<List<UserAnnotation>>() {}, I18n.getMessage("uncommittedUserAnnotationsFile.description"));
    }

    private <T> ObservableList<T> deserializeObservableList(File file, TypeReference<List<T>> typeReference, String description) {
        List<T> list = this.deserialize(file, typeReference, description);
        // This always returns a new mutable list. A missing or unreadable file gives an empty one.
        return list == null ? FXCollections.observableArrayList() : FXCollections.observableArrayList(list);
    }

    /**
     * Reads the given file, if it exists. If it cannot be read, the user is told and the file is moved aside.
     */
    private <T> T deserialize(File file, TypeReference<T> typeReference, String description) {
        if (file.exists()) {
            try {
                return OBJECT_MAPPER.readValue(file, typeReference);
            } catch (IOException e) {
                // An unreadable file is moved aside to a numbered name so its content survives.
                // The caller then starts from an empty list, and the next write recreates the
                // original path.
                File renamedFile = FileUtil.addNumberToFilenameIfAlreadyExists(file);
                // The alert names the target file before the move is attempted.
                Alerter.showErrorAndWait(I18n.getMessageProperty("corpus.deserializeError", description, getName(), file.getAbsolutePath(), renamedFile.getName()), e);
                try {
                    Files.move(file.toPath(), renamedFile.toPath());
                } catch (IOException ignored) {

                }
            }
        }
        // Null means the file is absent or could not be parsed. Callers cannot tell the two apart.
        return null;
    }

    /**
     * Updates the file containing {@link #uncommittedUserAnnotations}.
     */
    private void updateUserAnnotationsFile() {
        this.updateFile(this.uncommittedUserAnnotationsFile, this.uncommittedUserAnnotations);

    }

    /**
     * Updates the given file with the given value.
     * @param file The {@link File} to update.
     * @param contents The contents object to write to the file.
     */
    private void updateFile(File file, Object contents) {
        try {
            // Write failures are only printed, so the file can fall behind the in-memory list
            // without the caller knowing.
            OBJECT_WRITER.writeValue(file, contents);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through the current annotations to find the currently used attribute names.
     * @return A {@link List} of attribute names.
     */
    private List<String> getCurrentUserAnnotationAttributes() {
        // The set removes duplicate names across annotations. Names differing only in case are
        // both kept, and the sort places them next to each other.
        Set<String> attributeNames = new HashSet<>();
        this.getUncommittedUserAnnotations().forEach(annotation -> attributeNames.addAll(annotation.getAttributes().keySet()));
        List<String> sortedAttributeNames = new ArrayList<>(attributeNames);
        sortedAttributeNames.sort(String.CASE_INSENSITIVE_ORDER);
        return sortedAttributeNames;
    }

    private List<File> extractFilesFromUris(List<URI> uris) {
        return uris.stream()
                .filter(uri -> uri.getScheme().equals("file"))
                .map(File::new).collect(Collectors.toCollection(ArrayList::new));
    }
}
