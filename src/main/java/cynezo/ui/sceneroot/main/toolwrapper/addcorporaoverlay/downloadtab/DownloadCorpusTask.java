/*
 * Downloads a corpus's 7z archive into the corpora directory, extracts it into a new index
 * directory, records the download URL as the index's source, and adds the loaded corpus to the
 * open corpora, reporting progress in the task's dialog. downloadAndExtractIndex runs these steps
 * in that order, and deletes the archive once it has been downloaded, whatever happens afterwards.
 * indexDir is shared state: extraction assigns it, the later steps read it, and the failure path
 * deletes it.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.downloadtab;

import com.google.common.net.UrlEscapers;

import indexmetadata.IndexMetadata;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.Constants;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.FileDownloader;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.DirectoryUtil;
import cynezo.util.HandledException;
import cynezo.util.file.FileUtil;

import milalio.model.DownloadableCorpus;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class DownloadCorpusTask extends ProgressDialogTask<Boolean> {
    private final DownloadableCorpus corpusToDownload;
    
    /**
     * Stays null unless extraction reaches the first entry, which tells the failure path whether
     * there is a directory to delete.
     */
    private File indexDir;
    
    public DownloadCorpusTask(DownloadableCorpus corpusToDownload) {
        super(I18n.getMessage("corpusHub.download.heading"), corpusToDownload.getName(), Modality.NONE);
        
        this.corpusToDownload = corpusToDownload;
    }
    
    @Override
    protected Boolean execute() {
        boolean success = downloadAndExtractIndex();
        
        if(success) {
            // The completion alert is posted to the JavaFX application thread, so the result
            // returns without waiting for the user to dismiss it.
            Platform.runLater(() -> Alerter.showAndWait(
                Alert.AlertType.INFORMATION,
                I18n.getMessageProperty("corpusHub.download.complete")
            ));
        }
        
        return success;
    }
    
    /**
     * Downloads and extracts the index, then loads it
     * @return whether downloading, extracting and loading were successful
     */
    private boolean downloadAndExtractIndex() {
        try {				
            String archiveFilename = corpusToDownload.getFilename();
            // resolveInCorporaDir rejects archive names that resolve outside the corpora directory
            // or to the directory itself.
            File downloadedArchive = resolveInCorporaDir(archiveFilename);

            downloadArchive(archiveFilename, downloadedArchive);
            // deleteArchive runs only after downloadArchive returns; from then on, the archive is
            // removed whether or not extraction, source change and loading succeed.
            try {
                extractIndex(downloadedArchive);
                
                changeSource(indexDir);
                
                loadIndex(indexDir);
            } finally {
                deleteArchive(downloadedArchive);
            }
			
            return true;
        } catch(HandledException ignored) {
        } catch(Throwable t) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("corpusHub.download.errorDownloadingAndExtracting", corpusToDownload.getName()), t);
        }
		
        //Delete the index directory on failure and return false
        if(indexDir != null) {
            deleteIndexDir();
        }
        
        return false;
    }
    
    private void downloadArchive(String archiveFilename, File downloadDestination)
    throws MalformedURLException, HandledException {
        URL archiveUrl = getArchiveUrl(archiveFilename);

        new FileDownloader(this, "").download(archiveUrl, downloadDestination);
    }
    
    private void deleteArchive(File archiveFile) {
        //Delete the archive file
        try {				
            updateStatusLabel(I18n.getMessage("corpusHub.download.deletingArchive"));
            // The value -1.0 is passed while deleting, because no fraction of the work can be
            // reported.
            updateProgressBar(-1.0);
			
            Files.delete(archiveFile.toPath());
        } catch(IOException e) {
            // A deletion failure is only shown, not rethrown, so it cannot turn a successful
            // download into a failure.
            Alerter.showErrorAndWait(
                I18n.getMessageProperty("corpusHub.download.errorDeleting", archiveFile.getAbsolutePath()),
                e
            );
        }
    }
    
    private void extractIndex(File archiveFile)
    throws HandledException {
        throwHandledExceptionIfCancelled();
        
        //Extract files from archive
        try (SevenZFile archive = new SevenZFile(archiveFile)) {				
            extractArchiveFiles(archive);
        } catch(IOException e) {
            // This also catches the path-escape and existing-file errors raised during extraction.
            // Each is shown once, then rethrown as a HandledException so the caller does not alert
            // again.
            Alerter.showErrorAndWait(
                I18n.getMessageProperty("corpusHub.download.errorExtracting", archiveFile.getAbsolutePath()),
                e
            );
            throw new HandledException(e);
        }
    }
    
    private void extractArchiveFiles(SevenZFile archive)
    throws IOException, HandledException {
        //Get total number of files and uncompressed size
        Iterable<SevenZArchiveEntry> entryMetadatas = archive.getEntries();
        // A first pass over the entry metadata counts the entries and sums their sizes, which
        // gives the totals for the "file i of n" label and the progress fraction.
        int numberOfEntries = 0;
        long decompressedSizeInBytes = 0;
        for(SevenZArchiveEntry entryMetadata : entryMetadatas) {
            numberOfEntries++;
            decompressedSizeInBytes += entryMetadata.getSize();
        }
        
        int entryNumber = 1;
        long bytesWritten = 0;
        
        SevenZArchiveEntry entry = archive.getNextEntry();
        // An empty archive fails here, before indexDir is assigned, so cleanup has nothing to
        // delete.
        if(entry == null) {
            Platform.runLater(() -> Alerter.showAndWait(
                Alert.AlertType.ERROR,
                I18n.getMessageProperty("corpusHub.download.archiveIsEmpty")
            ));
            throw new HandledException("7z archive is empty.");
        }
        // The index directory is the top-level folder of the first entry, e.g. bnc/meta.json gives
        // CORPORA_DIR/bnc; FileUtil picks a numbered name when that folder already exists.
        indexDir = FileUtil.addNumberToFilenameIfAlreadyExists(getIndexDir(resolveInCorporaDir(entry.getName())));

        while(entry != null) {
            throwHandledExceptionIfCancelled();
            
            updateStatusLabel(I18n.getMessage("corpusHub.download.extractingFile", entryNumber, numberOfEntries));
            // Adding 0d forces floating-point division: with 3 MB of 12 MB written, the bar shows
            // 0.25.
            updateProgressBar((bytesWritten + 0d) / decompressedSizeInBytes);
            
            // Each entry's top-level folder is swapped for indexDir, so entries under a different
            // top folder still land in indexDir.
            File outputFile = replaceIndexDirInPathOf(resolveInCorporaDir(entry.getName()), indexDir);
            if(!isInside(indexDir, outputFile)) {
                throw new IOException("Path is outside of the index directory: " + entry.getName());
            }
            
            // Bytes are appended, so an existing file would keep its old content ahead of the
            // entry's data; extraction stops instead.
            if(outputFile.exists()) {
                throw new FileAlreadyExistsException(I18n.getMessage("corpusHub.download.fileAlreadyExists", outputFile.getAbsolutePath()));
            }
            
            if(entry.isDirectory()) {
                createDirIfNecessary(outputFile);
            } else {
                File parentFile = outputFile.getParentFile();
                createDirIfNecessary(parentFile);
                
                //Write data to file
                long entryBytesWritten = 0;
                while(entryBytesWritten < entry.getSize()) {
                    //Read from 7z file
                    byte[] outputFileBytes = new byte[(int)Math.min(entry.getSize() - entryBytesWritten, Math.pow(2, 24))];
                    int bytesRead = archive.read(outputFileBytes);
                    if(bytesRead < 0) {
                        throw new IOException("Unexpected end of archive entry: " + entry.getName());
                    }
                    // A read can return fewer bytes than requested, so the buffer is trimmed to
                    // the count actually read before it is appended.
                    outputFileBytes = Arrays.copyOf(outputFileBytes, bytesRead);
            
                    //Append to output file
                    Files.write(
                        outputFile.toPath(),
                        outputFileBytes,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND,
                        StandardOpenOption.WRITE
                    );
                    
                    entryBytesWritten += outputFileBytes.length;
                    bytesWritten += outputFileBytes.length;
                }
            }
            
            entry = archive.getNextEntry();
            entryNumber++;
        }
    }
    
    /**
     * The path is normalised before it is checked, so "../x.7z" throws while "bnc/a.txt" passes.
     */
    private File resolveInCorporaDir(String name)
    throws IOException {
        File file = new File(Constants.CORPORA_DIR, name);
        Path base = Constants.CORPORA_DIR.toPath().toAbsolutePath().normalize();
        Path resolved = file.toPath().toAbsolutePath().normalize();
        if(resolved.equals(base) || !resolved.startsWith(base)) {
            throw new IOException("Path is outside of the corpora directory: " + name);
        }
        return file;
    }
    
    /**
     * Path.startsWith compares whole name elements, so "bnc1" is not inside "bnc", while the
     * directory itself counts as inside.
     */
    private static boolean isInside(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }
    
    /**
     * Example: CORPORA_DIR/bnc/data/a.bin with replacement CORPORA_DIR/bnc1 becomes
     * CORPORA_DIR/bnc1/data/a.bin.
     */
    private File replaceIndexDirInPathOf(File fileInIndex, File replacementIndexDir) {
        String newPath = replacementIndexDir.getAbsolutePath()
            + fileInIndex.getAbsolutePath().substring(getIndexDir(fileInIndex).getAbsolutePath().length());
        
        return new File(newPath);
    }
    
    /**
     * Walks up until the parent is the corpora directory and returns the ancestor just below it,
     * e.g. CORPORA_DIR/bnc/data/a.bin gives CORPORA_DIR/bnc.
     */
    private File getIndexDir(File fileInIndex) {
        File child = fileInIndex;
        File parent = fileInIndex.getParentFile();
        while(!parent.equals(Constants.CORPORA_DIR)) {
            child = parent;
            parent = parent.getParentFile();
        }
        return child;
    }
    
    private void createDirIfNecessary(File dir)
    throws IOException {
        if(!dir.isDirectory()) {
            boolean dirCreated = dir.mkdirs();
            if(!dirCreated) {
                throw new IOException(I18n.getMessage("corpusHub.download.failedToCreateDirectory", dir.getAbsolutePath()));
            }
        }
    }
    
    private void changeSource(File indexDir)
    throws HandledException, IOException {
        throwHandledExceptionIfCancelled();
        
        // The source URL is built exactly as the download URL was.
        new IndexMetadata(indexDir).setSource(getArchiveUrl(corpusToDownload.getFilename()).toExternalForm());
    }
    
    private URL getArchiveUrl(String archiveFilename)
    throws MalformedURLException {
        // The filename is escaped as one path segment, so spaces and slashes are percent-encoded
        // before it is resolved against CORPORA_URL.
        return new URL(
			DownloadTabView.CORPORA_URL,
			UrlEscapers.urlPathSegmentEscaper().escape(archiveFilename)
		);
    }
    
    private void loadIndex(File indexDir)
    throws HandledException {
        try {
            CorporaManager.getCorpora().add(new Corpus(indexDir));
        } catch(IOException | InterruptedException e) {
            // An interruption of a cancelled task raises no alert; I/O errors and interruptions of
            // a running task do.
            if(!(e instanceof InterruptedException) || !isCancelled()) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("corpusHub.download.errorOpening"), e);
            }
            
            throw new HandledException(e);
        }
    }
    
    private void deleteIndexDir() {
        try {
            DirectoryUtil.deleteDir(indexDir);
        } catch(IOException e) {
            // A failure to clean up is only printed, so the caller still returns false.
            e.printStackTrace();
        }
    }
}
