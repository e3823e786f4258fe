package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import cynezo.Constants;
import cynezo.command.CommandInvoker;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.pathchooser.SinglePathChooser;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.InstallMinicondaAndSpacyCommand;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.InstallPymusasCommand;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.HyperlinkUtil;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TextNodeUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.InterruptionChecker;
import cynezo.util.NonZeroExitCodeException;
import cynezo.util.ProcessUtil;
import cynezo.util.RegexUtil;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;

import org.apache.commons.lang3.SystemUtils;

public class SpacyManager {
    public static final File SPACY_DIR = new File(Constants.INSTALLATION_DIR, "spacy");
    private static final File GET_SPACY_INFO_SCRIPT = new File(SPACY_DIR, "spacy-info.py");
    public static final class TaggingProcess {
        private static final File SPACY_TAGGING_SCRIPT = new File(SPACY_DIR, "spacy-tagger.py");
        private final File tempScript;
        private cynezo.util.Process currentOsProcess;
        private long bytesPassedToCurrentProcess;

        /**
         * @param pymusasModel Pass empty if tagging for grammar.
         */
        public TaggingProcess(SpacyModel spacyModel, Optional<SpacyModel> pymusasModel) throws IOException, InterruptedException {
            String commandForConda = ProcessUtil.POSSIBLE_CALL_PREFIX +
                "python \"" + SPACY_TAGGING_SCRIPT.getAbsolutePath() + "\"" +
                " \"" + spacyModel.name + "\"" +
                pymusasModel.map(model -> " \"" + model.name + "\"").orElse("");
            File tempScript = ProcessUtil.createTempScript(getScriptContent(getMinicondaDir(), commandForConda));

            // Don't leave script lying on file system if interrupted during initial process start.
            try {
                this.tempScript = tempScript;
                startNewOsProcess();
            } catch (Throwable t) {
                Files.delete(tempScript.toPath());
                throw t;
            }
        }

        public String tagText(String text) throws IOException, InterruptedException {
            if (text.isEmpty()) return text; // nothing would be sent, and no answer would come
            // The spacy tagger treats \n as the end of a record
            text = text.replace("\n", "\u000B");

            for (int index = 0; index < text.length(); ) {
                InterruptionChecker.throwExceptionIfInterrupted();

                String separator = "\n";
                int nextIndex;
                try {
                    nextIndex = text.offsetByCodePoints(index, 30 * 1_000);
                } catch (IndexOutOfBoundsException e) {
                    nextIndex = text.length();
                }
                if (nextIndex == text.length()) {
                    separator = "\n\n";
                }
                byte[] bytes = (text.substring(index, nextIndex) + separator).getBytes(StandardCharsets.UTF_8);
                ProcessUtil.input(bytes, currentOsProcess);
                bytesPassedToCurrentProcess += bytes.length;
                index = nextIndex;
                InterruptionChecker.throwExceptionIfInterrupted();
            }

            StringBuilder taggedText = new StringBuilder();
            ProcessUtil.readLinesUntilEmptyLine(currentOsProcess).forEach(
                line -> taggedText.append(line.replace("\u000B", "\n"))
            );
            return taggedText.toString();
        }

        public void end() throws IOException, InterruptedException {
            try {
                endOsProcess();
            } finally {
                Files.delete(tempScript.toPath());
            }
        }

        /** Stops the process without waiting for it, as when indexing is cancelled. */
        public void stop() throws IOException {
            ProcessUtil.stop(currentOsProcess);
            Files.deleteIfExists(tempScript.toPath());
        }

        private void startNewOsProcess() throws IOException, InterruptedException {
            if (currentOsProcess != null) {
                endOsProcess();
            }
            currentOsProcess = ProcessUtil.start(tempScript);
            bytesPassedToCurrentProcess = 0;
        }

        private void endOsProcess() throws IOException, InterruptedException {
            currentOsProcess.getOutputStream().close();
            boolean finished = currentOsProcess.waitFor(10, TimeUnit.SECONDS);
            if (finished) {
                int exitCode = currentOsProcess.waitFor();
                if (exitCode != 0) {
                    Alerter.showAndWait(
                            Alert.AlertType.WARNING,
                            I18n.getMessageProperty("tagging.processDidNotTerminateCorrectly", exitCode));
                }
            } else {
                ProcessUtil.stopAndWait(currentOsProcess);
            }
        }
    }

    public static void load() {
        if (!loadingAttempted) {
            checkVersionsAndModels();
        }
    }

    public static void reload() {
        checkVersionsAndModels();
    }

    public static ReadOnlyBooleanProperty getIsLoadingProperty() {
        return isLoadingProperty.getReadOnlyProperty();
    }

    public static boolean isLoading() {
        return isLoadingProperty.get();
    }

    public static File getMinicondaDir() {
        return PreferencesManager.getMiniconda().getInstallationDir();
    }

    public static File getCondaRunnableFile(File minicondaDir) {
        return new File(minicondaDir, SystemUtils.IS_OS_WINDOWS ? "condabin/conda.bat" : "condabin/conda");
    }

    public static String getCondaEnvironmentName() {
        return PreferencesManager.getMiniconda().getCynezoEnvironmentName();
    }

    public static String runInCondaEnvironment(
            String... commandsForCondaEnvironment) throws NonZeroExitCodeException, IOException, InterruptedException {
        return runInCondaEnvironment(getMinicondaDir(), new byte[]{}, commandsForCondaEnvironment);
    }

    public static String runInCondaEnvironment(
            byte[] input,
            String... commandsForCondaEnvironment) throws NonZeroExitCodeException, IOException, InterruptedException {
        return runInCondaEnvironment(getMinicondaDir(), input, commandsForCondaEnvironment);
    }

    public static String runInCondaEnvironment(
            File minicondaDir,
            byte[] input,
            String... commandsForCondaEnvironment) throws NonZeroExitCodeException, IOException, InterruptedException {
        return ProcessUtil.runWithTempScript(
            input,
            getScriptContent(minicondaDir, commandsForCondaEnvironment)
        );
    }

    public static boolean isSpacyInstalled() {
        try {
            return getSpacyVersion() != null;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static String getSpacyVersion() {
        load();
        return spacyVersion;
    }

    public static String getMajorMinorSpacyVersion() {
        return getMajorMinorOfVersion(getSpacyVersion());
    }

    public static boolean isPymusasInstalled() {
        try {
            return getPymusasVersion() != null;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static String getPymusasVersion() {
        load();
        return pymusasVersion;
    }

    public static String getMajorMinorPymusasVersion() {
        return getMajorMinorOfVersion(getPymusasVersion());
    }

    public static String getMajorMinorVersion(boolean forPymusas) {
        return forPymusas ? getMajorMinorPymusasVersion() : getMajorMinorSpacyVersion();
    }

    public static boolean askToInstallMinicondaAndSpacy() {
        assert !Platform.isFxApplicationThread();
        TextFlow textFlow = new TextFlow(
            TextNodeUtil.createTextNode(I18n.getMessageProperty("tagging.needToInstallMiniconda.body")),
            new Text("\n\t•"),
            HyperlinkUtil.createHyperlink("https://legal.anaconda.com/policies/en/?name=offering-specific-terms#miniconda", I18n.getMessageProperty("tagging.minicondaLicense")),
            new Text("\n\t•"),
            HyperlinkUtil.createHyperlink("https://github.com/explosion/spaCy/blob/master/LICENSE", I18n.getMessageProperty("tagging.spacyLicense")),
            TextNodeUtil.createTextNode(I18n.getMessageProperty("tagging.needToInstallMiniconda.continue"))
        );
        Optional<ButtonType> shouldInstall = Alerter.showAndWait(Alert.AlertType.CONFIRMATION, I18n.getMessageProperty("tagging.needToInstallMiniconda.heading"), textFlow, ButtonType.YES, ButtonType.NO);
        if (shouldInstall.isPresent() && shouldInstall.get() == ButtonType.YES) {
            return checkPathThenInstall(getMinicondaDir());
        } else {
            return false;
        }
    }

    public static boolean askToInstallPymusas() {
        assert !Platform.isFxApplicationThread();
        TextFlow textFlow = new TextFlow(
            TextNodeUtil.createTextNode(I18n.getMessageProperty("tagging.needToInstallPymusas.body1")),
            HyperlinkUtil.createHyperlink("https://github.com/UCREL/pymusas/blob/main/LICENSE", I18n.getMessageProperty("tagging.needToInstallPymusas.body2")),
            TextNodeUtil.createTextNode(I18n.getMessageProperty("tagging.needToInstallPymusas.body3"))
        );
        Optional<ButtonType> shouldInstall = Alerter.showAndWait(Alert.AlertType.CONFIRMATION, I18n.getMessageProperty("tagging.needToInstallPymusas.heading"), textFlow, ButtonType.YES, ButtonType.NO);
        if (shouldInstall.isPresent() && shouldInstall.get() == ButtonType.YES) {
            return installPymusas();
        } else {
            return false;
        }
    }

    public static ObservableList<SpacyModel> getModels(boolean forPymusas) {
        return forPymusas ? getPymusasModels() : getSpacyModels();
    }

    public static ObservableList<SpacyModel> getSpacyModels() {
        load();
        return spacyModels;
    }

    public static SpacyModel getSpacyModel(String name) {
        return CollectionUtil.getFirstOrNull(getSpacyModels(), model -> model.name.equals(name));
    }

    public static ObservableList<SpacyModel> getPymusasModels() {
        load();
        return pymusasModels;
    }

    public static SpacyModel getPymusasModel(String name) {
        return CollectionUtil.getFirstOrNull(getPymusasModels(), model -> model.name.equals(name));
    }

    public static void deleteModel(SpacyModel model) {
        assert loaded;
        spacyModels.remove(model);
        pymusasModels.remove(model);
        uninstallModel(model);
    }

    private static final ReadOnlyBooleanWrapper isLoadingProperty = new ReadOnlyBooleanWrapper(false);
    private static boolean loadingAttempted = false;
    private static boolean loaded = false;
    private static String spacyVersion, pymusasVersion;
    private static final ObservableList<SpacyModel> spacyModels = FXCollections.observableArrayList(), pymusasModels = FXCollections.observableArrayList();

    private synchronized static void checkVersionsAndModels() {
        isLoadingProperty.set(true);
        try {
            if (SpacyManager.getCondaRunnableFile(SpacyManager.getMinicondaDir()).exists()) {
                try {
                    String spacyInfo = SpacyManager.runInCondaEnvironment(
                        ProcessUtil.POSSIBLE_CALL_PREFIX + "python \"" + GET_SPACY_INFO_SCRIPT.getAbsolutePath() + "\""
                    );

                    SpacyManager.spacyVersion = spacyInfo.lines().findFirst().orElseThrow();
                    String secondLine = spacyInfo.lines().skip(1).findFirst().orElseThrow();
                    SpacyManager.pymusasVersion = secondLine.equals("null") ? null : secondLine;

                    Map<Boolean, List<SpacyModel>> spacyAndPymusasModels = getSpacyAndPymusasModels(spacyInfo);
                    List<SpacyModel> newSpacyModels = spacyAndPymusasModels.get(true);
                    List<SpacyModel> newPymusasModels = spacyAndPymusasModels.get(false);

                    PlatformUtil.runOnFxThreadAndWait(() -> {
                    if (!newSpacyModels.equals(spacyModels)) {
                        spacyModels.setAll(newSpacyModels);
                    }
                    if (!newPymusasModels.equals(pymusasModels)) {
                        pymusasModels.setAll(newPymusasModels);
                    }
                    });

                    loaded = true;
                } catch (Throwable t) {
                    Alerter.showErrorAndWait(I18n.getMessageProperty("tagging.failedToGetSpacyInfo"), t);
                }
            }
        } finally {
            loadingAttempted = true;
            isLoadingProperty.set(false);
        }
    }

    private static Map<Boolean, List<SpacyModel>> getSpacyAndPymusasModels(String spacyInfo) {
        String majorMinorSpacyVersion = getMajorMinorOfVersion(spacyVersion);
        Map<Boolean, List<SpacyModel>> modelsFound =
                spacyInfo.lines().skip(2).map(str -> {
                    String[] nameAndVersion = str.split(" ");
                    return new SpacyModel(nameAndVersion[0], nameAndVersion[1]);
                }).collect(Collectors.partitioningBy(
                        model -> getMajorMinorOfVersion(model.version).equals(majorMinorSpacyVersion)
                ));
        if (pymusasVersion != null && getMajorMinorOfVersion(pymusasVersion).equals(majorMinorSpacyVersion)) {
            assert modelsFound.get(false).isEmpty();
            List<String> possibleSpacyModelEndings = List.of("_sm", "_md", "_lg", "_trf");
            modelsFound = modelsFound.get(true).stream().collect(Collectors.partitioningBy(model -> {
                int indexOfLastUnderscore = model.name.lastIndexOf('_');
                return indexOfLastUnderscore >= 0 && possibleSpacyModelEndings.contains(model.name.substring(indexOfLastUnderscore));
            }));
        }
        return modelsFound;
    }

    private static final Pattern MAJOR_MINOR_REGEX = Pattern.compile("^[0-9]+\\.[0-9]+(?=\\.)");
    private static String getMajorMinorOfVersion(String version) {
        return RegexUtil.getSoleMatchOrNull(version, MAJOR_MINOR_REGEX);
    }

    private static String getScriptContent(File minicondaDir, String... commandsForCondaEnvironment) {
        String activateEnvironmentCommand;
        if (SystemUtils.IS_OS_WINDOWS) {
            activateEnvironmentCommand =
                    ProcessUtil.POSSIBLE_CALL_PREFIX + "\"" + getCondaRunnableFile(minicondaDir).getAbsolutePath() +
                            "\" activate \"" + getCondaEnvironmentName() + "\"";
        } else {
            File activateRunnableFile = new File(minicondaDir, "bin/activate");
            activateRunnableFile.setExecutable(true);
            activateEnvironmentCommand =
                    ". \"" + activateRunnableFile.getAbsolutePath() + "\" \"" + getCondaEnvironmentName() + "\"";
        }
        // Activate the environment, run the commands, then deactivate it again.
        return activateEnvironmentCommand +
                "\n" + String.join("\n", commandsForCondaEnvironment) +
                "\n" + ProcessUtil.POSSIBLE_CALL_PREFIX + "conda deactivate";
    }

    private static boolean checkPathThenInstall(File proposedInstallationPath) {
        if (minicondaPathIsValid(proposedInstallationPath)) {
            return CommandInvoker.invoke(new InstallMinicondaAndSpacyCommand(proposedInstallationPath));
        }
        // Give option to enter path.
        Label label =
                LabelUtil.createLabel(I18n.getMessageProperty("chooseMinicondaLocation.body"));
        label.setWrapText(true);
        SinglePathChooser pathChooser = new SinglePathChooser(
                SinglePathChooser.ChooserType.DIR,
                proposedInstallationPath == null ? null : proposedInstallationPath.getAbsolutePath(),
                I18n.getMessage("chooseMinicondaLocation.prompt")
        );
        VBox dialogContent = new VBox(
                label,
                pathChooser
        );
        dialogContent.getStyleClass().add("path-chooser-dialog-content");
        Optional<ButtonType> buttonTypeClicked = Alerter.showAndWait(
                Alert.AlertType.NONE,
                I18n.getMessageProperty("chooseMinicondaLocation.heading"),
                dialogContent,
                ButtonType.OK, ButtonType.CANCEL
        );
        if (buttonTypeClicked.isPresent() && buttonTypeClicked.get() == ButtonType.OK) {
            File newProposedPath = pathChooser.getFile();
            if (!minicondaPathIsValid(newProposedPath)) {
                String errorMessage = newProposedPath == null ?
                        I18n.getMessage("chooseMinicondaLocation.noneChosen") :
                        pathContainsInvalidCharacter(newProposedPath) ?
                                I18n.getMessage("chooseMinicondaLocation.invalidCharacter") :
                                newProposedPath.isDirectory() ?
                                        I18n.getMessage("chooseMinicondaLocation.nonEmptyFolder") :
                                        I18n.getMessage("chooseMinicondaLocation.cannotBeCreated");
                Alerter.showAndWait(
                        Alert.AlertType.ERROR,
                        I18n.getMessageProperty("chooseMinicondaLocation.invalid.heading"),
                        I18n.getMessageProperty("chooseMinicondaLocation.invalid.body", errorMessage)
                );
            }
            return checkPathThenInstall(newProposedPath);
        } else {
            return false;
        }
    }

    private static boolean minicondaPathIsValid(File minicondaPath) {
        if (minicondaPath == null || pathContainsInvalidCharacter(minicondaPath)) {
            return false;
        } else if (minicondaPath.isDirectory()) {
            return isDirEmpty(minicondaPath);
        } else {
            return dirExistsOrCanBeCreated(minicondaPath);
        }
    }

    private static boolean pathContainsInvalidCharacter(File file) {
        return file.getAbsolutePath().codePoints().anyMatch(codePoint -> codePoint > 127 || codePoint == ' ');
    }

    private static boolean isDirEmpty(File dir) {
        try (Stream<Path> dirEntries = Files.list(dir.toPath())) {
            return dirEntries.findAny().isEmpty();
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean dirExistsOrCanBeCreated(File dir) {
        return dir != null && (dir.isDirectory() || !dir.exists() && dirExistsOrCanBeCreated(dir.getParentFile()));
    }

    private static boolean installPymusas() {
        return CommandInvoker.invoke(new InstallPymusasCommand());
    }

    private static void uninstallModel(SpacyModel model) {
        try {
            runInCondaEnvironment(ProcessUtil.POSSIBLE_CALL_PREFIX + "pip uninstall -y \"" + model.name + "\"");
        } catch (NonZeroExitCodeException e) {
            throw new RuntimeException("Failed to uninstall model " + model.name + " with pip.");
        } catch (IOException e) {
            throw new UncheckedIOException("There was a problem starting the pip uninstall or reading the output for model " + model.name + ".", e);
        } catch (InterruptedException e) {
            throw new UncheckedInterruptedException("The pip uninstall was interrupted for model " + model.name + ".", e);
        }
    }
}
