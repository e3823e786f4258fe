/*
 * Runs the wizard tab where the user picks data files, previews their first rows, chooses or edits
 * an R script, and runs it in Renjin on a background task. Changes to the file selection rebuild
 * the preview list, and choosing a script loads its text into the editor. The run/stop button, the
 * input field and the save-graphic button all follow scriptTask and svgContentProperty, which are
 * shared state set by runScript and cleared by the task's state listener. Console output goes to
 * the text area, typed lines reach the script through rTextChannel, and a finished run's SVG
 * output is shown in the web view. initialize must run before any other method, because it wires
 * these bindings.
 */
package cynezo.ui.sceneroot.main.wizard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker.State;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.script.ScriptEngine;

import cynezo.ui.CyneZoXApplication;
import cynezo.ui.node.BetterMonacoFX;
import cynezo.ui.node.pathchooser.MultiPathChooser;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.TooltipUtil;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

import org.renjin.aether.AetherFactory;
import org.renjin.eval.SessionBuilder;
import org.renjin.script.RenjinScriptEngineFactory;

import static java.lang.Thread.currentThread;
import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.beans.binding.Bindings.createStringBinding;
import static cynezo.Constants.INSTALLATION_DIR;
import static cynezo.ui.sceneroot.main.wizard.ScriptComboBox.CUSTOM_SCRIPT_OPTION;
import static cynezo.ui.util.ButtonUtil.createButton;
import static cynezo.ui.util.PlatformUtil.runNowOrLater;
import static cynezo.ui.util.WebViewUtil.makeUnusedScrollPropagate;
import static cynezo.ui.util.i18n.I18n.getMessage;
import static cynezo.ui.util.i18n.I18n.getMessageProperty;
import static cynezo.util.IoStreamUtil.readUtf8InputStream;
import static cynezo.util.file.DirectoryCrawler.getAllFiles;
import static cynezo.util.file.FileUtil.createTextFileFromString;
import static cynezo.util.file.TsvUtil.readTableColumnHeadings;
import static cynezo.util.file.TsvUtil.readTableWhile;

public class ProcessingTabView implements WizardTabView {
    /**
     * Both directories sit under the installation directory and are created in the static block,
     * so the save dialog and the local-script scan can rely on them.
     */
    private static final File SCRIPTS_DIR = new File(new File(INSTALLATION_DIR, "wizard"), "scripts");
    private static final File SCRIPTS_OUTPUT_DIR = new File(new File(INSTALLATION_DIR, "wizard"), "script-output");
    /**
     * One package loader, resolving from the two listed repositories, is shared by every engine
     * that getScriptEngine builds.
     */
    private static final FixedAetherPackageLoader PACKAGE_LOADER = new FixedAetherPackageLoader(currentThread().getContextClassLoader(), List.of(AetherFactory.renjinRepo(), AetherFactory.mavenCentral()));
    private static final RenjinScriptEngineFactory SCRIPT_ENGINE_FACTORY = new RenjinScriptEngineFactory();
    private static final URL SCRIPT_INFO_URL;
    static {
        try {
            // The system property "cynezo.scriptInfoUrl" overrides the default address; a
            // malformed value makes class initialisation fail with UncheckedIOException.
            SCRIPT_INFO_URL = new URL(System.getProperty("cynezo.scriptInfoUrl", "https://corpus-tool.example/data/r-scripts/wizard/script-info.xml"));
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
        // The result of mkdirs is ignored, so an existing directory and a creation failure look
        // the same here.
        SCRIPTS_DIR.mkdirs();
        SCRIPTS_OUTPUT_DIR.mkdirs();
    }

    @FXML private MultiPathChooser fileSelector;
    @FXML private Label previewsLabel;
    @FXML private VBox tableOptionsVBox;
    @FXML private Label comboBoxContainer;
    @FXML private ScriptComboBox scriptComboBox;
    @FXML private Button saveScriptButton;
    @FXML private BetterMonacoFX scriptEditor;
    @FXML private TextArea outputTextArea;
    @FXML private TextField inputTextField;
    @FXML private Button saveGraphicButton;
    @FXML private WebView graphicsWebView;

    /**
     * Non-null only from runScript until the task reaches a terminal state; isRunningProperty is
     * derived from it.
     */
    private final ObjectProperty<RunRScriptTask> scriptTask = new SimpleObjectProperty<>();
    private final BooleanBinding isRunningProperty = createBooleanBinding(
            () -> scriptTask.get() != null, scriptTask);

    /**
     * Receives the R engine's output, which may be written from the task's thread, so each append
     * is passed to runNowOrLater. The text is copied into a String at once because the caller may
     * reuse cbuf after write returns. flush and close do nothing because each write is already
     * forwarded.
     */
    private final Writer outputTextAreaWriter = new Writer() {
        @Override
        public void write(char[] cbuf, int off, int len) {
            String text = new String(cbuf, off, len);
            runNowOrLater(() -> outputTextArea.appendText(text));
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    /**
     * Returned by getButton; its text and action are bound in initialize.
     */
    private final Button runStopButton = createButton("","run-button");
    /**
     * Set by every editor text change and cleared after a save or after a script is loaded.
     */
    private final BooleanProperty hasUnsavedChanges = new SimpleBooleanProperty(false);
    /**
     * Null while there is no graphic, which keeps the save-graphic button disabled.
     */
    private final StringProperty svgContentProperty = new SimpleStringProperty();

    /**
     * Replaced on each run and null before the first one; putLine is only reachable while a task
     * runs, because the input field is disabled otherwise.
     */
    private RTextChannel rTextChannel;

    @FXML
    public void initialize() {
        // The label shows only when at least one preview exists, and binding managed to visible
        // keeps a hidden label from taking space.
        previewsLabel.visibleProperty().bind(createBooleanBinding(
                () -> !tableOptionsVBox.getChildren().isEmpty(), tableOptionsVBox.getChildren()));
        previewsLabel.managedProperty().bind(previewsLabel.visibleProperty());

        // Rebuilds the previews in the order of getNonDirFilesSelected, reusing existing nodes
        // keyed by the file in their userData, so files that stay selected are not read again and
        // deselected files drop out.
        fileSelector.files.addListener((ListChangeListener<? super File>) change -> {
            Map<File, Node> filePreviews = new HashMap<>();
            tableOptionsVBox.getChildren().forEach(preview -> filePreviews.put((File) preview.getUserData(), preview));
            List<Node> newPreviews = CollectionUtil.map(getNonDirFilesSelected(), file -> filePreviews.computeIfAbsent(file, this::createPreview));
            tableOptionsVBox.getChildren().setAll(newPreviews);
        });

        setUpScriptEditor();

        // Typing is possible only while a script runs.
        inputTextField.disableProperty().bind(isRunningProperty.not());
        // Echoes the line with a "> " prefix before sending it to the script, which reads it
        // through RTextChannel.getLine; the catch exists because Writer.write(String) declares
        // IOException.
        inputTextField.setOnAction(__ -> {
            try {
                outputTextAreaWriter.write("> " + inputTextField.getText() + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            rTextChannel.putLine(inputTextField.getText());
            inputTextField.clear();
        });

        runStopButton.textProperty().bind(BindingUtil.mapToProperty(isRunningProperty,
                (isRunning) -> getMessage(isRunning ? "button.stop" : "button.run")));
        // The action is rebuilt on each scriptTask change, and the stop handler captures that
        // task, so Stop cancels exactly the run that is active.
        runStopButton.onActionProperty().bind(BindingUtil.mapToProperty(scriptTask,
                task -> (task == null) ? e -> runScript() : e -> stopScript(task)));

        // Enabled only after a run has produced and read a graphic.
        saveGraphicButton.disableProperty().bind(svgContentProperty.isNull());

        makeUnusedScrollPropagate(graphicsWebView);
    }

    @Override
    public Button getButton() {
        return runStopButton;
    }

    @FXML
    protected void saveScript() {
        // Only a local script is overwritten in place; a downloadable script or the custom option
        // goes to Save As. If the write fails, the unsaved flag stays set.
        if (scriptComboBox.getActualValue() instanceof LocalScript localScript) {
            File file = localScript.file();
            try {
                createTextFileFromString(file, scriptEditor.getText());
                hasUnsavedChanges.set(false);
            } catch (IOException e) {
                Alerter.showErrorAndWait(getMessageProperty("wizard.couldNotSave", file.getAbsolutePath()), e);
            }
        } else {
            saveScriptAs();
        }
    }

    @FXML
    protected void saveScriptAs() {
        // runNowOrLater keeps the dialog on the FX thread.
        runNowOrLater(() -> {
            FileChooser fileChooser = new FileChooser();
            // Starting in the scripts directory means a script saved there is listed again by the
            // startup scan in setUpScriptEditor.
            fileChooser.setInitialDirectory(SCRIPTS_DIR);
            fileChooser.getExtensionFilters().add(new ExtensionFilter(getMessage("rFileExtension.description"), "*.R"));
            File file = fileChooser.showSaveDialog(CyneZoXApplication.getStage());
            if (file != null) {
                try {
                    createTextFileFromString(file, scriptEditor.getText());
                    // The flag is cleared before setActualValue, so the change filter does not ask
                    // to discard changes that were just saved.
                    hasUnsavedChanges.set(false);
                    LocalScript newLocalScript = new LocalScript(file);
                    // The contains check keeps an overwritten file that is already listed from
                    // being added a second time.
                    if (!scriptComboBox.getActualItems().contains(newLocalScript)) {
                        scriptComboBox.getActualItems().add(newLocalScript);
                    }
                    // Selecting the new script triggers the value listener, which reloads the text
                    // from the saved file and resets the flag.
                    scriptComboBox.setActualValue(newLocalScript);
                    Alerter.showAndWait(AlertType.INFORMATION, getMessageProperty("wizard.script.saved"));
                } catch (IOException e) {
                    Alerter.showErrorAndWait(getMessageProperty("wizard.couldNotSave", file.getAbsolutePath()), e);
                }
            }
        });
    }

    @FXML
    protected void saveGraphic() {
        // The button is disabled while svgContentProperty is null, so the content written here is
        // the last graphic read.
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new ExtensionFilter(getMessage("svgFileExtension.description"), "*.svg"));
        File file = fileChooser.showSaveDialog(CyneZoXApplication.getStage());
        if (file != null) {
            try {
                createTextFileFromString(file, svgContentProperty.get());
                Alerter.showAndWait(AlertType.INFORMATION, getMessageProperty("wizard.graphic.saved"));
            } catch (IOException e) {
                Alerter.showErrorAndWait(getMessageProperty("wizard.couldNotSave", file.getAbsolutePath()), e);
            }
        }
    }

    /**
     * Builds one row of the preview list: a number label and the table, with the file kept as
     * userData so the selection listener can reuse the row.
     */
    private HBox createPreview(File tsvFile) {
        Label numberLabel = new Label();
        numberLabel.setMinWidth(Region.USE_PREF_SIZE);
        TableView<List<?>> table = createPreviewTable(tsvFile);
        HBox preview = new HBox(numberLabel, table);
        preview.setUserData(tsvFile);
        preview.getStyleClass().add("preview");
        HBox.setHgrow(table, Priority.ALWAYS);
        // Shows the 1-based position among the previews, for example "3:" for the third row; it is
        // recomputed on every change to the list, and it reads "0:" while the row is not yet
        // added, because indexOf returns -1.
        numberLabel.textProperty().bind(createStringBinding(
                () -> (CollectionUtil.map(tableOptionsVBox.getChildren(), Node::getUserData).indexOf(tsvFile) + 1) + ":",
                tableOptionsVBox.getChildren()));
        return preview;
    }

    private TableView<List<?>> createPreviewTable(File tsvFile) {
        try {
            AtomicInteger rowCount = new AtomicInteger(0);
            List<String> columnHeadings = readTableColumnHeadings(tsvFile);
            // The counter lets the first ten predicate calls pass and fails from the eleventh on,
            // which limits the preview to ten rows.
            List<List<?>> rows = readTableWhile(tsvFile, __ -> rowCount.incrementAndGet() <= 10);
            TableView<List<?>> table = new TableView<>();
            for (int i = 0; i < columnHeadings.size(); i++) {
                // The loop variable is copied because the lambda can only capture an effectively
                // final value.
                int valueIndex = i;
                table.getColumns().add(createTableColumn(columnHeadings.get(i), values -> values.get(valueIndex)));
            }
            table.getItems().setAll(rows);
            return table;
        } catch (IOException | InterruptedException e) {
            // After the alert the error is rethrown, so it leaves the selection listener and the
            // rebuilt preview list is not applied.
            Alerter.showErrorAndWait(getMessageProperty("wizard.problemAtStartOfDataFile"), e);
            throw new RuntimeException(e);
        }
    }

    private <U> TableColumn<List<?>, U> createTableColumn(String text, Function<List<?>, U> valueExtractor) {
        TableColumn<List<?>, U> column = new TableColumn<>(text);
        column.setReorderable(false);
        // Each cell wraps the row's element at the column's index in a new property, which does
        // not follow later changes to the row list.
        column.setCellValueFactory(cellDataFeatures ->
                new SimpleObjectProperty<>(valueExtractor.apply(cellDataFeatures.getValue())));
        return column;
    }

    private void setUpScriptEditor() {
        // Loads the downloadable-script list from the XML at SCRIPT_INFO_URL. If it fails, the
        // combo box is disabled and the reason goes on the container label's tooltip.
        try (InputStream fileInputStream = SCRIPT_INFO_URL.openStream()) {
            String scriptInfoXml = readUtf8InputStream(fileInputStream);
            scriptComboBox.getActualItems().addAll(
                    new XmlMapper().readValue(scriptInfoXml, DownloadableScripts.class).getScriptList());
        } catch (JsonProcessingException e) {
            scriptComboBox.setDisable(true);
            comboBoxContainer.setTooltip(TooltipUtil.createTooltip(getMessageProperty("wizard.scriptInfo.unparsable")));
        } catch (IOException e) {
            scriptComboBox.setDisable(true);
            comboBoxContainer.setTooltip(TooltipUtil.createTooltip(getMessageProperty("wizard.scriptInfo.downloadFailed")));
        }

        // Local scripts are added whatever the outcome of the download, taking every file
        // getAllFiles returns from the scripts directory.
        scriptComboBox.getActualItems().addAll(CollectionUtil.map(getAllFiles(SCRIPTS_DIR), LocalScript::new));

        // This also fires on the setText calls made when a script is loaded, which is why the
        // value listener resets the flag at its end.
        BindingUtil.addEagerListener(scriptEditor.getTextProperty(), () -> hasUnsavedChanges.set(true));
        BooleanBinding isLocalScript = createBooleanBinding(
                () -> scriptComboBox.getActualValue() instanceof LocalScript, scriptComboBox.actualValueProperty);
        // Save is disabled only for an unchanged local script; for any other choice it stays
        // enabled and leads to Save As.
        saveScriptButton.disableProperty().bind(isLocalScript.and(hasUnsavedChanges.not()));

        // Asks before switching scripts only when there are edits and the current value is still
        // in the list; answering No, or closing the dialog, keeps the current selection.
        scriptComboBox.setActualValueChangeFilter(proposedActualValue -> {
            if (hasUnsavedChanges.get()
                    && scriptComboBox.getActualItems().contains(scriptComboBox.getActualValue())) {
                Optional<ButtonType> result = Alerter.showAndWait(AlertType.CONFIRMATION,
                        getMessageProperty("wizard.script.discardChanges.heading"),
                        getMessageProperty("wizard.script.discardChanges.body"), ButtonType.YES, ButtonType.NO);
                if (result.isPresent() && result.get() == ButtonType.YES) {
                    hasUnsavedChanges.set(false);
                    return true;
                }
                return false;
            }
            return true;
        });

        // Fires at once, so the editor is filled for the initial selection too.
        BindingUtil.addEagerListenerAndFire(scriptComboBox.actualValueProperty, () -> {
            WizardScript script = scriptComboBox.getActualValue();
            // The custom option gets an example that prints a summary of each table, reads a
            // number from the input field, and plots that many random values.
            if (script == CUSTOM_SCRIPT_OPTION) {
                scriptEditor.setText("print(lapply(tables, summary))\nn <- as.numeric(readline(\""
                        + getMessage("wizard.exampleScript.pickANumber") + "\"))\nplot(rnorm(n))\n");
                scriptComboBox.setTooltip(null);
            } else {
                // The script's URI is opened as a URL, so local files and downloads are read the
                // same way.
                try (InputStream scriptInputStream = script.getUri().toURL().openStream()) {
                    scriptEditor.setText(readUtf8InputStream(scriptInputStream));
                    if (script instanceof DownloadableScript downloadableScript) {
                        scriptComboBox.setTooltip(
                                downloadableScript.getDescription() == null ? null
                                        : new Tooltip(downloadableScript.getDescription()));
                    }
                } catch (MalformedURLException e) {
                    Alerter.showErrorAndWait(getMessageProperty("wizard.script.urlInvalid"), e);
                    scriptComboBox.setActualValue(CUSTOM_SCRIPT_OPTION);
                    scriptComboBox.getActualItems().remove(script);
                } catch (IOException e) {
                    // A failed download keeps its entry, while a local file that cannot be opened
                    // is removed; both fall back to the custom option.
                    if (script instanceof DownloadableScript) {
                        Alerter.showErrorAndWait(getMessageProperty("wizard.script.problemDownloading",
                                script.getUri()), e);
                    } else {
                        Alerter.showErrorAndWait(getMessageProperty("wizard.script.problemOpening",
                                ((LocalScript) script).file().getAbsolutePath()), e);
                        scriptComboBox.getActualItems().remove(script);
                    }
                    scriptComboBox.setActualValue(CUSTOM_SCRIPT_OPTION);
                }
            }
            // Reset last, because the setText calls above set the flag through the editor
            // listener.
            hasUnsavedChanges.set(false);
        });
    
        scriptEditor.getEditor().setCurrentLanguage("r");
    }

    private void runScript() {
        // Each run starts with empty output and a new channel, so lines typed for an earlier run
        // are not read, and the graphic from the last run is cleared.
        outputTextArea.clear();
        rTextChannel = new RTextChannel();
        svgContentProperty.set(null);
        graphicsWebView.getEngine().load("");

        String scriptContent = scriptEditor.getText();
        // A new engine per run means no R state carries over between runs, although the package
        // loader is shared.
        ScriptEngine scriptEngine = getScriptEngine();
        scriptEngine.getContext().setWriter(outputTextAreaWriter);

        RunRScriptTask task = new RunRScriptTask(scriptEngine, scriptContent,
                getNonDirFilesSelected(), rTextChannel, SCRIPTS_OUTPUT_DIR);
        // The path is taken before the run so the listener can read and then delete the file once
        // the task ends.
        File graphicsOutputFile = task.getGraphicsOutputFile();

        // Set before the task starts, so the button shows Stop before any state change arrives.
        scriptTask.set(task);
        BindingUtil.addEagerListener(task.stateProperty(), () -> {
            // Events from a task that is no longer current are ignored. On SUCCEEDED, CANCELLED or
            // FAILED the task is cleared, which restores Run and disables input, and any SVG the
            // run wrote is loaded into svgContentProperty and the web view.
            if (scriptTask.get() == task) {
                if (List.of(State.SUCCEEDED, State.CANCELLED, State.FAILED).contains(task.getState())) {
                    scriptTask.set(null);
                    if (graphicsOutputFile.isFile()) {
                        graphicsLoad: {
                            try {
                                svgContentProperty.set(Files.readString(graphicsOutputFile.toPath()));
                                graphicsWebView.getEngine().loadContent(wrapSvgInHtmlPage(svgContentProperty.get()));
                            } catch (IOException e) {
                                Alerter.showErrorAndWait(getMessageProperty("wizard.graphic.couldNotRead"), e);
                                break graphicsLoad;
                            } finally {
                                //noinspection ResultOfMethodCallIgnored
                                graphicsOutputFile.delete();
                            }
                        }
                    }
                }
            }
        });

        task.runInNewThread();
    }

    private ScriptEngine getScriptEngine() {
        return SCRIPT_ENGINE_FACTORY.getScriptEngine(
                new SessionBuilder().withDefaultPackages().setPackageLoader(PACKAGE_LOADER).build());
    }

    private List<File> getNonDirFilesSelected() {
        // Expands each selected directory into the .tsv files getAllFiles returns and keeps plain
        // files whatever their extension. For example, a folder holding a.tsv and notes.txt
        // contributes only a.tsv. distinct drops a file that was reached twice.
        return fileSelector.files.stream()
                .flatMap(file -> file.isDirectory() ? getAllFiles(file).stream().filter(table -> table.getName().endsWith(".tsv")) : Stream.of(file))
                .distinct().toList();
    }

    private String wrapSvgInHtmlPage(String svgContent) {
        // Wraps the SVG in a page that fills the view without scrollbars. On load and on resize,
        // the script sets the viewBox to the union of the top-level children's bounding boxes so
        // the drawing fits the window. For example, boxes (x 10, y 10, w 50, h 20) and (x 0, y 30,
        // w 40, h 40) give the viewBox 0,10,60,60. The first child seeds the box, so the origin is
        // not forced in; with no children the viewBox is 0,0,0,0.
        return """
                <!DOCTYPE html>
                <html>
                    <head>
                        <meta charset="utf-8" />
                        <style>
                            html, body {
                                width: 100%;
                                height: 100%;
                                padding: 0;
                                margin: 0;
                                overflow-x: hidden;
                                overflow-y: hidden;
                            }
                            svg {
                                width: inherit;
                                height: inherit;
                                padding: 0;
                                margin: 0;
                            }
                        </style>
                    </head>
                    <body>
                """ + svgContent + """
                        <script type="text/javascript">
                            resizeViewBox();
                            window.onresize = resizeViewBox;

                            function resizeViewBox() {
                                const svg = document.querySelector("svg");
                                const svgChildren = document.querySelectorAll("svg > *");
                                const bbox = {x1: 0, y1: 0, x2: 0, y2: 0};
                                if (svgChildren.length > 0) {
                                    const firstBBox = svgChildren[0].getBBox();
                                    bbox.x1 = firstBBox.x;
                                    bbox.y1 = firstBBox.y;
                                    bbox.x2 = firstBBox.x + firstBBox.width;
                                    bbox.y2 = firstBBox.y + firstBBox.height;
                                }
                                for (const child of svgChildren) {
                                    const childBBox = child.getBBox();
                                    bbox.x1 = Math.min(bbox.x1, childBBox.x);
                                    bbox.y1 = Math.min(bbox.y1, childBBox.y);
                                    bbox.x2 = Math.max(bbox.x2, childBBox.x + childBBox.width);
                                    bbox.y2 = Math.max(bbox.y2, childBBox.y + childBBox.height);
                                }
                                svg.setAttribute("viewBox", [bbox.x1, bbox.y1, bbox.x2 - bbox.x1, bbox.y2 - bbox.y1]);
                            }
                        </script>
                    </body>
                </html>""";
    }

    private void stopScript(RunRScriptTask task) {
        // Only asks the task to cancel; scriptTask is cleared by the state listener once the task
        // reports CANCELLED.
        task.cancel();
    }
}
