package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import indexmetadata.CheckpointFrequency;
import indexmetadata.IndexUserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.index.IndexWritingException;
import cynezo.ir.index.Indexer;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.SavableTextArea;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.CorpusCreationUtil;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.HandledException;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.DirectoryCrawler;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.lucene.util.ThreadInterruptedException;

public class LoadCorpusTask extends ProgressDialogTask<Boolean> {

    private static final ButtonType STOP_BUTTON_TYPE = new ButtonType(
            I18n.getMessage("button.stop"),
            ButtonBar.ButtonData.CANCEL_CLOSE
    );
    private static final ButtonType STOP_AND_DELETE_BUTTON_TYPE = new ButtonType(
            I18n.getMessage("loadCorpus.stopAndDeleteButton"),
            ButtonBar.ButtonData.RIGHT
    );

    protected enum TaskType {
        LOAD,
        RESUME,
        FINISH,
        APPEND
    }

    private final TaskType taskType;
    private final List<File> corpusSources;
    private final File indexDir;
    private final IndexUserInfo indexUserInfo;
    private final SpacyModel spacyModel;
    private final SpacyModel pymusasModel;
    private final Optional<Corpus> corpus;
    private final List<File> filesSkipped;
    private final StringBuilder errorLogBuilder;
    private int totalIntendedCorpusFiles;
    private String statusPrefix;
    private boolean deleteIndexDir = false;

    public LoadCorpusTask(Corpus corpus) {
        this(corpus.getFilesRemaining(),
                corpus.getIndexDir(),
                corpus.getIndexDetails().getIndexUserInfo(),
                null,
                null,
                Optional.of(corpus),
                TaskType.FINISH);
    }

    public LoadCorpusTask(Corpus corpus, SpacyModel spacyModel, SpacyModel pymusasModel) {
        this(corpus.getFilesRemaining(),
                corpus.getIndexDir(),
                corpus.getIndexDetails().getIndexUserInfo(),
                spacyModel,
                pymusasModel,
                Optional.of(corpus),
                TaskType.RESUME);
    }

    public LoadCorpusTask(List<File> corpusSources, Corpus corpus, SpacyModel spacyModel, SpacyModel pymusasModel) {
        this(corpusSources,
                corpus.getIndexDir(),
                corpus.getIndexDetails().getIndexUserInfo(),
                spacyModel,
                pymusasModel,
                Optional.of(corpus),
                TaskType.APPEND);
    }

    public LoadCorpusTask(List<File> corpusSources,
            File indexDir,
            IndexUserInfo indexUserInfo,
            SpacyModel spacyModel,
            SpacyModel pymusasModel) {
        this(corpusSources,
                indexDir,
                indexUserInfo,
                spacyModel,
                pymusasModel,
                Optional.empty(),
                TaskType.LOAD);
    }

    private LoadCorpusTask(List<File> corpusSources,
            File indexDir,
            IndexUserInfo indexUserInfo,
            SpacyModel spacyModel,
            SpacyModel pymusasModel,
            Optional<Corpus> corpus,
            TaskType taskType) {
        super(
                I18n.getMessage("loadCorpus.progress.heading"),
                indexUserInfo.name,
                Modality.NONE,
                STOP_BUTTON_TYPE,
                STOP_AND_DELETE_BUTTON_TYPE
        );

        this.taskType = taskType;
        this.corpusSources = corpusSources;
        this.indexDir = indexDir;
        this.indexUserInfo = indexUserInfo;
        this.spacyModel = spacyModel;
        this.pymusasModel = pymusasModel;
        this.corpus = corpus;
        filesSkipped = new ArrayList<>();
        errorLogBuilder = new StringBuilder();

        corpus.ifPresent(c -> {
            filesSkipped.addAll(c.getFilesSkipped());
            errorLogBuilder.append(c.getErrorLog() == null ? "" : c.getErrorLog());
        });
    }

    @Override
    protected Boolean execute() {
        corpus.ifPresent(c -> c.registerUser(this));

        try {
            Button stopButton = (Button) lookupButton(STOP_BUTTON_TYPE);
            Button stopAndDeleteButton = (Button) lookupButton(STOP_AND_DELETE_BUTTON_TYPE);

            stopButton.addEventFilter(ActionEvent.ACTION, actionEvent -> {
                cancel();
                disableAllButtons();
                updateStatusLabel(I18n.getMessage("loadCorpus.stopping"));
                updateProgressBar(-1);
                actionEvent.consume();
            });

            stopAndDeleteButton.addEventFilter(ActionEvent.ACTION, actionEvent -> {
                deleteIndexDir = true;
                cancel();
                disableAllButtons();
                updateStatusLabel(I18n.getMessage("loadCorpus.stoppingAndDeleting"));
                updateProgressBar(-1);
                actionEvent.consume();
            });

            ButtonBar.setButtonUniformSize(stopButton, false);
            ButtonBar.setButtonUniformSize(stopAndDeleteButton, false);

            boolean corpusLoaded = loadCorpus();

            if (!corpusLoaded)
                updateCorporaManagerAndDeleteIfNecessary();
            else if (filesSkipped.isEmpty())
                Platform.runLater(() -> Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("loadCorpus.completed")));
            else
                Platform.runLater(this::alertCompletedWithFilesSkipped);

            return corpusLoaded;
        } finally {
            corpus.ifPresent(c -> c.unregisterUser(this));
        }
    }

    @Override
    public void updateStatusLabel(String newStatus) {
        String fullStatus = statusPrefix == null ? newStatus : statusPrefix + ":\n" + newStatus;
        super.updateStatusLabel(fullStatus);
    }

    private boolean loadCorpus() {
        updateStatusLabel(I18n.getMessage("loadCorpus.scanningFiles"));
        updateProgressBar(-1);

        List<File> filesToIndex = new ArrayList<>();

        // Addition of corpusSources to the list of files to index
        corpusSources.stream()
                .flatMap(file -> file.isDirectory() ? DirectoryCrawler.getAllFiles(file).stream() : Stream.of(file))
                .distinct()
                .forEach(filesToIndex::add);

        try {
            if (List.of(TaskType.LOAD, TaskType.APPEND).contains(taskType) && filesToIndex.isEmpty()) {
                ObservableValue<String> message = corpusSources.size() == 1
                        ? I18n.getMessageProperty("loadCorpus.noFiles.singular", corpusSources.get(0).getAbsolutePath())
                        : I18n.getMessageProperty("loadCorpus.noFiles.plural");

                Alerter.showAndWait(Alert.AlertType.ERROR, message);
                throw new HandledException(message.getValue());
            } else {
                if (PreferencesManager.getCorpusLoading().getShuffleFiles()) {
                    throwHandledExceptionIfCancelled();
                    updateStatusLabel(I18n.getMessage("loadCorpus.shufflingFiles"));
                    Collections.shuffle(filesToIndex);
                }

                if (taskType == TaskType.LOAD) {
                    totalIntendedCorpusFiles = filesToIndex.size();
                } else {
                    Corpus corpus = this.corpus.orElseThrow();
                    totalIntendedCorpusFiles = corpus.getNumberOfFiles() + corpus.getFilesSkipped().size() + filesToIndex.size();
                }

                index(filesToIndex);

                return true;
            }
        } catch (HandledException ignored) {
        } catch (Throwable e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.errorIndexing"), e);
        }

        return false;
    }

    private void index(List<File> filesToIndex) throws HandledException, InterruptedException {
        updateStatusLabel(I18n.getMessage("newCorpus.initializingIndexer"));

        try (Indexer indexer = new Indexer(this, indexDir, indexUserInfo, spacyModel, pymusasModel)) {
            indexer.setTokenLimit(1_000);

            if (taskType == TaskType.LOAD) {
                createCheckpoint(indexer, filesToIndex);
            } else if (taskType == TaskType.APPEND) {
                // Commit the current state before the existing corpus is replaced
                createCheckpoint(indexer, filesToIndex);
                // Remove the existing corpus and delete its non-essential files
                Corpus corpus = this.corpus.orElseThrow();
                PlatformUtil.runOnFxThreadAndWait(() -> CorporaManager.getCorpora().remove(corpus));
                corpus.deleteNonEssentialFiles();
            }

            if (taskType == TaskType.FINISH)
                skipFiles(filesToIndex);
            else
                indexFiles(indexer, filesToIndex);

            finalizeIndex(indexer);

        } catch (InterruptedException e) {
            throwHandledExceptionIfCancelled();
            throw e;
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("newCorpus.problemInitializingIndexer"), e);
            throw new HandledException(e);
        }
    }

    private void skipFiles(List<File> filesToSkip) {
        filesSkipped.addAll(filesToSkip);
        errorLogBuilder.append("\n\n\n").append(I18n.getMessage("loadCorpus.remainingSkipped"));

        for (File file : filesToSkip)
            errorLogBuilder.append("\n").append(file.getAbsolutePath());
    }

    private void indexFiles(Indexer indexer, List<File> filesToIndex) throws HandledException {
        for (int i = 0; i < filesToIndex.size(); i++) {
            File file = filesToIndex.get(i);

            int tokensIndexed = indexer.getTokensIndexed();
            String croppedFileName = file.getName().length() > 40 ? file.getName().substring(0, 39) + "…" : file.getName();
            statusPrefix = I18n.getMessage("loadCorpus.fileNumber", i + 1, filesToIndex.size()) + "\n" + croppedFileName;

            throwHandledExceptionIfCancelled();
            updateProgressBar((i + 0.0) / filesToIndex.size());

            try {
                indexer.index(file, file.getName());
            } catch (Indexer.CannotIndexFileException e) {
                filesSkipped.add(file);
                errorLogBuilder
                        .append("\n\n\n")
                        .append(I18n.getMessage("loadCorpus.fileSkipped", file.getAbsolutePath()))
                        .append("\n").append(I18n.getMessage("error.message", e.getMessage()))
                        .append("\n").append(ExceptionUtils.getStackTrace(e));
            } catch (InterruptedException | ClosedChannelException e) {
                throwHandledExceptionIfCancelled();
                alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.indexingInterrupted", file.getAbsolutePath()), e);
                throw new HandledException(e);
            } catch (IndexWritingException e) {
                throwHandledExceptionIfCancelled();
                alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.errorWritingToIndex", file.getAbsolutePath()), e);
                throw new HandledException(e);
            } finally {
                statusPrefix = null;
            }

            createCheckpointIfNecessary(indexer, indexer.getTokensIndexed() - tokensIndexed, CollectionUtil.subListFrom(filesToIndex, i + 1));
        }
    }

    private void createCheckpointIfNecessary(Indexer indexer, int tokensJustIndexed, List<File> filesRemaining) throws HandledException {
        CheckpointFrequency checkpointFrequency = indexUserInfo.checkpointFrequency;

        if (checkpointFrequency == null || filesRemaining.isEmpty())
            return;

        double frequency = checkpointFrequency.frequency().doubleValue();

        boolean checkpointNecessary = switch (checkpointFrequency.type()) {
            case PERCENT_TEXTS -> {
                double percentIndexed = 100 * indexer.getFilesIndexed() / (double) totalIntendedCorpusFiles;
                double percentPreviouslyIndexed = 100 * (indexer.getFilesIndexed() - 1) / (double) totalIntendedCorpusFiles;
                int checkpointNumber = (int) Math.floor(percentIndexed / frequency);
                int previousCheckpointNumber = (int) Math.floor(percentPreviouslyIndexed / frequency);
                yield checkpointNumber > previousCheckpointNumber;
            }
            case TOKENS -> {
                int checkpointNumber = (int) Math.floor(indexer.getTokensIndexed() / frequency);
                int previousCheckpointNumber = (int) Math.floor((indexer.getTokensIndexed() - tokensJustIndexed) / frequency);
                yield checkpointNumber > previousCheckpointNumber;
            }
            case TEXTS -> {
                int checkpointNumber = (int) Math.floor(indexer.getFilesIndexed() / frequency);
                int previousCheckpointNumber = (int) Math.floor((indexer.getFilesIndexed() - 1) / frequency);
                yield checkpointNumber > previousCheckpointNumber;
            }
        };

        if (checkpointNecessary)
            createCheckpoint(indexer, filesRemaining);
    }

    private void createCheckpoint(Indexer indexer, List<File> remainingFilesToIndex) throws HandledException {
        try {
            indexer.commit(
                    CollectionUtil.map(filesSkipped, File::toURI),
                    errorLogBuilder.toString(),
                    CollectionUtil.map(remainingFilesToIndex, File::toURI)
            );
        } catch (InterruptedException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.checkpoint.interrupted"), e);
            throw new HandledException(e);
        } catch (ClosedChannelException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.checkpoint.error"), e);
            throw new HandledException(e);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.checkpoint.error"), e);
            throw new HandledException(e);
        }
    }

    private void finalizeIndex(Indexer indexer) throws HandledException {
        if (indexer.getFilesIndexed() == 0) {
            PlatformUtil.runNowOrLater(this::alertAllFilesSkipped);
            throw new HandledException(I18n.getMessage("loadCorpus.noFilesCouldBeProcessed"));
        }

        statusPrefix = I18n.getMessage("newCorpus.finalizingIndex");

        try {
            throwHandledExceptionIfCancelled();
            updateProgressBar(-1);
            indexer.commitAndClose(CollectionUtil.map(filesSkipped, File::toURI), errorLogBuilder.toString());
        } catch (InterruptedException | ThreadInterruptedException | ClosedChannelException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessageProperty("newCorpus.finalizingIndexInterrupted"), e);
            throw new HandledException(e);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("newCorpus.indexCouldNotBeFinalized"), e);
            throw new HandledException(e);
        } finally {
            statusPrefix = null;
        }

        throwHandledExceptionIfCancelled();

        Corpus corpus;

        try {
            updateStatusLabel(I18n.getMessage("newCorpus.addingCorpus"));
            corpus = CorporaManager.reloadCorpus(indexDir);
        } catch (InterruptedException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessageProperty("newCorpus.addingCorpusInterrupted"), e);
            throw new HandledException(e);
        } catch (Throwable e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("loadCorpus.newCorpusUnreadable"), e);
            throw new HandledException(e);
        }

        if (corpus.isFinished())
            CorpusCreationUtil.addLemmaAndLexemeIfPossible(corpus);
    }

    private void updateCorporaManagerAndDeleteIfNecessary() {
        if (deleteIndexDir)
            deleteCorpus();
        else {
            try {
                CorporaManager.reloadCorpus(indexDir);
            } catch (Throwable e) {
                Optional<ButtonType> result = Alerter.showAndWait(
                        Alert.AlertType.CONFIRMATION,
                        I18n.getMessageProperty("loadCorpus.unresumable.heading"),
                        I18n.getMessageProperty("loadCorpus.unresumable.body", indexDir.getAbsolutePath()),
                        ButtonType.YES,
                        ButtonType.NO
                );

                if (result.isPresent() && result.get() == ButtonType.YES)
                    deleteCorpus();
            }
        }
    }

    private void deleteCorpus() {
        try {
            CorporaManager.deleteCorpus(indexDir);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessageProperty("newCorpus.deletingIndexFailed"), e);
        }
    }

    private void alertErrorWithIndexDir(ObservableValue<String> text, Throwable error) {
        Alerter.showErrorAndWait(
                BindingUtil.concatObservably(
                        text,
                        "\n\t",
                        I18n.getMessageProperty("error.indexDirectory", indexDir.getAbsolutePath())
                ),
                error
        );
    }

    private void alertAllFilesSkipped() {
        VBox vBox = getCorpusErrorLogContainer();
        vBox.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("loadCorpus.allFilesSkipped")));

        Alerter.showAndWait(
                Alert.AlertType.ERROR,
                I18n.getMessageProperty("error"),
                vBox
        );
    }

    private void alertCompletedWithFilesSkipped() {
        VBox vBox = getCorpusErrorLogContainer();
        vBox.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty(
                "loadCorpus.completedWithFailures",
                getFilesWereSkippedMessageProperty()
        )));

        Alerter.showAndWait(
                Alert.AlertType.INFORMATION,
                I18n.getMessageProperty("message"),
                vBox
        );
    }

    private VBox getCorpusErrorLogContainer() {
        String filePaths = filesSkipped.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.joining("\n"));
        String errorLog = I18n.getMessage("loadCorpus.errorLogSummary", getFilesWereSkippedMessageProperty().getValue())
                + "\n" + filePaths + "\n\n" + I18n.getMessage("moreInfoBelow") + errorLogBuilder;

        return new SavableTextArea(errorLog);
    }

    private ObservableValue<String> getFilesWereSkippedMessageProperty() {
        return filesSkipped.size() == 1
                ? I18n.getMessageProperty("loadCorpus.fileWasSkipped")
                : I18n.getMessageProperty("loadCorpus.filesWereSkipped", filesSkipped.size());
    }

}
