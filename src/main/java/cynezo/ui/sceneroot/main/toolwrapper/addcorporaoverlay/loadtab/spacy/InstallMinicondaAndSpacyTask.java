/*
 * Installs Miniconda into a chosen directory, points it at conda-forge, creates the conda
 * environment named by SpacyManager and installs pip, spaCy and click there, then records the
 * directory in preferences and reloads SpacyManager, all inside a modal progress dialog. execute
 * drives installMinicondaAndSpacy, which picks an installer for the OS and processor, downloads
 * it, and runs it either automatically or, on Windows, with the user's help. It then runs conda
 * commands through ProcessUtil. Between steps, throwInterruptedExceptionIfCancelled lets a cancel
 * stop the run. A failure once the download has started triggers a background uninstall, and the
 * downloaded installer is deleted before and after the attempt.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import cynezo.Constants;
import cynezo.ir.index.dataextraction.TxtUtil;
import cynezo.ir.index.dataextraction.UnrecognizedEncodingException;
import cynezo.preferences.MinicondaPreferences;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.FileDownloader;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.HandledException;
import cynezo.util.NonZeroExitCodeException;
import cynezo.util.ProcessUtil;
import cynezo.util.RegexUtil;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.lucene.util.IOUtils;

/**
 * The result is true only when every install step and the SpacyManager reload have finished; any
 * failure or cancel gives false.
 */
public class InstallMinicondaAndSpacyTask extends ProgressDialogTask<Boolean> {
    /**
     * Base address that every installer URL starts with; the cynezo.minicondaUrl system property
     * can replace this prefix so the same installer file name is fetched from another server.
     */
    private static final String MINICONDA_URL = "https://repo.anaconda.com/miniconda/";

    /**
     * Target prefix of the installation. It is also where the conda runnable, the .condarc file
     * and the uninstaller are looked up, what gets deleted on rollback, and what is saved to
     * preferences.
     */
    private final File installationDir;

    public InstallMinicondaAndSpacyTask(File condaDir) {
        super(I18n.getMessage("installingMiniconda.heading"), "", Modality.APPLICATION_MODAL);
        this.installationDir = condaDir;
    }

    /**
     * HandledException means the failing step already dealt with the user, so false is returned
     * without another alert. An interruption is reported only when it did not come from the user
     * cancelling. The completion alert is queued before the buttons are disabled for the reload.
     */
    @Override
    protected Boolean execute() {
        try {
            installMinicondaAndSpacy();

            PlatformUtil.runNowOrLater(() ->
                    Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("installingMiniconda.completed"))
            );

            disableAllButtons();
            updateStatusLabel(I18n.getMessage("spacyManager.reloading"));
            updateProgressBar(-1);
            SpacyManager.reload();
            return true;
        } catch (HandledException e) {
            return false;
        } catch (InterruptedException e) {
            if (! isCancelled()) Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.interrupted"), e);
            return false;
        } catch (Throwable e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.error"), e);
            return false;
        }
    }

    private void installMinicondaAndSpacy() throws InterruptedException, HandledException, MalformedURLException {
        // Without the system property, the replace leaves the chosen URL unchanged; with it set to
        // another base, only the MINICONDA_URL prefix changes and the installer file name stays
        // the same.
        final URL minicondaInstallerUrl = new URL(getMinicondaInstallerUrl().toString().replace(MINICONDA_URL, System.getProperty("cynezo.minicondaUrl", MINICONDA_URL)));
        // The installer is saved in the application's installation directory under the last
        // segment of the URL path, so a file left there under the same name is removed before
        // downloading.
        final File minicondaInstaller = new File(
                Constants.INSTALLATION_DIR, FilenameUtils.getName(minicondaInstallerUrl.getPath())
        );

        deleteMinicondaInstallerIfExists(minicondaInstaller);

        try {
            downloadMiniconda(minicondaInstallerUrl, minicondaInstaller);
            installAndSetUpMiniconda(minicondaInstaller);

            // The packages are installed in this order, and a failure in one throws
            // HandledException, which skips the rest and the preferences update.
            installPackage("pip", "pip");
            installPackage("spacy", "spaCy");
            installPackage("click", "click");

            // This runs last, so preferences point at the new directory only after every package
            // is in place; a failed run leaves them unchanged.
            updateMinicondaDirInPreferences();
        } catch (Throwable e) {
            // The partial installation is removed on a separate thread so the error can be
            // rethrown at once for execute to report; the finally block still deletes the
            // installer.
            Task.newInstance(this::uninstallMinicondaIfInstalled).runInNewThread();
            throw e;
        } finally {
            deleteMinicondaInstallerIfExists(minicondaInstaller);
        }
    }

    /**
     * Chooses the installer by OS and processor. On macOS and Linux it asks sysctl or uname, and
     * if that command fails it assumes Apple M series or x86_64 respectively. An unsupported
     * processor or OS shows an error alert and throws HandledException, so execute adds nothing.
     */
    private URL getMinicondaInstallerUrl()
            throws HandledException, MalformedURLException, InterruptedException {
        throwInterruptedExceptionIfCancelled();

        if (SystemUtils.IS_OS_WINDOWS) {
            if (getWindowsBitness() == 64) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-py314_26.7.1-1-Windows-x86_64.exe");
            }
            return new URL("https://repo.anaconda.com/miniconda/Miniconda3-latest-Windows-x86.exe");
        } else if (SystemUtils.IS_OS_MAC) {
            String cpuBrand;
            try {
                cpuBrand = ProcessUtil.run("sysctl", "-n", "machdep.cpu.brand_string");
            } catch (IOException | NonZeroExitCodeException e) {
                System.err.println("Failed to identify mac processor architecture. Assuming Apple M series.");
                cpuBrand = "Apple M";
            }
            // Matching is by prefix of the CPU brand string; for example, a brand starting with
            // "Intel" selects the x86_64 installer.
            if (cpuBrand.startsWith("Apple M")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-py314_26.7.1-1-MacOSX-arm64.sh");
            } else if (cpuBrand.startsWith("Intel")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-latest-MacOSX-x86_64.sh");
            } else {
                final ObservableValue<String> errorMessage = I18n.getMessageProperty(
                        "installingMiniconda.incompatibleProcessorBrand", cpuBrand
                );
                PlatformUtil.runNowOrLater(
                        () -> Alerter.showAndWait(Alert.AlertType.ERROR, errorMessage)
                );
                throw new HandledException(errorMessage.getValue());
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            String architecture;
            try {
                architecture = ProcessUtil.run("uname", "-m");
            } catch (IOException | NonZeroExitCodeException e) {
                System.err.println("Failed to identify Linux processor architecture. Assuming AMD64.");
                architecture = "x86_64";
            }
            if (architecture.equals("x86_64")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-py314_26.7.1-1-Linux-x86_64.sh");
            } else if (architecture.startsWith("aarch") || architecture.startsWith("arm")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-py314_26.7.1-1-Linux-aarch64.sh");
            } else if (architecture.startsWith("ppc")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-latest-Linux-ppc64le.sh");
            } else if (architecture.startsWith("s390")) {
                return new URL("https://repo.anaconda.com/miniconda/Miniconda3-latest-Linux-s390x.sh");
            } else {
                final ObservableValue<String> errorMessage = I18n.getMessageProperty("installingMiniconda.incompatibleProcessorArchitecture");
                PlatformUtil.runNowOrLater(
                        () -> Alerter.showAndWait(Alert.AlertType.ERROR, errorMessage)
                );
                throw new HandledException(errorMessage.getValue());
            }
        } else {
            PlatformUtil.runNowOrLater(
                    () -> Alerter.showAndWait(
                            Alert.AlertType.ERROR, I18n.getMessageProperty("installingMiniconda.incompatibleOs")
                    )
            );
            throw new HandledException();
        }
    }

    /**
     * Gives 64 when either PROCESSOR_ARCHITECTURE or PROCESSOR_ARCHITEW6432 equals amd64, ignoring
     * case. Windows sets the second variable for 32-bit processes on a 64-bit system, so a 32-bit
     * JVM still gets the 64-bit installer. Anything else, including unset variables, gives 32.
     */
    private int getWindowsBitness() {
        return "amd64".equalsIgnoreCase(System.getenv("PROCESSOR_ARCHITECTURE"))
                || "amd64".equalsIgnoreCase(System.getenv("PROCESSOR_ARCHITEW6432"))
                ? 64
                : 32;
    }

    private void downloadMiniconda(URL installerUrl, File downloadDestination) throws HandledException {
        // FileDownloader reports its progress in this task's dialog, using the given status
        // prefix.
        new FileDownloader(this, I18n.getMessage("installingMiniconda.downloadingPrefix"))
                .download(installerUrl, downloadDestination);
    }

    /**
     * Process failures become an alert naming the installation directory, followed by
     * HandledException. A user cancel passes through as InterruptedException, while any other
     * interruption is reported and converted to HandledException.
     */
    private void installAndSetUpMiniconda(File minicondaInstaller)
            throws HandledException, InterruptedException {

        try {
            installMiniconda(minicondaInstaller);
            setUpMiniconda();
        } catch (IOException | NonZeroExitCodeException e) {
            Alerter.showErrorAndWait(
                    I18n.getMessageProperty("installingMiniconda.couldNotInstall", installationDir.getAbsolutePath()), e
            );
            throw new HandledException(e);
        } catch (InterruptedException e) {
            if (! isCancelled()) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.interrupted.miniconda"), e);
                throw new HandledException(e);
            } else {
                throw e;
            }
        }
    }

    private void installMiniconda(File minicondaInstaller) throws InterruptedException, HandledException {
        throwInterruptedExceptionIfCancelled();

        updateStatusLabel(I18n.getMessage("installingMiniconda.miniconda"));
        updateProgressBar(-1);

        // The installer is marked executable so that, outside Windows, the shell script can be
        // launched directly as a command.
        minicondaInstaller.setExecutable(true);

        // On Windows, any failure of the automatic run, not only process errors, leads to a yes/no
        // prompt offering a manual install; answering No or closing the prompt throws
        // HandledException without an error alert. On other systems the failure is shown and the
        // run ends.
        try {
            installMinicondaAutomatically(minicondaInstaller);
        } catch (Throwable e) {
            if (SystemUtils.IS_OS_WINDOWS) {
                e.printStackTrace();
                updateStatusLabel(I18n.getMessage("installingMiniconda.awaitingYourResponse"));
                final Optional<ButtonType> result = Alerter.showAndWait(
                        Alert.AlertType.CONFIRMATION,
                        I18n.getMessageProperty("installingMiniconda.manualPrompt.heading"),
                        I18n.getMessageProperty("installingMiniconda.manualPrompt.body"),
                        ButtonType.YES,
                        ButtonType.NO
                );
                if (result.isPresent() && result.get() == ButtonType.YES) {
                    installMinicondaManually(minicondaInstaller);
                } else {
                    throw new HandledException(e);
                }
            } else {
                Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.failed"), e);
                throw new HandledException(e);
            }
        }
    }

    private void installMinicondaAutomatically(File minicondaInstaller)
            throws NonZeroExitCodeException, IOException, InterruptedException {

        // On Windows the installer is launched through "start /wait",
        // so the call blocks until the installer has finished.
        if (SystemUtils.IS_OS_WINDOWS) {
            // /S makes the installer silent, and /D names the target directory.
            ProcessUtil.runWithTempScript("start /wait /min \"Installing Miniconda...\" \""
                    + minicondaInstaller.getAbsolutePath() + "\" /S /InstallationType=JustMe " 
                    + "/AddToPath=0 /RegisterPython=0 "
                    + "/KeepPkgCache=0 /NoRegistry=1 /NoScripts=0 /NoShortcuts=1 "
                    + "/CheckPathLength=1 "
                    + "/D=" + installationDir.getAbsolutePath());
        } else {
            // Runs the installer in batch mode (-b) into the installation directory (-p).
            ProcessUtil.run(
                    "yes".getBytes(StandardCharsets.UTF_8),
                    minicondaInstaller.getAbsolutePath(),
                    "-b",
                    "-p", installationDir.getAbsolutePath()
            );
        }
    }

    /**
     * Runs the same installer command as the automatic path but without /S, so the installer's own
     * window appears while an instructions alert stays open. Success is judged only by whether the
     * conda runnable now exists under installationDir.
     */
    private void installMinicondaManually(File minicondaInstaller) throws InterruptedException, HandledException {
        assert SystemUtils.IS_OS_WINDOWS; // Should only be called if the user is on Windows

        final Alert instructionsAlert = Alerter.show(
                Alert.AlertType.INFORMATION,
                I18n.getMessageProperty("installingMiniconda.manually.heading"),
                I18n.getMessageProperty("installingMiniconda.manually.body")
        );
        updateStatusLabel(I18n.getMessage("installingMiniconda.manually.status"));
        try {
            // See explanation for doing this in installMinicondaAutomatically
            ProcessUtil.runWithTempScript("start /wait /min \"Installing Miniconda...\" \""
                    + minicondaInstaller.getAbsolutePath() + "\" /InstallationType=JustMe "
                    + "/AddToPath=0 /RegisterPython=0 "
                    + "/KeepPkgCache=0 /NoRegistry=1 /NoScripts=0 /NoShortcuts=1 "
                    + "/CheckPathLength=1 "
                    + "/D=" + installationDir.getAbsolutePath());

            if (! SpacyManager.getCondaRunnableFile(installationDir).exists()) {
                Platform.runLater(instructionsAlert::close);
                Alerter.showAndWait(Alert.AlertType.INFORMATION,
                        I18n.getMessageProperty("installingMiniconda.manually.notCompleted")
                );
                throw new HandledException("Miniconda wasn't manually installed.");
            }
        } catch (NonZeroExitCodeException | IOException e) {
            Platform.runLater(instructionsAlert::close);
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.manually.error"), e);
            throw new HandledException(e);
        } finally {
            // On the success path neither the catch block nor the missing-runnable branch has
            // closed the alert, so this check closes it.
            if (instructionsAlert.isShowing()) Platform.runLater(instructionsAlert::close);
        }
    }

    /**
     * The conda config and update steps are best effort: their errors are printed and setup
     * continues, so only environment creation can fail the install. Cancellation is checked before
     * each step.
     */
    private void setUpMiniconda() throws InterruptedException, NonZeroExitCodeException, IOException {
        throwInterruptedExceptionIfCancelled();

        File condaRunnableFile = SpacyManager.getCondaRunnableFile(installationDir);
        condaRunnableFile.setExecutable(true);

        setChannelToCondaForge(condaRunnableFile);

        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("installingMiniconda.updatingConda"));
        try {
            ProcessUtil.run(condaRunnableFile.getAbsolutePath(), "config", "--set", "report_errors", "false");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        throwInterruptedExceptionIfCancelled();
        try {
            ProcessUtil.run(
                    condaRunnableFile.getAbsolutePath(), "config", "--set", "plugins.use_sharded_repodata", "false"
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }

        throwInterruptedExceptionIfCancelled();
        try {
            // "yes" is piped to standard input to answer conda's confirmation prompts, and
            // --override-channels limits the update to conda-forge.
            ProcessUtil.run(
                    "yes".getBytes(StandardCharsets.UTF_8),
                    condaRunnableFile.getAbsolutePath(), "update", "conda", "-c", "conda-forge", "--override-channels"
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }

        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("installingMiniconda.creatingEnvironment"));
        try {
            // The environment name comes from SpacyManager, and the environment is created with
            // Python pinned, fetched from conda-forge only.
            ProcessUtil.run(
                    "yes".getBytes(StandardCharsets.UTF_8),
                    condaRunnableFile.getAbsolutePath(),
                    "create", "-n", SpacyManager.getCondaEnvironmentName(),
                    "python=3.14", "-c", "conda-forge", "--override-channels"
            );
        } catch (NonZeroExitCodeException e) {
            if (e.exitCode != 120) {
                throw e;
            } // Exit code 120 is tolerated
        }
    }

    /**
     * Makes conda-forge the first channel. It edits the .condarc in installationDir; if that file
     * is absent, it uses a source file that conda reports inside installationDir; otherwise it
     * creates the file in installationDir. Every failure is printed and ignored.
     */
    private void setChannelToCondaForge(File condaRunnableFile) {
        updateStatusLabel("Changing conda channels...");

        File condarcFile = new File(installationDir, ".condarc");

        // If there is no .condarc file in the conda directory,
        // print out sources to see if a different
        // .condarc file is used.
        // If one is used, then set that to use conda-forge, else create one in the conda directory.
        if (! condarcFile.exists()) {
            try {
                final String output = ProcessUtil.run(
                        condaRunnableFile.getAbsolutePath(), "config", "--show-sources"
                );
                // The pattern captures the text between "==> " and " <==" at the start of a line,
                // so "==> /opt/c/.condarc <==" yields /opt/c/.condarc. The first such path inside
                // installationDir wins.
                for (String path :
                        RegexUtil.getMatches(output, "(?<=(^|\n)==> )[^\n]+?(?= <==)")) {
                    if (FileUtil.isContainedBy(new File(path), installationDir)) {
                        condarcFile = new File(path);
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            String condarcContent = condarcFile.exists() ? TxtUtil.readString(condarcFile) : "";

            // A missing or empty file starts from a single defaults channel. replaceFirst swaps
            // defaults for conda-forge only when it is the first item after "channels:", so
            // "channels:\n  - defaults\n" becomes "channels:\n  - conda-forge\n"; any other
            // content is written back unchanged.
            condarcContent = condarcContent.isEmpty() ? "channels:\n  - defaults\n" : condarcContent;
            FileUtil.createTextFileFromString(
                    condarcFile, condarcContent.replaceFirst("((^|\n)channels:\\s+- )defaults(?=$|\\s)", "$1conda-forge")
            );
        } catch (IOException | UnrecognizedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs one package into the conda environment at installationDir, with "yes" on standard
     * input; displayName appears only in the status and error messages. Failures show an alert and
     * become HandledException, and a user cancel passes through as InterruptedException.
     */
    private void installPackage(String packageName, String displayName)
            throws HandledException, InterruptedException {
        throwInterruptedExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("installingMiniconda.installingPackage", displayName));
        updateProgressBar(-1);
        try {
            SpacyManager.runInCondaEnvironment(
                    installationDir,
                    "yes".getBytes(StandardCharsets.UTF_8),
                    ProcessUtil.POSSIBLE_CALL_PREFIX
                            + "conda install " + packageName + " -c conda-forge --override-channels"
            );
        } catch (IOException | NonZeroExitCodeException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.installingPackage.failed", displayName), e);
            throw new HandledException(e);
        } catch (InterruptedException e) {
            if (! isCancelled()) {
                Alerter.showErrorAndWait(
                        I18n.getMessageProperty("installingMiniconda.installingPackage.interrupted", displayName), e
                );
                throw new HandledException(e);
            } else {
                throw e;
            }
        }
    }

    private void updateMinicondaDirInPreferences() throws InterruptedException {
        throwInterruptedExceptionIfCancelled();

        updateStatusLabel(I18n.getMessage("installingMiniconda.updatingSettings"));
        updateProgressBar(-1);

        // Read, change only the installation directory, then write back, so the other Miniconda
        // settings are kept.
        MinicondaPreferences minicondaPreferences = PreferencesManager.getMiniconda();
        minicondaPreferences.setInstallationDir(installationDir);
        PreferencesManager.setMiniconda(minicondaPreferences);
    }

    /**
     * A failed delete is reported but not rethrown, so in the finally block it does not replace
     * the install's own error.
     */
    private void deleteMinicondaInstallerIfExists(File minicondaInstaller) {
        if (minicondaInstaller.exists()) {
            try {
                updateStatusLabel(I18n.getMessage("installingMiniconda.deletingInstaller"));
                updateProgressBar(-1);
                Files.delete(minicondaInstaller.toPath());
            } catch (IOException e) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.deletingInstaller.failed"), e);
            }
        }
    }

    /**
     * Rollback that runs on its own thread: it stops Python, runs the Windows uninstaller if
     * present, then recursively deletes whatever remains of installationDir. Any error is shown to
     * the user rather than propagated.
     */
    private void uninstallMinicondaIfInstalled() {
        try {
            killPythonOnWindows();
            runUninstallerIfExists();
    
            if (installationDir.isDirectory()) IOUtils.rm(installationDir.toPath());
        } catch (Throwable e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("installingMiniconda.undoFailed"), e);
        }
    }

    private void killPythonOnWindows() {
        if (SystemUtils.IS_OS_WINDOWS) {
            File pythonRunnableFile = new File(installationDir, "python.exe");
            try {
                ProcessUtil.run("taskkill", "/F", "/IM", pythonRunnableFile.getAbsolutePath());
            } catch (Throwable e) {
                // Doesn't matter if python can't be terminated,
                // that's why we wrap in a try-catch.
            }
        }
    }

    private void runUninstallerIfExists()
            throws NonZeroExitCodeException, IOException, InterruptedException {

        File minicondaUninstaller = new File(installationDir, "Uninstall-Miniconda3.exe");

        if (SystemUtils.IS_OS_WINDOWS && minicondaUninstaller.exists())  {
            // See explanation for doing this in installMinicondaAutomatically
            ProcessUtil.runWithTempScript("start /wait /min \"Uninstalling Miniconda...\" \""
                    + minicondaUninstaller.getAbsolutePath() + "\" /S");
            // Waiting here holds back the recursive delete in uninstallMinicondaIfInstalled until
            // the directory's entry count settles.
            waitUntilDirStopsGettingEmptier();
        }
    }

    // Polls every 10 seconds until the installation directory
    // stops losing entries or is gone
    private void waitUntilDirStopsGettingEmptier() throws InterruptedException {
        // Example: 40 entries, then 12 after ten seconds, then 12 again ends the loop. A growing
        // count keeps polling, and a directory that vanishes gives -1, which also ends it. A
        // missing or empty directory returns without sleeping.
        int entryCount = getInstallationDirEntryCount();
        while (entryCount > 0) {
            Thread.sleep(10000L);
            int prevEntryCount = entryCount;
            entryCount = getInstallationDirEntryCount();
            if (entryCount == prevEntryCount) break;
        }
    }

    // -1 means directory doesn't exist
    private int getInstallationDirEntryCount() {
        // File.list returns null when the path is not a directory or cannot be read.
        String[] entries = installationDir.list();
        return entries == null ? -1 : entries.length;
    }
}
