/*
 * Keeps the application-wide registry of corpora under the corpora directory in static lists:
 * finished corpora, unfinished ones, and directories that could not be loaded, sorted as
 * non-corpus, invalid or outdated. load() scans the directory and then attaches a listener that
 * gives each finished corpus without a colour a preset colour. askUserAboutUnloadedCorpora() then
 * asks about each rejected group in turn and offers deletion or updating. reloadCorpus and
 * deleteCorpus keep both observable lists consistent for one index directory, changing them on the
 * FX thread.
 */
package cynezo.corpus;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.util.Pair;

import cynezo.Constants;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ColorUtils;
import cynezo.ui.util.DialogUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.util.BindingUtil;
import cynezo.util.DirectoryUtil;
import milalio.VersionComparator;
import cynezo.util.file.TsvUtil;

public class CorporaManager {

    /**
     * A corpus whose recorded cynezoVersion compares lower than this is put in outdatedCorpora
     * instead of being loaded.
     */
    public static String OLDEST_SUPPORTED_CYNEZO_VERSION = "5.5.1.3";

    /**
     * Ten preset colours handed out by setColorsForUndecidedCorpora to corpora that have no colour
     * yet.
     */
    private static final List<Color> PRESET_COLORS = List.of(
        ColorUtils.hspColor(0.0, 1.0, 0.4),
        ColorUtils.hspColor(30.0, 1.0, 0.4),
        ColorUtils.hspColor(110.0, 1.0, 0.4),
        ColorUtils.hspColor(200.0, 1.0, 0.4),
        ColorUtils.hspColor(240.0, 1.0, 0.4),
        ColorUtils.hspColor(250.0, 1.0, 0.4),
        ColorUtils.hspColor(310.0, 1.0, 0.4),
        ColorUtils.hspColor(0.0, 0.0, 0.2),
        ColorUtils.hspColor(0.0, 0.0, 0.5),
        ColorUtils.hspColor(70.0, 1.0, 0.35)
    );

    /**
     * Finished corpora; observable so that the colour listener and any bound views see additions
     * and removals.
     */
    private static final ObservableList<Corpus> corpora = FXCollections.observableArrayList();
    private static final ObservableList<Corpus> unfinishedCorpora = FXCollections.observableArrayList();
    /**
     * Each outdated directory is paired with the corpus name from its metadata, and that name
     * labels it in the update dialog.
     */
    private static final List<Pair<File, String>> outdatedCorpora = new ArrayList<>();
    /**
     * Filled by loadCorpora and read only by askAboutInvalidCorpora.
     */
    private static final List<File> invalidCorpusDirs = new ArrayList<>();
    private static final List<File> nonCorpusDirs = new ArrayList<>();


    /**
     * Returns false only when the corpora directory cannot be listed. The colour listener is
     * attached only after a successful scan, and it fires once at once, so corpora loaded without
     * a colour get one straight away.
     */
    public static boolean load() {
        boolean loadSuccessful = loadCorpora();
        if (loadSuccessful) {
            BindingUtil.addEagerListenerAndFire(corpora, CorporaManager::setColorsForUndecidedCorpora);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The three questions run in this order, and each waits for its dialog's answer before the
     * next one is asked.
     */
    public static void askUserAboutUnloadedCorpora() {
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            askAboutNonCorpusDirs();
            askAboutInvalidCorpora();
            askAboutOutdatedCorpora();
        });
    }

    public static ObservableList<Corpus> getCorpora() {
        return corpora;
    }

    public static ObservableList<Corpus> getUnfinishedCorpora() {
        return unfinishedCorpora;
    }

    /**
     * Builds the Corpus from disk and puts it in the list that matches its finished state,
     * removing entries for the same directory from the other list. A finished corpus is added only
     * if no finished entry has that directory, so an existing entry is kept. An unfinished one
     * replaces any older unfinished entry.
     */
    public static Corpus reloadCorpus(File indexDir) throws IOException, InterruptedException {
        try {
            Corpus corpus = new Corpus(indexDir);
            PlatformUtil.runOnFxThreadAndWait(() -> {
                if (corpus.isFinished()) {
                    if (corpora.stream().noneMatch(c -> c.getIndexDir().equals(indexDir))) {
                        corpora.add(corpus);
                    }
                    removeUnfinishedCorpora(indexDir);
                } else {
                    unfinishedCorpora.add(corpus);
                    // The identity check keeps the instance just added while dropping stale
                    // entries with equal directories.
                    unfinishedCorpora.removeIf(c -> (c != corpus) && c.getIndexDir().equals(indexDir));
                    removeCorpora(indexDir);
                }
            });
            return corpus;
        } catch (Throwable e) {
            removeCorpora(indexDir);
            removeUnfinishedCorpora(indexDir);
            throw e;
        }
    }

    public static void deleteCorpus(Corpus corpus) throws IOException {
        deleteCorpus(corpus.getIndexDir());
    }

    /**
     * The directory is removed from both lists before it is deleted on disk.
     */
    public static void deleteCorpus(File indexDir) throws IOException {
        removeCorpora(indexDir);
        removeUnfinishedCorpora(indexDir);
        DirectoryUtil.deleteDirWithErrorAlert(indexDir);
    }

    /**
     * Sorts each subdirectory: no metadata.tsv means non-corpus; a missing version or name, or a
     * Corpus constructor that throws, means invalid; an older version means outdated; otherwise it
     * is finished or unfinished. Plain files are ignored. File.list() returns null when the
     * directory cannot be read.
     */
    private static boolean loadCorpora() {
        String[] corporaDirNames = Constants.CORPORA_DIR.list();
        if (corporaDirNames == null) {
            Alerter.showAndWait(Alert.AlertType.ERROR, BindingUtil.concatObservably(
                I18n.getMessageProperty("corporaDir.noAccess", Constants.INSTALLATION_DIR.getAbsolutePath()),
                "\n\n\n")
            );
            return false;
        }
        for (String corpusDirName : corporaDirNames) {
            File corpusDir = new File(Constants.CORPORA_DIR, corpusDirName);
            if (corpusDir.isDirectory()) {
                List<String> cynezoVersionAndName = getCynezoVersionAndName(corpusDir);
                // A null entry marks a key that is absent from metadata.tsv.
                if (cynezoVersionAndName == null) {
                    nonCorpusDirs.add(corpusDir);
                } else if (cynezoVersionAndName.contains(null)) {
                    invalidCorpusDirs.add(corpusDir);
                } else if (VersionComparator.VERSION_COMPARATOR.compare(
                    cynezoVersionAndName.get(0), OLDEST_SUPPORTED_CYNEZO_VERSION) < 0
                ) {
                    outdatedCorpora.add(new Pair<>(corpusDir, cynezoVersionAndName.get(1)));
                } else {
                    try {
                        Corpus corpus = new Corpus(corpusDir);
                        if (corpus.isFinished()) {
                            corpora.add(corpus);
                        } else {
                            unfinishedCorpora.add(corpus);
                        }
                    } catch (Throwable e) {
                        invalidCorpusDirs.add(corpusDir);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Counts how many finished corpora already use each preset colour; colours outside the palette
     * are not counted. Each corpus without a colour gets the least-used preset, and that count is
     * raised at once. For example, with all ten counts at zero, three new corpora get three
     * different colours. Ties are broken by HashMap iteration order.
     */
    private static void setColorsForUndecidedCorpora() {
        Map<Color, Integer> presetColorFrequencies = new HashMap<>(PRESET_COLORS.size());
        for (Color presetColor : PRESET_COLORS) {
            presetColorFrequencies.put(presetColor, 0);
        }
        for (Corpus corpus : corpora) {
            presetColorFrequencies.computeIfPresent(corpus.getColor(), (color, frequency) -> frequency + 1);
        }
        try {
            for (Corpus corpus : corpora) {
                if (corpus.getColor() == null) {
                    Color minFrequencyColor = Collections.min(presetColorFrequencies.entrySet(), Map.Entry.comparingByValue()).getKey();
                    corpus.setColor(minFrequencyColor);
                    presetColorFrequencies.computeIfPresent(minFrequencyColor, (color, frequency) -> frequency + 1);
                }
            }
        } catch (IOException e) {
            // setColor's checked IOException is wrapped because this method runs as a plain
            // listener.
            throw new UncheckedIOException(e);
        }
    }

    private static void askAboutNonCorpusDirs() {
        if (!nonCorpusDirs.isEmpty()) {
            Set<File> dirsToDelete = askMultiCorpusQuestion(
                new InternationalString("corporaDir.nonCorpusDirs.heading"),
                new InternationalString("corporaDir.nonCorpusDirs.body", Constants.CORPORA_DIR),
                nonCorpusDirs,
                File::getName,
                ButtonType.CANCEL
            );
            // A null or empty answer deletes nothing.
            if (dirsToDelete != null && !dirsToDelete.isEmpty()) {
                new DeleteFilesTask(
                    I18n.getMessage("corporaDir.deletingNonCorpusDirs"),
                    dirsToDelete,
                    Modality.NONE
                ).run();
            }
        }
    }

    private static void askAboutInvalidCorpora() {
        if (!invalidCorpusDirs.isEmpty()) {
            Set<File> dirsToDelete = askMultiCorpusQuestion(
                new InternationalString("corporaDir.invalidCorpora.heading"),
                new InternationalString("corporaDir.invalidCorpora.body", Constants.CORPORA_DIR),
                invalidCorpusDirs,
                File::getName,
                ButtonType.CANCEL
            );
            if (dirsToDelete != null && !dirsToDelete.isEmpty()) {
                new DeleteFilesTask(
                    I18n.getMessage("corporaDir.deletingInvalidCorpora"),
                    dirsToDelete,
                    Modality.NONE
                ).run();
            }
        }
    }

    /**
     * Uses OK as the default button, unlike the two deletion questions, which default to CANCEL.
     * Each item is labelled by its corpus name, and the selected pairs go to UpdateCorporaTask.
     */
    private static void askAboutOutdatedCorpora() {
        if (!outdatedCorpora.isEmpty()) {
            Set<Pair<File, String>> corporaToUpdate = askMultiCorpusQuestion(
                new InternationalString("corporaDir.outdatedCorpora.heading"),
                new InternationalString("corporaDir.outdatedCorpora.body", Constants.CORPORA_DIR),
                outdatedCorpora,
                Pair::getValue,
                ButtonType.OK
            );
            if (corporaToUpdate != null && !corporaToUpdate.isEmpty()) {
                new UpdateCorporaTask(corporaToUpdate).run();
            }
        }
    }

    /**
     * Returns null only when metadata.tsv is missing; otherwise it returns the cynezoVersion and
     * name values in that order.
     */
    private static List<String> getCynezoVersionAndName(File corpusDir) {
        File metadataFile = new File(corpusDir, "metadata.tsv");
        if (!metadataFile.isFile()) {
            return null;
        }
        return TsvUtil.readValues(metadataFile, "cynezoVersion", "name");
    }

    /**
     * Waits for the FX thread, so the list is already updated when this returns; directories are
     * matched with File.equals.
     */
    private static void removeCorpora(File indexDir) {
        PlatformUtil.runOnFxThreadAndWait(() -> corpora.removeIf(c -> c.getIndexDir().equals(indexDir)));
    }

    private static void removeUnfinishedCorpora(File indexDir) {
        PlatformUtil.runOnFxThreadAndWait(() -> unfinishedCorpora.removeIf(c -> c.getIndexDir().equals(indexDir)));
    }

    /**
     * Generic so that it serves both File items and (File, name) pairs, with the stringifier
     * giving each item's label. The dialog is built and shown on the FX thread while the caller
     * blocks for the chosen set. If the dialog cannot be built, an empty set is returned, so the
     * caller takes no action.
     */
    private static <T> Set<T> askMultiCorpusQuestion(
        InternationalString title,
        InternationalString message,
        List<T> items,
        Function<T, String> stringifier,
        ButtonType defaultButtonType
    ) {
        return PlatformUtil.getValueFromFxThread(() -> {
            try {
                MultiCorpusQuestionDialog<T> dialog = new MultiCorpusQuestionDialog<>(
                    Modality.NONE, title, message, items, stringifier
                );
                DialogUtil.setDefaultButton(dialog, defaultButtonType);
                return dialog.showAndWait();
            } catch (IOException e) {
                e.printStackTrace();
                return Set.of();
            }
        });
    }

}
