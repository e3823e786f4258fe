/*
 * Locates, names, renames and deletes term-list files in the corpus index directory and starts
 * their computation. Each name encodes hopscotch, subcorpus, token tag, a short hash of subcorpus
 * attributes and token tag, then the full term count, minimum frequency and actual term count, so
 * those counts are read from the name, not the file. Static helpers loop over every hopscotch in
 * the preferences and the subcorpora or token tags, building one instance per combination;
 * instance methods find a file by its name prefix and the .bin extension.
 */
package cynezo.corpus.termlist;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Task;
import cynezo.util.file.DirectoryCrawler;
import cynezo.util.file.FileUtil;

public class TermListFileManager {
    private static final String TERM_LIST_FILE_EXTENSION = ".bin";

    /**
     * One shared digest instance; digest() keeps state, so getHashForFilename locks on it. A
     * missing SHA3-256 provider fails class initialization.
     */
    private static final MessageDigest SHA3_INSTANCE;
    static {
        try {
            SHA3_INSTANCE = MessageDigest.getInstance("SHA3-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Covers every subcorpus including the default and every token tag including the lowercase
     * word.
     */
    public static void deleteAll(Corpus corpus) throws IOException {
        for (Subcorpus subcorpus : corpus.getSubcorporaIncludingDefault()) {
            deleteAll(corpus, subcorpus);
        }
    }

    public static void deleteAll(Corpus corpus, Subcorpus subcorpus) throws IOException {
        for (TokenTag tokenTag : corpus.getTokenTagsIncludingLowercaseWord()) {
            deleteAll(corpus, subcorpus, tokenTag);
        }
    }

    public static void deleteAll(Corpus corpus, TokenTag tokenTag) throws IOException {
        for (Subcorpus subcorpus : corpus.getSubcorporaIncludingDefault()) {
            deleteAll(corpus, subcorpus, tokenTag);
        }
    }

    public static void renameAll(Corpus corpus, Supraunit oldSupraunit, Supraunit newSupraunit) throws IOException {
        // Only the name prefix changes, so both supraunits must share their mappings; the counts
        // after the prefix are kept.
        assert oldSupraunit.tokenTagMappings.equals(newSupraunit.tokenTagMappings);

        List<Hopscotch> hopscotches = BindingUtil.observableListFrom(PreferencesManager.getHopscotchesProperty());
        for (Hopscotch hopscotch : hopscotches) {
            for (Subcorpus subcorpus : corpus.getSubcorporaIncludingDefault()) {
                TermListFileManager fileManager = new TermListFileManager(corpus, subcorpus, hopscotch);
                File oldFile = fileManager.getTermListFileIfExists(oldSupraunit);
                if (oldFile != null) {
                    // The new name is the new prefix plus whatever followed the old prefix, i.e.
                    // the three counts and the extension; Files.move throws if a file of that name
                    // already exists.
                    String oldPrefix = fileManager.getFilenameUpToTermCount(oldSupraunit);
                    String newPrefix = fileManager.getFilenameUpToTermCount(newSupraunit);
                    File newFile = new File(oldFile.getParentFile(),
                            newPrefix + oldFile.getName().substring(oldPrefix.length()));
                    Files.move(oldFile.toPath(), newFile.toPath());
                }
            }
        }
    }

    /**
     * For each hopscotch, deletes the file getTermListFileIfExists returns for this subcorpus and
     * tag, if any.
     */
    private static void deleteAll(Corpus corpus, Subcorpus subcorpus, TokenTag tokenTag) throws IOException {
        List<Hopscotch> hopscotches = BindingUtil.observableListFrom(PreferencesManager.getHopscotchesProperty());
        for (Hopscotch hopscotch : hopscotches) {
            TermListFileManager termListFileManager = new TermListFileManager(corpus, subcorpus, hopscotch);
            File termListFile = termListFileManager.getTermListFileIfExists(tokenTag);
            if (termListFile != null) {
                Files.delete(termListFile.toPath());
            }
        }
    }

    final Corpus corpus;
    final Subcorpus subcorpus;
    final Hopscotch hopscotch;

    public TermListFileManager(Corpus corpus, Subcorpus subcorpus, Hopscotch hopscotch) {
        this.corpus = corpus;
        this.subcorpus = subcorpus;
        this.hopscotch = hopscotch;
    }

    /**
     * Reduces with && from true, so a corpus with no token tags counts as complete, and every tag
     * is checked with no short-circuit.
     */
    public boolean filesExist() {
        return corpus.getTokenTagsIncludingLowercaseWord().stream()
                .map(this::fileExistsFor)
                .reduce(true, (b1, b2) -> b1 && b2);
    }

    /**
     * @return true iff there is a term list for the token tag, with min frequency not tested
     */
    public boolean fileExistsFor(TokenTag tokenTag) {
        return getTermListFileIfExists(tokenTag) != null;
    }

    /**
     * @return true iff there is a term list for the token tag whose min. frequency is not more than the one passed.
     */
    public boolean fileExistsFor(TokenTag tokenTag, int requiredFrequency) {
        // A stored minimum at or below the request satisfies it, e.g. a file built with minimum 3
        // satisfies a request for 5 but not one for 2.
        Integer minFrequency = getMinFrequency(tokenTag);
        return minFrequency != null && minFrequency <= requiredFrequency;
    }

    public int getFullTermCount(TokenTag tokenTag) {
        return getFullTermCount(getExistingTermListFile(tokenTag));
    }

    public int getActualTermCount(TokenTag tokenTag) {
        return getActualTermCount(getExistingTermListFile(tokenTag));
    }

    public Integer getMinFrequency(TokenTag tokenTag) {
        File termListFile = getTermListFileIfExists(tokenTag);
        return termListFile == null ? null : getMinFrequency(termListFile);
    }

    /**
     * Calls onSuccess when all you need is that the files exist. (doesn't matter what the min-frequency is)
     */
    public void createFilesAndIfSuccessfulForTokenTagThen(TokenTag tokenTag, Runnable onSuccess) {
        // Integer.MAX_VALUE accepts a file of any minimum frequency.
        createFilesAndIfSuccessfulForTokenTagThen(tokenTag, Integer.MAX_VALUE, onSuccess);
    }

    /**
     * Calls onSuccess when all you need is that the files exist (at least, with frequency maxMinFrequency).
     */
    public void createFilesAndIfSuccessfulForTokenTagThen(TokenTag tokenTag, int maxMinFrequency, Runnable onSuccess) {
        PlatformUtil.runNowOrLater(() -> {
            try {
                ComputationOptions computationOptions = new ComputationOptionsDialog(this, tokenTag, maxMinFrequency)
                        .showAndWait();
                // A null result from the dialog means nothing is computed and onSuccess is not
                // called.
                if (computationOptions != null) {
                    Task.newInstance(() -> {
                        assert computationOptions.minFrequency() <= maxMinFrequency;
                        boolean successForAllTokenTags = CommandInvoker.invoke(
                                new ComputeTermListsCommand(this, computationOptions));
                        // onSuccess still runs when other token tags failed, as long as this tag
                        // now has a file meeting the chosen minimum.
                        if (successForAllTokenTags ||
                                fileExistsFor(tokenTag, computationOptions.minFrequency())) {
                            onSuccess.run();
                        }
                    }).runInNewThread();
                }
            } catch (IOException | InterruptedException e) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("computeTermList.optionsDialog.failed"), e);
            }
        });
    }

    public Map<List<String>, TermDatum> getTermListMap(TokenTag tokenTag) throws InterruptedException {
        Pair<Boolean, List<TermDatum>> pair = getTermListLoadingTask(tokenTag).runAndGetResult();
        // A false key in the task result is turned into an InterruptedException.
        if (!pair.getKey()) {
            throw new InterruptedException();
        }
        List<TermDatum> termList = pair.getValue();
        // Presized to the list; if two data share a term, the later one replaces the earlier.
        HashMap<List<String>, TermDatum> map = new HashMap<>(termList.size());
        termList.forEach(termDatum -> map.put(termDatum.getTerm(), termDatum));
        return map;
    }

    public LoadTermListTask getTermListLoadingTask(TokenTag tokenTag) {
        File termListFile = getExistingTermListFile(tokenTag);
        // Throws IllegalStateException when no file exists; the actual term count is parsed from
        // the file name.
        return new LoadTermListTask(termListFile, getActualTermCount(termListFile));
    }

    File getTermListFile(TokenTag tokenTag, int fullTermCount, int minFrequency, int actualTermCount) {
        // E.g. counts 5000, 2 and 1200 give a name ending in 5000-2-1200.bin after the prefix.
        return new File(corpus.getIndexDir(),
                getFilenameUpToTermCount(tokenTag) + fullTermCount + "-" + minFrequency + "-" + actualTermCount +
                        TERM_LIST_FILE_EXTENSION);
    }

    /**
     * Returns tags whose list is missing or was built with a minimum above requiredFrequency.
     */
    List<TokenTag> getTokenTagsWhichDontHaveTermLists(int requiredFrequency) {
        List<TokenTag> tokenTags = corpus.getTokenTagsIncludingLowercaseWord();
        return CollectionUtil.filter(tokenTags,
                t -> !fileExistsFor(t, requiredFrequency));
    }

    File getTermListFileIfExists(TokenTag tokenTag) {
        String filenamePrefix = getFilenameUpToTermCount(tokenTag);
        // The prefix ends with the separator after the hash, so only the three counts and the
        // extension may vary between matching names.
        return CollectionUtil.getFirstOrNull(DirectoryCrawler.getSurfaceFiles(corpus.getIndexDir()),
                file -> file.getName().startsWith(filenamePrefix) &&
                        file.getName().endsWith(TERM_LIST_FILE_EXTENSION));
    }

    private File getExistingTermListFile(TokenTag tokenTag) {
        File termListFile = getTermListFileIfExists(tokenTag);
        if (termListFile == null) {
            throw new IllegalStateException("There is no list of " + hopscotch.name() + " for this " +
                    "subcorpus and unit " + tokenTag.getCanonicalName() + ".");
        }
        return termListFile;
    }

    private static final char SEPARATOR_CHAR = '-';
    private String getFilenameUpToTermCount(TokenTag tokenTag) {
        String subcorpusNamePart = FileUtil.removeIllegalCharacters(subcorpus.getCanonicalName());
        String tokenTagPart = FileUtil.removeIllegalCharacters(tokenTag.getCanonicalName());
        String filename = hopscotch.getCanonicalName();
        // The two name parts total 14 characters at most when the token tag part has up to 9, e.g.
        // tag "lemma" (5) leaves 9 for the subcorpus, and 15 otherwise, with 5 for the subcorpus
        // and 10 for the tag.
        filename +=
                SEPARATOR_CHAR + subcorpusNamePart.substring(
                        0, Math.min(subcorpusNamePart.length(), Math.max(9 - tokenTagPart.length(), 0) + 5));
        filename += SEPARATOR_CHAR + tokenTagPart.substring(0, Math.min(tokenTagPart.length(), 10));
        // The hash keeps apart subcorpora or tags whose truncated names coincide.
        filename += SEPARATOR_CHAR + getHashForFilename(subcorpus, tokenTag) + SEPARATOR_CHAR;
        return filename;
    }

    private static String getHashForFilename(Subcorpus subcorpus, TokenTag tokenTag) {
        // Hashes the subcorpus attribute values' hashCode as four big-endian bytes followed by the
        // UTF-8 token tag name.
        byte[] identifyingBytes = Bytes.concat(Ints.toByteArray(subcorpus.getAttributeValues().hashCode()),
                tokenTag.getCanonicalName().getBytes(StandardCharsets.UTF_8));
        byte[] hashBytes;
        synchronized (SHA3_INSTANCE) {
            hashBytes = SHA3_INSTANCE.digest(identifyingBytes);
        }
        // Keeps the first 5 URL-safe Base64 characters (30 bits); that alphabet includes '-',
        // which parsing tolerates because it counts parts from the end.
        return Base64.getUrlEncoder().encodeToString(hashBytes).substring(0, 5);
    }

    private int getFullTermCount(File termListFile) {
        return getCountsAndMinFrequency(termListFile).get(0);
    }

    private int getActualTermCount(File termListFile) {
        return getCountsAndMinFrequency(termListFile).get(2);
    }

    private int getMinFrequency(File termListFile) {
        return getCountsAndMinFrequency(termListFile).get(1);
    }

    private List<Integer> getCountsAndMinFrequency(File termListFile) {
        String filename = termListFile.getName();
        // Strips the extension, splits on '-', and returns the last three parts as full count,
        // minimum frequency and actual count, in that list order; counting from the end makes any
        // '-' in the prefix harmless.
        String[] filenameParts = filename.substring(
                0, filename.length() - TERM_LIST_FILE_EXTENSION.length()).split("" + SEPARATOR_CHAR);
        return List.of(Integer.parseInt(filenameParts[filenameParts.length - 3]),
                Integer.parseInt(filenameParts[filenameParts.length - 2]),
                Integer.parseInt(filenameParts[filenameParts.length - 1]));
    }
}
