package cynezo.ui.sceneroot.main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import cynezo.command.Command;
import cynezo.command.CommandHistory;
import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.KeyTrackingScene;
import cynezo.ui.CyneZoXApplication;
import cynezo.ui.Styles;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.pathchooser.SinglePathChooser;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.aboutdialog.AboutDialog;
import cynezo.ui.sceneroot.main.settings.SettingsOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.sceneroot.main.toolwrapper.Searchable;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.wizard.WizardView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CachingList;
import cynezo.util.collection.CollectionUtil;

/**
 * The (fixed) main scene of CyneZo X.
 */
public class MainView {
    /** The CSS class applied to selected tool wrappers. */
    private static final String SELECTED_CLASS = "selected";

    /** The version of the PDF query cheat sheet belonging to the current CyneZo X version. */
    private static final String QUERY_CHEAT_SHEET_VERSION = "6.0.0";

    /** The outer container. */
    @FXML
    private StackPane root;

    /** Holds all nodes in the main scene, excluding overlays. Will be disabled when an overlay is opened. */
    @FXML
    private VBox underlay;

    /** The search field. */
    @FXML
    private QueryField searchField;

    /** The label displaying the description of the last command from the history. */
    @FXML
    private Label activityLabel;

    /** The label displaying information about the current table selection. */
    @FXML
    private Label currentSelectionLabel;

    /**
     * The {@link ToolBar} used for displaying progress and results of headless searches.
     * TODO: Turn this into something more elegant.
     */
    @FXML
    private ToolBar headlessSearchesToolBar;

    /** The {@link SplitPane} consisting of {@link ToolWrapperView}s and other {@link SplitPane}s. */
    @FXML
    private SplitPane toolPane;

    /** The {@link StackPane} containing overlay views. */
    @FXML
    private StackPane overlayContainer;

    /** List of open tools in the tool pane. */
    private final List<ToolWrapperView> toolWrapperViews = new ArrayList<>();

    /**
     * List of currently selected tools.
     * Observable so that the selected corpora binding in the query field can be updated.
     */
    private final ObservableList<ToolWrapperView> selectedToolWrapperViews;


    /** The most recent split pane which was replaced by one of its children in {@link #closeTool(ToolWrapperView)}. */
    private SplitPane previouslyReplacedOnClose;

    /** The node which was shown in place of the split pane after the last close. */
    private Node previousReplacementOnClose;

    /** The last {@link #toolPane} contents before a maximization. */
    private List<Node> toolPaneItemsToRestore;


    /**
     * The extractor makes the list report a change when a selected tool's tool view or that view's
     * corpus changes, not only when tools are added or removed. A tool without a tool view is
     * handled as null.
     */
    public MainView() {
        // Create selected tools list and make it (deeply) observable.
        selectedToolWrapperViews = BindingUtil.createDeeplyObservableList(twv -> {
            return new Observable[]{BindingUtil.mapToCollapsedPropertyHandlingNull(
                twv.getToolViewProperty(),
                Searchable::getCorpusProperty
            )};
        });
    }

    @FXML
    public void initialize() throws IOException {
        // Initialize scene.
        ToolWrapperView initialToolWrapperView = createTool(ToolType.KWIC);
        addToolAsRootAndSelectIt(initialToolWrapperView);
        setWindowCloseToCancelSearches();

        // Add query field bindings.
        InvalidationListener searchFieldPseudoClassUpdater = observable -> searchField.pseudoClassStateChanged(
            Styles.INVALID_PSEUDO_CLASS,
            !searchField.isValid() && !searchField.isEmpty()
        );
        searchField.getIsValidProperty().addListener(searchFieldPseudoClassUpdater);
        searchField.getIsEmptyProperty().addListener(searchFieldPseudoClassUpdater);
        // Keep the query field's selected corpora in sync with the corpora of the selected tools.
        searchField.bindSelectedCorpora(BindingUtil.observableSetFromList(
            BindingUtil.mapObservably(selectedToolWrapperViews, ToolWrapperView::getCorpus)
        ));

        // Show most recent command from the global command history.
        ObservableList<Command> commandHistory = CommandHistory.getHistory();
        // The language pack is a dependency so that the description is translated again on a
        // language switch. An empty history shows an empty string.
        activityLabel.textProperty().bind(
            Bindings.createStringBinding(
                () -> commandHistory.isEmpty() ? "" : CollectionUtil.getFinal(commandHistory).getActivityDescription(),
                commandHistory,
                PreferencesManager.getLanguagePackProperty()
            )
        );

        // Show number of selected rows when a TableView is focused.
        ReadOnlyObjectProperty<Node> focusNodeProperty = BindingUtil.mapToCollapsedPropertyHandlingNull(
            root.sceneProperty(),
            Scene::focusOwnerProperty
        );
        // The selected indices follow whichever node has the focus. Any node that is not a
        // TableView maps to an empty list, so the label clears when the focus leaves a table.
        ObservableList<Integer> selectedIndices = BindingUtil.observableListFrom(BindingUtil.mapToCollapsedProperty(
            focusNodeProperty,
            node -> node instanceof TableView<?> table
                ? BindingUtil.mapToProperty(table.selectionModelProperty(), selectionModel -> selectionModel.getSelectedIndices())
                : new SimpleObjectProperty<>(List.of())
        ));
        currentSelectionLabel.textProperty().bind(Bindings.createStringBinding(
            () -> {
                // Indices are zero-based and shown one-based. With no selection, or when the focus
                // is not on a table, the label text is null.
                if (selectedIndices.isEmpty()) {
                    return null;
                } else if (selectedIndices.size() == 1) {
                    return I18n.getMessage(
                        "tableSelection.singleRow",
                        StatisticsFormatter.formatInteger(selectedIndices.get(0) + 1)
                    );
                } else if (CollectionUtil.getFinal(selectedIndices) == selectedIndices.get(0) + selectedIndices.size() - 1) {
                    return I18n.getMessage(
                        "tableSelection.rowRange",
                        StatisticsFormatter.formatInteger(selectedIndices.get(0) + 1),
                        StatisticsFormatter.formatInteger(CollectionUtil.getFinal(selectedIndices) + 1)
                    );
                } else {
                    return I18n.getMessage("tableSelection.rowCount", StatisticsFormatter.formatInteger(selectedIndices.size()));
                }
            },
            selectedIndices,
            PreferencesManager.getLanguagePackProperty()
        ));

        // Hide `headlessSearchesToolBar` when empty to save space.
        headlessSearchesToolBar.managedProperty().bind(Bindings.isEmpty(headlessSearchesToolBar.getItems()).not());
        // The toolbar shows only while it holds at least one headless search control.
        headlessSearchesToolBar.visibleProperty().bind(headlessSearchesToolBar.managedProperty());

        // Don't occupy space when the overlay container is empty.
        overlayContainer.visibleProperty().bind(overlayContainer.managedProperty());
    }

    /**
     * Display an overlay over this view.
     *
     * @param overlay  The {@link Parent} to display. Must have the correct {@code StyleClass} to style correctly.
     */
    public void setOverlay(Parent overlay) {
        // Disabling the underlay keeps input away from the main view while an overlay is open.
        underlay.setDisable(true);
        // setAll replaces any previous overlay, so at most one is ever shown.
        overlayContainer.getChildren().setAll(overlay);
        overlayContainer.setManaged(true); // Make room for the overlay.
        // The overlay is closed by removing the child from this view's `overlayContainer`.
    }

    /**
     * Close the current overlay on this view. ASSUMPTION: At most one may be open at the same time.
     */
    public void removeOverlay() {
        underlay.setDisable(false);
        overlayContainer.getChildren().clear();
        overlayContainer.setManaged(false); // Don't take up extra space when empty.
    }

    /**
     * Maximize a {@link ToolWrapperView} by temporarily using only it in {@link #toolPane}.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to maximize.
     */
    public void maximizeTool(ToolWrapperView toolWrapperView) {
        // The items are copied before addToolAsRootAndSelectIt clears toolPane. Otherwise the
        // layout to restore would be lost.
        toolPaneItemsToRestore = new ArrayList<>(toolPane.getItems());
        addToolAsRootAndSelectIt(toolWrapperView);
    }

    /**
     * Restores the {@link #toolPane} contents to the state before the last maximization and gives focus to {@code
     * toolWrapperView}.
     *
     * @param toolWrapperView  The restored {@link ToolWrapperView} to select afterwards.
     */
    public void restoreTool(ToolWrapperView toolWrapperView) {
        // Emptying toolPane first detaches the maximized wrapper before the stored layout is put
        // back.
        toolPane.getItems().setAll();
        // Deep copy stored split pane items so that subsequent changes won't modify the now removed objects.
        for (int i = 0; i < toolPaneItemsToRestore.size(); i++) {
            Node item = toolPaneItemsToRestore.get(i);
            if (item instanceof SplitPane) {
                toolPaneItemsToRestore.set(i, deepCopySplitPane((SplitPane) item));
            }
        }
        toolPane.getItems().setAll(toolPaneItemsToRestore);
        // restoreTool must follow a maximizeTool. The stored items are used once and then dropped,
        // so a second restore without a new maximize has nothing to iterate.
        toolPaneItemsToRestore = null;
        setToolSelection(toolWrapperView);
    }

    /**
     * Remove a {@link ToolWrapperView} from this view, promoting its {@link ToolWrapperView#getRoot() root}'s
     * sibling. Closing the only tool in the {@link #toolPane} replaces it with a plus button.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to hide.
     */
    public void closeTool(ToolWrapperView toolWrapperView) {
        Node toolWrapper = toolWrapperView.getRoot();
        SplitPane toolContainer = ((SplitPane) toolWrapper.getParent().getParent());

        // Deselect the tool, no matter what.
        deselectTool(toolWrapperView);

        // If the root SplitPane is closed, store this (will later create a copy).
        if (toolContainer == toolPane) {
            previouslyReplacedOnClose = toolPane;
            previousReplacementOnClose = null;
            setToolPaneContentsToPlusButton();
        } else {
            // Find the other node in toolContainer and promote that.
            for (Node item : toolContainer.getItems()) {
                if (item != toolWrapper) {
                    previouslyReplacedOnClose = toolContainer;
                    previousReplacementOnClose = item;
                    replaceSplitPaneItem(toolContainer, item);
                }
            }
        }

        toolWrapperViews.remove(toolWrapperView);
    }

    /**
     * Reverts the last call to {@link #closeTool(ToolWrapperView)}.
     *
     * @param toolWrapperView  The identical {@link ToolWrapperView} which was closed before.
     */
    public void undoCloseTool(ToolWrapperView toolWrapperView) {
        Node toolWrapper = toolWrapperView.getRoot();

        // This branch restores a closed root tool. Because closeTool dropped it from
        // toolWrapperViews, it must be registered again before it goes back into toolPane.
        if (previousReplacementOnClose == null && previouslyReplacedOnClose == toolPane) {
            registerToolWrapperView(toolWrapperView);
            toolPane.getItems().setAll(toolWrapper);
        } else if (previousReplacementOnClose == null) {
            // Only one close is recorded, so a second undo, or an undo after another close, ends
            // up here and changes nothing.
            System.err.println("Invalid: tried to undo a close that is not recorded.");
        } else {
            registerToolWrapperView(toolWrapperView);
            // previousReplacementOnClose is the promoted sibling, which now sits where the split
            // pane was. It is swapped for a new SplitPane with the recorded pane's items and
            // orientation, so the closed wrapper returns on its original side.
            replaceSplitPaneItem(previousReplacementOnClose, copySplitPane(previouslyReplacedOnClose));
        }

        // The recorded close is consumed either way.
        previouslyReplacedOnClose = null;
        previousReplacementOnClose = null;
    }

    /**
     * Registers a new {@link ToolWrapperView} in this {@link MainView}.
     *
     * @param newToolWrapperView  The newly created {@link ToolWrapperView}.
     */
    public void registerToolWrapperView(ToolWrapperView newToolWrapperView) {
        // No duplicate check is made, so each wrapper must be registered once per time it is open.
        toolWrapperViews.add(newToolWrapperView);
    }

    /**
     * Creates a new root tool and gives focus to it.
     *
     * @param toolType  The {@link ToolType} to instantiate.
     * @throws IOException from {@link ControlledFxml} if the construction of the new tool fails.
     */
    public void createRootToolAndSelectIt(ToolType toolType) throws IOException {
        ToolWrapperView newToolWrapperView = createTool(toolType);
        addToolAsRootAndSelectIt(newToolWrapperView);
    }

    /**
     * Creates a new tool, adds it, and gives focus to it.
     *
     * @param toolType                The tool type to instantiate.
     * @param existingToolWrapperView The tool to add the new one to.
     * @param side                    The side to insert the new tool to, relative to the existing tool.
     * @return The newly created tool wrapper.
     * @throws IOException from {@link ControlledFxml} if the construction of the new tool fails.
     */
    public ToolWrapperView createToolAndSelectIt(
        ToolType toolType,
        ToolWrapperView existingToolWrapperView,
        Side side
    ) throws IOException {
        // The new tool takes over the corpus of the tool it is placed next to.
        ToolWrapperView newToolWrapperView = createTool(toolType, existingToolWrapperView.getCorpus());
        addToolAndSelectIt(existingToolWrapperView, newToolWrapperView, side);
        return newToolWrapperView;
    }


    /**
     * Adds a tool in to a given side of the existing tool.
     *
     * @param existingToolWrapper The tool wrapper to which the new tool is added.
     * @param newToolWrapper      The tool wrapper to be added.
     * @param side                The side to which the new tool wrapper will be added.
     */
    // TODO: Make private, taking a pier instead of its wrapper?
    public void addTool(Node existingToolWrapper, Node newToolWrapper, Side side) {
        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.HORIZONTAL);
        // The cases fall through on purpose. TOP and BOTTOM switch the pane to vertical and then
        // share the item order of LEFT and RIGHT. LEFT and RIGHT keep the horizontal orientation
        // set just above. The new tool comes first for TOP and LEFT, and second for BOTTOM and
        // RIGHT.
        switch (side) {
            case TOP:
                splitPane.setOrientation(Orientation.VERTICAL);
            case LEFT:
                splitPane.getItems().addAll(newToolWrapper, existingToolWrapper);
                break;
            case BOTTOM:
                splitPane.setOrientation(Orientation.VERTICAL);
            case RIGHT:
                splitPane.getItems().addAll(existingToolWrapper, newToolWrapper);
                break;
        }

        // Replace the original wrapper by the new split pane.
        replaceSplitPaneItem(existingToolWrapper, splitPane);
    }


    /**
     * Toggles the selection state of {@code toolWrapperView}.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to toggle.
     */
    public void toggleSelectionOfTool(ToolWrapperView toolWrapperView) {
        if (selectedToolWrapperViews.contains(toolWrapperView)) {
            deselectTool(toolWrapperView);
        } else {
            addToToolSelection(toolWrapperView);
        }
    }

    /**
     * Replace the current selection with the given {@link ToolWrapperView}, making it selected.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to select.
     */
    public void setToolSelection(ToolWrapperView toolWrapperView) {
        deselectAllTools();
        addToToolSelection(toolWrapperView);
    }

    /**
     * Checks whether the given {@link ToolWrapperView} is the only one this {@link MainView} holds.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to check.
     * @return Whether {@code toolWrapperView} is the only tool open in this {@link MainView}.
     */
    public boolean isOnlyTool(ToolWrapperView toolWrapperView) {
        // The size check also requires that toolWrapperViews holds no duplicate of the tool.
        return toolWrapperViews.size() == 1 && toolWrapperViews.contains(toolWrapperView);
    }

    /**
     * Checks whether a {@link Searchable} tool of the given type is open in this {@link MainView}.
     *
     * @param toolType  The {@link ToolType} to check for occurrences of.
     * @return Whether any {@link ToolWrapperView#getToolView() tool} of the given {@link ToolType} is currently open.
     */
    public boolean isToolOpen(ToolType toolType) {
        return toolWrapperViews.stream().anyMatch((toolWrapperView) -> {
            // A wrapper without a tool type maps to null, so it never matches a non-null toolType.
            return toolWrapperView.getToolType().orElse(null) == toolType;
        });
    }

    /**
     * Get all {@link Searchable} {@link ToolWrapperView}s in this {@link MainView} that use the given {@link Corpus}.
     *
     * @param corpus  The {@link Corpus} used by the {@link ToolWrapperView}s to find.
     * @return All {@link ToolWrapperView}s which {@link Searchable#getCorpus() use} {@code corpus}, in order of opening.
     */
    public List<ToolWrapperView> getToolWrappersUsingCorpus(Corpus corpus) {
        // Corpora are compared by identity, and the result keeps the order of toolWrapperViews.
        return CollectionUtil.filter(toolWrapperViews, toolWrapperView -> toolWrapperView.getCorpus() == corpus);
    }

    /**
     * Execute a headless search.
     *
     * @param headlessSearch  The {@link HeadlessSearch} representation of the search to execute.
     */
    public void runHeadlessSearch(HeadlessSearch headlessSearch) {
        HeadlessSearchControl searchControl = new HeadlessSearchControl(headlessSearch);
        // The control is added before the command starts, so it sees every state change.
        headlessSearchesToolBar.getItems().add(searchControl);
        headlessSearch.stateProperty().addListener(observable -> {
            // The control leaves the toolbar once the search reaches any terminal state. The
            // listener stays on the search afterwards.
            if (List.of(Worker.State.SUCCEEDED, Worker.State.CANCELLED, Worker.State.FAILED).contains(headlessSearch.getState())) { // TODO: Job#isDone?
                headlessSearchesToolBar.getItems().remove(searchControl);
            }
        });
        // The command runs on its own thread, so the blocking alert below does not hold up the
        // search.
        CommandInvoker.invokeInNewThread(headlessSearch.getCommand()); // TODO: Use an Executor (will create a thread pool)?
        Alerter.showAndWait(
            Alert.AlertType.INFORMATION,
            I18n.getMessageProperty("headlessSearch.started.heading"),
            I18n.getMessageProperty("headlessSearch.started.body")
        );
    }

    /**
     * Runs the query in the selected tools, headlessly if the shortcut key is held down.
     *
     * @throws IOException from {@link #guiSearch()}.
     * @see #guiSearch()
     */
    @FXML
    protected void search() throws IOException {
        // root must sit in a KeyTrackingScene, or this cast fails. Holding the shortcut key picks
        // a headless search.
        if (((KeyTrackingScene) root.getScene()).isKeyDown(KeyCode.SHORTCUT)) {
            headlessSearch();
        } else {
            guiSearch();
        }
    }

    /**
     * Opens the CQL cheat sheet in a web browser.
     */
    @FXML
    protected void openCheatSheet() {
        // The PDF name combines the cheat sheet version with the current language pack, so each
        // language needs its own file.
        CyneZoXApplication.openInWebBrowser(
            "https://cheatsheets.example/data/materials/Cheatsheet_"
                + QUERY_CHEAT_SHEET_VERSION
                + "_" + PreferencesManager.getLanguagePack().toString() + ".pdf"
        );
    }

    /**
     * Opens a wizard in an overlay over the app window.
     *
     * @throws IOException from {@link ControlledFxml}.
     */
    @FXML
    protected void openWizard() throws IOException {
        ControlledFxml<WizardView, Parent> wizard = new ControlledFxml<>(WizardView.class, "Wizard.fxml");
        // The controller is set up before its root is shown as an overlay.
        wizard.getController().setUp(this);
        setOverlay(wizard.getRoot());
    }

    /**
     * Opens the settings editor in an overlay over the app window.
     *
     * @throws IOException from {@link ControlledFxml}.
     */
    @FXML
    protected void openSettings() throws IOException {
        ControlledFxml<SettingsOverlayView, Parent> overlay = new ControlledFxml<>(SettingsOverlayView.class, "SettingsOverlay.fxml");
        overlay.getController().setUp(this);
        setOverlay(overlay.getRoot());
    }

    /**
     * Saves the results of the currently selected tools to a directory of choice.
     */
    @FXML
    protected void saveSelectedResults() {
        // Only tools for which isSavable is true are saved. If none qualify, an alert is shown
        // instead of a folder chooser.
        List<ToolWrapperView> selectedToolWrapperViewsWithResults = CollectionUtil.filter(
            selectedToolWrapperViews, ToolWrapperView::isSavable
        );
        if (selectedToolWrapperViewsWithResults.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("saveSelectedTools.noResults"));
        } else {
            saveResults(selectedToolWrapperViewsWithResults);
        }
    }

    /**
     * Saves all results to a directory of choice.
     */
    @FXML
    protected void saveAllResults() {
        List<ToolWrapperView> toolWrapperViewsWithResults = CollectionUtil.filter(toolWrapperViews, ToolWrapperView::isSavable);
        if (toolWrapperViewsWithResults.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("saveAllTools.noResults"));
        } else {
            saveResults(toolWrapperViewsWithResults);
        }
    }

    /**
     * Shows the about dialog.
     *
     * @throws IOException When failing to load the dialog.
     */
    @FXML
    protected void showAboutDialog() throws IOException {
        new AboutDialog().showAndWait();
    }

    /**
     * Create a new Tool with the default corpus.
     *
     * @param toolType  The {@link ToolType} to instantiate.
     * @return The new {@link ToolWrapperView}.
     * @throws IOException from {@link ControlledFxml} if the construction of the new tool fails.
     */
    private ToolWrapperView createTool(ToolType toolType) throws IOException {
        // The first corpus from CorporaManager is the default, so at least one corpus must exist.
        return createTool(toolType, CorporaManager.getCorpora().get(0));
    }

    /**
     * Create a tool with the given corpus.
     *
     * @param toolType  The {@link ToolType} to instantiate.
     * @param corpus    The corpus to use.
     * @return The newly created tool wrapper.
     * @throws IOException from {@link ControlledFxml} if the construction of the new tool fails.
     */
    private ToolWrapperView createTool(ToolType toolType, Corpus corpus) throws IOException {
        ControlledFxml<ToolWrapperView, Parent> toolWrapper = new ControlledFxml<>(
            ToolWrapperView.class,
            "ToolWrapper.fxml"
        );
        ToolWrapperView toolWrapperView = toolWrapper.getController();
        // The tool gets its owner and corpus before its tool type is set. The new wrapper is
        // always registered, even if the caller never places it in toolPane.
        toolWrapperView.setUp(this, corpus);
        toolWrapperView.setToolType(toolType);
        registerToolWrapperView(toolWrapperView);
        return toolWrapperView;
    }

    /**
     * Makes closing the {@link #root}'s {@link Window} close all tools and destroy all caches.
     */
    private void setWindowCloseToCancelSearches() {
        // A window may be attached after the scene, so the close handler is installed either at
        // once or when the window arrives. The asserts expect root to get a scene once and the
        // scene to get a window once.
        root.sceneProperty().addListener((observableScene, oldScene, newScene) -> {
            assert oldScene == null;
            if (newScene.getWindow() == null) {
                newScene.windowProperty().addListener((observableWindow, oldWindow, newWindow) -> {
                    assert oldWindow == null;
                    // setOnCloseRequest replaces any handler set before.
                    newWindow.setOnCloseRequest(this::closeToolsAndDestroyCaches);
                });
            } else {
                newScene.getWindow().setOnCloseRequest(this::closeToolsAndDestroyCaches);
            }
        });
    }

    /**
     * Close all {@link ToolWrapperView}s in {@link #toolWrapperViews} and destroy all {@link CachingList} caches.
     *
     * @param windowEvent  The {@link WindowEvent} that caused the application to exit. Ignored.
     */
    @SuppressWarnings("unused")
    private void closeToolsAndDestroyCaches(WindowEvent windowEvent) {
        // This loops over a copy so that removals from toolWrapperViews while tools close do not
        // disturb the loop.
        List<ToolWrapperView> toolWrapperViewsToClose = new ArrayList<>(toolWrapperViews);
        for (ToolWrapperView toolWrapperView : toolWrapperViewsToClose) {
            toolWrapperView.closeTool();
        }
        // Caches are destroyed only after every tool has been closed.
        CachingList.destroyCaches();
    }

    /**
     * Sets the contents of {@link #toolPane} to a plus button for creating a new root tool.
     */
    private void setToolPaneContentsToPlusButton() {
        Button plusButton = new Button();
        plusButton.getStyleClass().add("icon-button");
        plusButton.setGraphic(new FontSizeFontIcon("fas-plus"));
        // only capture events over the button
        plusButton.setPickOnBounds(false);
        plusButton.setOnAction(actionEvent -> {
            new ToolPickerPopup().show(plusButton, toolType -> {
                CommandInvoker.invoke(new CreateRootToolCommand(this, toolType));
            });
        });
        HBox hBox = new HBox(plusButton);
        hBox.setAlignment(Pos.CENTER);
        toolPane.getItems().setAll(hBox);
    }

    /**
     * Replaces the current content of the {@link #toolPane} with the given {@link ToolWrapperView}, making it
     * selected.
     *
     * @param newToolWrapperView  The {@link ToolWrapperView} to make the root tool.
     * @see #setToolPaneContentsToPlusButton()
     */
    private void addToolAsRootAndSelectIt(ToolWrapperView newToolWrapperView) {
        // Clearing first leaves exactly one item, the new root wrapper, in toolPane.
        toolPane.getItems().clear();
        toolPane.getItems().add(newToolWrapperView.getRoot());
        setToolSelection(newToolWrapperView);
    }

    /**
     * Adds a newly created {@link ToolWrapperView} next to an existing one in this {@link MainView}, making the new one
     * selected.
     *
     * @param existingToolWrapperView  The tool wrapper to which the new tool is added.
     * @param newToolWrapperView       The tool wrapper to be added.
     * @param side                     The side to which the new tool wrapper will be added.
     */
    private void addToolAndSelectIt(
        ToolWrapperView existingToolWrapperView,
        ToolWrapperView newToolWrapperView,
        Side side
    ) {
        addTool(existingToolWrapperView.getRoot(), newToolWrapperView.getRoot(), side);
        setToolSelection(newToolWrapperView);
    }

    /**
     * Replaces {@code splitPaneItem} with {@code newItem} in the {@link SplitPane} containing it.
     *
     * @param splitPaneItem  The non-divider {@link SplitPane} item to replace, whose parents' parent must be the
     *                       {@link SplitPane} to replace the item in.
     * @param newItem        The {@link Node} to replace {@code splitPaneItem} with.
     */
    private void replaceSplitPaneItem(Node splitPaneItem, Node newItem) {
        // SplitPane wraps each item in an internal content node, so the grandparent is the
        // SplitPane itself. This only holds once the item is shown in a skinned SplitPane.
        // Otherwise the cast or the null parent makes this call throw.
        SplitPane toolContainer = ((SplitPane) splitPaneItem.getParent().getParent());
        ObservableList<Node> items = toolContainer.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Node does not override equals, so this is an identity match; only the first match is
            // replaced.
            if (items.get(i).equals(splitPaneItem)) {
                items.set(i, newItem);
                return;
            }
        }
        throw new IllegalArgumentException("Node " + splitPaneItem + " is not a child of " + toolContainer + ".");
    }

    /**
     * Deselects a specific {@link ToolWrapperView}.
     *
     * @param toolWrapperView  The {@link ToolWrapperView} to deselect.
     */
    private void deselectTool(ToolWrapperView toolWrapperView) {
        // When the tool is not selected, deselecting does nothing, so closeTool can call it
        // unconditionally.
        int index = selectedToolWrapperViews.indexOf(toolWrapperView);
        if (index != -1) {
            removeSelectedClass(toolWrapperView.getRoot());
            selectedToolWrapperViews.remove(index);
        }
    }

    /**
     * Adds a specific {@link ToolWrapperView} to the currently selected tools.
     */
    private void addToToolSelection(ToolWrapperView toolWrapperView) {
        addSelectedClass(toolWrapperView.getRoot());
        selectedToolWrapperViews.add(toolWrapperView);
    }

    /**
     * Deselects all selected {@link ToolWrapperView}s.
     */
    private void deselectAllTools() {
        // Style classes are removed before the list is cleared, since the loop needs the old
        // entries.
        for (ToolWrapperView toolWrapperView : selectedToolWrapperViews) {
            removeSelectedClass(toolWrapperView.getRoot());
        }
        selectedToolWrapperViews.clear();
    }

    /**
     * Run a headless search.
     */
    private void headlessSearch() {
        if (selectedToolWrapperViews.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("search.noToolSelected"));
        } else {
            // One output directory is shared by all selected tools, and a null result means the
            // user cancelled.
            File outputDir = askForOutputDir(null);
            if (outputDir != null) {
                // Run the query in all selected tools.
                String queryString = searchField.getCorrectedText(); // TODO: Add to search history automatically?
                for (ToolWrapperView toolWrapperView : selectedToolWrapperViews) {
                    toolWrapperView.headlessSearch(List.of(queryString), outputDir);
                }
            }
        }
    }

    /**
     * Displays a {@link javafx.scene.control.Dialog} requesting information for the output path of a headless search on
     * all {@link #selectedToolWrapperViews}, repeating on invalid output paths.
     *
     * @param proposedPath  The proposed output path. Will be used to prefill the {@link SinglePathChooser}'s text
     *                      field.
     * @return The output directory, or {@code null} if the dialog was cancelled.
     */
    private File askForOutputDir(File proposedPath) {
        // Request where to save results.
        Label label = LabelUtil.createLabel(I18n.getMessageProperty("headlessSearch.chooseAFolder.body"));
        label.setWrapText(true);
        SinglePathChooser pathChooser = new SinglePathChooser(
            SinglePathChooser.ChooserType.DIR,
            proposedPath == null ? null : proposedPath.getAbsolutePath(),
            I18n.getMessage("resultsFolder") // TODO: Figure out a better name?
        );
        VBox dialogContent = new VBox(label, pathChooser);
        dialogContent.getStyleClass().add("path-chooser-dialog-content");
        Optional<ButtonType> buttonTypeClicked = Alerter.showAndWait(
            Alert.AlertType.NONE,
            I18n.getMessageProperty("headlessSearch.chooseAFolder.heading"),
            dialogContent,
            ButtonType.OK,
            ButtonType.CANCEL
        );
        // An empty Optional, such as when the dialog is closed without a button, counts as a
        // cancel.
        if (buttonTypeClicked.isPresent() && buttonTypeClicked.get() == ButtonType.OK) {
            File newProposedPath = pathChooser.getFile();
            if (isValidDir(newProposedPath)) {
                return newProposedPath;
            } else {
                String errorMessage = newProposedPath == null
                    ? I18n.getMessage("headlessSearch.invalidFolder.noneSelected")
                    : I18n.getMessage("headlessSearch.invalidFolder.isNotAFolder");
                Alerter.showAndWait(
                    Alert.AlertType.ERROR,
                    I18n.getMessageProperty("headlessSearch.invalidFolder.heading"),
                    I18n.getMessageProperty("headlessSearch.invalidFolder.body", errorMessage)
                );
                // Each invalid choice asks again, prefilled with the rejected path, until a
                // directory is chosen or the dialog is cancelled.
                return askForOutputDir(newProposedPath);
            }
        } else {
            return null;
        }
    }

    /**
     * This method checks if the path exists and is a directory.
     */
    private boolean isValidDir(File path) {
        // A null path and a path that does not exist both count as invalid.
        return path != null && path.isDirectory();
    }

    /**
     * Run a query in all currently selected tools.
     *
     * @throws IOException from {@link ToolWrapperView#search(String)}.
     */
    private void guiSearch() throws IOException {
        if (selectedToolWrapperViews.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("search.noToolSelected"));
        } else {
            // Run the query in all selected tools.
            String queryString = searchField.getCorrectedText();
            for (ToolWrapperView toolWrapperView : selectedToolWrapperViews) {
                toolWrapperView.search(queryString);
            }
        }
    }

    /**
     * Asks which directory to save the results of {@code toolWrapperViewsToSave}, then saves them there.
     *
     * @param toolWrapperViewsToSave  The {@link ToolWrapperView}s to save.
     */
    private void saveResults(List<ToolWrapperView> toolWrapperViewsToSave) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // A cancelled chooser returns null, so nothing is saved and no completion message appears.
        File outputDir = directoryChooser.showDialog(root.getScene().getWindow());
        if (outputDir != null) {
            for (ToolWrapperView toolWrapperView : toolWrapperViewsToSave) {
                toolWrapperView.saveResults(outputDir);
            }
            Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("save.done"));
        }
    }


    /**
     * Add a CSS class that shows that a tool is selected to the given {@link Node}.
     *
     * @param node The node to add the class to.
     */
    private void addSelectedClass(Node node) {
        if (node != null) {
            node.getStyleClass().add(SELECTED_CLASS);
        }
    }

    /**
     * Removes the CSS class that shows that a tool is selected from the given {@link Node}.
     *
     * @param node The node to remove the class from.
     */
    private void removeSelectedClass(Node node) {
        if (node != null) {
            node.getStyleClass().remove(SELECTED_CLASS);
        }
    }

    private SplitPane deepCopySplitPane(SplitPane splitPane) {
        List<Node> items = splitPane.getItems();
        for (int i = 0; i < items.size(); i++) {
            Node item = items.get(i);
            if (item instanceof SplitPane) {
                // This replaces the nested panes inside the passed split pane's own item list
                // before that list is copied. The stored structure is therefore changed in place,
                // and leaf nodes are shared rather than copied.
                items.set(i, deepCopySplitPane((SplitPane) item));
            }
        }
        SplitPane newSplitPane = new SplitPane(items.toArray(Node[]::new));
        newSplitPane.setOrientation(splitPane.getOrientation());
        return newSplitPane;
    }

    private SplitPane copySplitPane(SplitPane splitPane) {
        // This copy is shallow: nested split panes and wrappers are reused as they are.
        SplitPane newSplitPane = new SplitPane(splitPane.getItems().toArray(Node[]::new));
        newSplitPane.setOrientation(splitPane.getOrientation());
        return newSplitPane;
    }
}
