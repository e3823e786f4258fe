/*
 * Compresses a corpus index folder into a .7z archive in the chosen export folder, as a progress
 * dialog task that reports one step per file. execute builds an archive name, walks the files
 * listed by DirectoryCrawler and writes each one under an entry path that starts with the folder
 * name and uses forward slashes. On success it shows an information alert on the JavaFX thread and
 * returns true. On cancellation or any error it deletes the partly written archive and returns
 * false.
 */
package cynezo.corpus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.HandledException;
import cynezo.util.file.DirectoryCrawler;
import cynezo.util.file.FileUtil;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * Exports a corpus as a .7z archive of its folder, named after the folder and holding it (entries
 * {@code <folder>/<path in folder>}), in the form in which corpora are downloaded from the corpus hub.
 */
public class ExportCorpusTask extends ProgressDialogTask<Boolean> {
    private final Corpus corpus;
    private final File exportDir;

    public ExportCorpusTask(Corpus corpus, File exportDir) {
        super(I18n.getMessage("exportCorpus.heading"), corpus.getDisplayName(), Modality.NONE);
        this.corpus = corpus;
        this.exportDir = exportDir;
    }

    @Override
    protected Boolean execute() {
        File indexDir = corpus.getIndexDir();
        File archiveFile = FileUtil.addNumberToFilenameIfAlreadyExists(new File(exportDir, indexDir.getName() + ".7z"));
        try {
            try (SevenZOutputFile archive = new SevenZOutputFile(archiveFile)) {
                List<File> files = DirectoryCrawler.getAllFiles(indexDir);
                for (int i = 0; i < files.size(); i++) {
                    // Checked before each file, so a cancel takes effect between files. The
                    // HandledException it throws is caught below, and the partial archive is then
                    // deleted.
                    throwHandledExceptionIfCancelled();
                    updateStatusLabel(I18n.getMessage("exportCorpus.compressingFile", i + 1, files.size()));
                    // Progress is the share of files finished before this one: with 4 files, file
                    // 1 shows 0.0 and file 4 shows 0.75.
                    updateProgressBar((double) i / files.size());

                    File file = files.get(i);
                    // For folder myCorpus and file myCorpus\sub\a.txt on Windows, the entry
                    // becomes myCorpus/sub/a.txt, because the platform separator is replaced by
                    // '/'.
                    String entryName = indexDir.getName() + "/"
                            + indexDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                    archive.putArchiveEntry(archive.createArchiveEntry(file, entryName));
                    archive.write(file.toPath());
                    archive.closeArchiveEntry();
                }
            }
            // Reached only after try-with-resources has closed the archive, so the alert names a
            // finished file. runLater moves the alert onto the JavaFX application thread.
            Platform.runLater(() -> Alerter.showAndWait(
                    Alert.AlertType.INFORMATION,
                    I18n.getMessageProperty("exportCorpus.complete", archiveFile.getAbsolutePath())
            ));
            return true;
        } catch (HandledException ignored) {
        } catch (Throwable t) {
            // Any other failure, including I/O errors from reading or compressing, is shown to the
            // user before the cleanup below.
            Alerter.showErrorAndWait(I18n.getMessageProperty("exportCorpus.error", corpus.getDisplayName()), t);
        }

        // Delete the incomplete archive on failure or cancellation
        try {
            Files.deleteIfExists(archiveFile.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
