/*
 * Wraps one analysis tool in a frame. The frame holds the current ToolView's root in the underlay,
 * an optional overlay above it, a maximize/restore button, a tool switcher icon, four edge plus
 * buttons that fade in as the mouse nears an edge, and edge drop areas for dragging a tool into
 * another position. Most user actions go through CommandInvoker as command objects that are given
 * this wrapper. isMaximized is shared state that most drag, click and plus-button handlers check,
 * and they do nothing while it is true. FXML calls initialize, then setUp must run before
 * setToolType, which reads initialCorpus and installs the first tool.
 */
package cynezo.ui.sceneroot.main.toolwrapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Scale;
import javafx.stage.Window;
import javafx.util.Duration;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.MainView;
import cynezo.ui.sceneroot.main.ToolPickerPopup;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollToolView;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicToolView;
import cynezo.ui.sceneroot.main.toolwrapper.texttool.TextToolView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.WordsToolView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.ImageViewUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;

import org.kordamp.ikonli.fontawesome5.FontAwesomeRegular;

public class ToolWrapperView {
    
    /**
     * Style class added to all four edge drop areas while another tool is dragged over this one,
     * and removed again by deactivateDropAreas.
     */
    private static final String ACTIVE_DROP_AREA_CLASS = "active-drop-area";
    /**
     * Style class for the empty Pane put into splitPane to preview where a dragged tool would
     * land.
     */
    private static final String PLACEHOLDER_TOOL_CLASS = "placeholder-tool";
    
    /**
     * Clipboard format that, together with TOOL_DRAG_MESSAGE, marks a drag as a tool move, so
     * drags of any other content never light up the drop areas.
     */
    private static final DataFormat TOOL_DATA_FORMAT = new DataFormat("uk.ac.lancs.cass.cynezo-x.tool");
    private static final String TOOL_DRAG_MESSAGE = "tool";
    
    /**
     * Pixel cap on the drag image width; startToolDragAndDrop also caps it at a third of the
     * window size.
     */
    private static final int DRAG_VIEW_MAX_WIDTH = 300;
    
    @FXML private StackPane root;
    @FXML private SplitPane splitPane;
    @FXML private StackPane mainContent;
    @FXML private StackPane underlay;
    @FXML private Pane topDragArea;
    @FXML private Pane rightDragArea;
    @FXML private Pane bottomDragArea;
    @FXML private Pane leftDragArea;
    @FXML private Pane overlayContainer;
    @FXML private ImageView toolSwitcherImageView;
    @FXML private Button maximizeButton;
    @FXML private FontSizeFontIcon maximizeIcon;
    @FXML private StackPane addToolStackPane;
    @FXML private Button topPlus;
    @FXML private Button rightPlus;
    @FXML private Button bottomPlus;
    @FXML private Button leftPlus;
    
    /**
     * True while this tool fills the main view; the maximize icon, its tooltip and the add-tool
     * pane are all bound to it.
     */
    private final BooleanProperty isMaximized = new SimpleBooleanProperty(false);
    /**
     * Holds the current tool controller, which is null until the first setToolType; the delegating
     * getters below dereference it without a check, so they need a tool to be set.
     */
    private final ReadOnlyObjectWrapper<ToolView> toolViewProperty = new ReadOnlyObjectWrapper<>(null);
    
    private MainView mainView;
    /**
     * Used only for the first tool; later switches carry over the corpus of the tool being
     * replaced.
     */
    private Corpus initialCorpus;
    
    /**
     * Set by setOverlay and reset to null only by removeOverlay; while it is non-null the underlay
     * is disabled.
     */
    private ToolOverlayView overlayView = null;
    
    /**
     * Last requested visibility of each plus button, compared with the new value so a fade plays
     * only when the visibility actually changes.
     */
    private boolean topPlusShowing = false;
    private boolean rightPlusShowing = false;
    private boolean bottomPlusShowing = false;
    private boolean leftPlusShowing = false;
    
    /**
     * One reusable transition per plus button, played forwards to fade in and backwards to fade
     * out.
     */
    private FadeTransition topPlusFadeIn;
    private FadeTransition rightPlusFadeIn;
    private FadeTransition bottomPlusFadeIn;
    private FadeTransition leftPlusFadeIn;
    
    @FXML
    public void initialize() throws IOException {
        // A filter runs before child controls see the click, so a plain click selects this tool
        // even if the tool's content consumes it; the handler on the next line runs only for
        // clicks nobody consumed and handles shortcut-click toggling.
        mainContent.addEventFilter(MouseEvent.MOUSE_CLICKED, this::handleToolClick);
        mainContent.addEventHandler(MouseEvent.MOUSE_CLICKED, this::handleUnconsumedToolClick);
        
        // Icon side is 12 times the zoom factor, e.g. a zoom of 1.5 gives an 18 by 18 icon.
        toolSwitcherImageView.fitWidthProperty().bind(PreferencesManager.getZoomProperty().multiply(12));
        toolSwitcherImageView.fitHeightProperty().bind(PreferencesManager.getZoomProperty().multiply(12));
        
        maximizeButton.setOnAction(actionEvent -> {
            // The command is picked from the current state: restore when maximized, maximize
            // otherwise.
            CommandInvoker.invoke(isMaximized.get() ? new RestoreToolCommand(this) : new MaximizeToolCommand(this));
        });
        
        maximizeIcon.iconCodeProperty().bind(
            Bindings.createObjectBinding(() -> {
                return isMaximized.get() ? FontAwesomeRegular.findByDescription("far-window-restore") : FontAwesomeRegular.findByDescription("far-window-maximize");
            }, isMaximized)
        );
        
        maximizeButton.tooltipProperty().bind(
            Bindings.createObjectBinding(() -> {
                return isMaximized.get() ? TooltipUtil.createTooltip(I18n.getMessageProperty("button.restoreTool.tooltip")) : TooltipUtil.createTooltip(I18n.getMessageProperty("button.maximizeTool.tooltip"));
            }, isMaximized)
        );
        
        // Hides the edge plus buttons while maximized, so no tool can be added beside a maximized
        // one.
        addToolStackPane.visibleProperty().bind(isMaximized.not());
        
        topPlusFadeIn = createFadeIn(topPlus);
        rightPlusFadeIn = createFadeIn(rightPlus);
        bottomPlusFadeIn = createFadeIn(bottomPlus);
        leftPlusFadeIn = createFadeIn(leftPlus);
        
        // Filters rather than handlers, so moves and exits are seen even over child controls that
        // consume them.
        mainContent.addEventFilter(MouseEvent.MOUSE_MOVED, this::handleToolMouseMove);
        mainContent.addEventFilter(MouseEvent.MOUSE_EXITED, this::handleToolMouseExit);
        
        // Reloads the switcher icon at the new zoom size and resets the background.
        PreferencesManager.getZoomProperty().addListener(observable -> setToolIconAndBackground());
    }
    
    public void setUp(MainView mainView, Corpus initialCorpus) {
        this.mainView = mainView;
        this.initialCorpus = initialCorpus;
    }
    
    public Optional<ToolType> getToolType() {
        return getToolView() == null ? Optional.empty() : Optional.of(getToolView().getToolType());
    }
    
    /**
     * Switching keeps the corpus: the old tool's corpus is read before that tool is shut down and
     * its overlay closed, and the new tool is set up with it.
     */
    public void setToolType(final ToolType toolType) throws IOException {
        Corpus corpus = initialCorpus;
        
        ToolView toolView = getToolView();
        if (toolView != null) {
            corpus = toolView.getCorpus();
            
            toolView.shutdown();
            
            closeOverlayIfOpen();
        }
        
        // Each branch loads the tool's FXML, gives the controller this wrapper and the corpus, and
        // yields it; as a switch expression over the enum it must cover every ToolType constant,
        // as getToolNameForImagePath must too.
        toolViewProperty.set(
            switch (toolType) {
                case KWIC -> {
                    ControlledFxml<KwicToolView, Parent> kwicTool = new ControlledFxml<>(KwicToolView.class, "KwicTool.fxml");
                    KwicToolView kwicToolView = kwicTool.getController();
                    kwicToolView.setUp(this, corpus);
                    yield kwicToolView;
                }
                case GRAPHCOLL -> {
                    ControlledFxml<GraphCollToolView, Parent> graphCollTool = new ControlledFxml<>(GraphCollToolView.class, "GraphCollTool.fxml");
                    GraphCollToolView graphCollToolView = graphCollTool.getController();
                    graphCollToolView.setUp(this, corpus);
                    yield graphCollToolView;
                }
                case WORDS -> {
                    ControlledFxml<WordsToolView, Parent> wordsTool = new ControlledFxml<>(WordsToolView.class, "WordsTool.fxml");
                    WordsToolView wordsToolView = wordsTool.getController();
                    wordsToolView.setUp(this, corpus);
                    yield wordsToolView;
                }
                case TEXT -> {
                    ControlledFxml<TextToolView, Parent> textTool = new ControlledFxml<>(TextToolView.class, "TextTool.fxml");
                    TextToolView textToolView = textTool.getController();
                    textToolView.setUp(this, corpus);
                    yield textToolView;
                }
            }
        );
        
        // Must follow the property update, because the icon and background paths come from the new
        // tool's type.
        setToolIconAndBackground();
        
        // setAll replaces the old tool's root, so the underlay only ever holds the current tool.
        underlay.getChildren().setAll(getToolView().getRoot());
    }
    
    public Node getRoot() {
        return root;
    }
    
    public MainView getMainView() {
        return mainView;
    }
    
    public ReadOnlyObjectProperty<ToolView> getToolViewProperty() {
        return toolViewProperty.getReadOnlyProperty();
    }
    
    public ToolView getToolView() {
        return toolViewProperty.get();
    }
    
    /**
     * Delegates to the current tool; like the methods below, it needs setToolType to have run.
     */
    public Corpus getCorpus() {
        return getToolView().getCorpus();
    }
    
    public String getQueryString() {
        return getToolView().getQueryString();
    }
    
    public void search(String queryString) throws IOException {
        getToolView().search(queryString);
    }

    public void headlessSearch(List<String> queryStrings, File outputDir) {
        getToolView().headlessSearch(queryStrings, outputDir);
    }
    
    /**
     * Reports only the tool's own results; an overlay's results are not considered here.
     */
    public boolean isSavable() {
        return getToolView().hasSavableResults();
    }
    
    /**
     * Saves the tool's results, then the overlay's as well, but only when the overlay implements
     * Savable and reports savable results.
     */
    public void saveResults(File outputDir) {
        getToolView().saveResults(outputDir);
        if (overlayView != null){
            if (overlayView instanceof Savable savableOverlayView) {
                if (savableOverlayView.hasSavableResults()) {
                    savableOverlayView.saveResults(outputDir);
                }
            }
        }
    }
    
    /**
     * Disabling the underlay blocks input to the tool while the overlay shows, and setAll keeps at
     * most one overlay node.
     */
    public void setOverlay(ToolOverlayView overlayView, Parent overlay) {
        this.overlayView = overlayView;
        underlay.setDisable(true);
        overlayContainer.getChildren().setAll(overlay);
    }
    
    /**
     * Does nothing when no overlay is open; this method itself does not reset the overlayView
     * field.
     */
    public void closeOverlayIfOpen() {
        if (overlayView != null) {
            overlayView.cancelAndClose();
        }
    }
    
    /**
     * Reverses setOverlay: re-enables the tool and forgets the overlay.
     */
    public void removeOverlay() {
        underlay.setDisable(false);
        overlayContainer.getChildren().clear();
        overlayView = null;
    }
    
    @FXML
    public void openToolPicker() {
        // The popup is anchored on the switcher icon; the picked type is applied through
        // SwitchToolCommand.
        new ToolPickerPopup().show(toolSwitcherImageView, toolType -> {
            CommandInvoker.invoke(new SwitchToolCommand(toolType, this));
        });
    }
    
    @FXML
    public void closeTool() {
        CommandInvoker.invoke(new CloseToolCommand(this));
    }
    
    /**
     * Each edge plus opens a picker anchored at its own button and passes the matching side on to
     * CreateToolCommand.
     */
    @FXML
    protected void createToolAbove() {
        createTool(Side.TOP, topPlus);
    }
    
    @FXML
    protected void createToolToRight() {
        createTool(Side.RIGHT, rightPlus);
    }
    
    @FXML
    protected void createToolBelow() {
        createTool(Side.BOTTOM, bottomPlus);
    }
    
    @FXML
    protected void createToolToLeft() {
        createTool(Side.LEFT, leftPlus);
    }
    
    @FXML
    protected void startToolDragAndDrop() {
        // Dragging is refused while maximized or when this is the only tool in the main view.
        if (!isMaximized.get() && !mainView.isOnlyTool(this)) {
            // start drag-and-drop using the root node of this view as the drag source
            Dragboard dragboard = root.startDragAndDrop(TransferMode.MOVE);
            
            ClipboardContent content = new ClipboardContent();
            content.put(TOOL_DATA_FORMAT, TOOL_DRAG_MESSAGE);
            dragboard.setContent(content);
            
            Window window = root.getScene().getWindow();
            
            // Example: a 1200 by 900 window and 800 by 600 content give limits of min(300, 400) =
            // 300 wide and 300 high, so the scale is min(1, min(0.375, 0.5)) = 0.375 and the image
            // is 300 by 225; the outer min with 1 means the image is never enlarged.
            double dragViewMaxWidthForWindow = Math.min(DRAG_VIEW_MAX_WIDTH, window.getWidth() / 3);
            double dragViewMaxHeightForWindow = window.getHeight() / 3;
            double dragViewScale = Math.min(1, Math.min(dragViewMaxWidthForWindow / mainContent.getWidth(), dragViewMaxHeightForWindow / mainContent.getHeight()));
            
            SnapshotParameters snapshotParameters = new SnapshotParameters();
            snapshotParameters.setTransform(new Scale(dragViewScale, dragViewScale));
            // Passing null lets snapshot create a new image of the scaled size.
            dragboard.setDragView(mainContent.snapshot(snapshotParameters, null));
            
            // take this tool out of the layout while it is being dragged
            mainView.closeTool(this);
        }
    }
    
    @FXML
    protected void activateDropAreasIfAppropriate(DragEvent dragEvent) {
        if (!isMaximized.get()) {
            // ignore the drag event if the view belongs to this tool
            // only proceed if the drag event is starting a drag from another view in the tool view hierarchy
            // the drop area must only activate if the scene data transfer is for a tool view
            Object dragSource = dragEvent.getGestureSource();
            // getContent returns null for drags lacking the tool format, so equals fails for them
            // and the areas stay inactive.
            if (dragSource != root && dragEvent.getGestureSource() instanceof Node && TOOL_DRAG_MESSAGE.equals(dragEvent.getDragboard().getContent(TOOL_DATA_FORMAT))) {
                topDragArea.getStyleClass().add(ACTIVE_DROP_AREA_CLASS);
                rightDragArea.getStyleClass().add(ACTIVE_DROP_AREA_CLASS);
                bottomDragArea.getStyleClass().add(ACTIVE_DROP_AREA_CLASS);
                leftDragArea.getStyleClass().add(ACTIVE_DROP_AREA_CLASS);
            }
        }
    }
    
    @FXML
    protected void deactivateDropAreas() {
        if (!isMaximized.get()) {
            topDragArea.getStyleClass().remove(ACTIVE_DROP_AREA_CLASS);
            rightDragArea.getStyleClass().remove(ACTIVE_DROP_AREA_CLASS);
            bottomDragArea.getStyleClass().remove(ACTIVE_DROP_AREA_CLASS);
            leftDragArea.getStyleClass().remove(ACTIVE_DROP_AREA_CLASS);
        }
    }
    
    @FXML
    protected void acceptDragOverDropArea(DragEvent dragEvent) {
        if (!isMaximized.get()) {
            // Accepting MOVE here makes the area a valid drop target, so drop events reach it.
            dragEvent.acceptTransferModes(TransferMode.MOVE);
        }
    }
    
    // add a visual placeholder for where the drag view is being dragged over
    @FXML
    protected void addPlaceholderTool(DragEvent dragEvent) {
        // Accepts again here and uses the accepting object to tell which of the four areas the
        // drag entered.
        if (!isMaximized.get()) {
            dragEvent.acceptTransferModes(TransferMode.MOVE);
            
            Object target = dragEvent.getAcceptingObject();
            if (target == topDragArea) {
                addPlaceholderToolAbove();
            } else if (target == rightDragArea) {
                addPlaceholderToolToRight();
            } else if (target == bottomDragArea) {
                addPlaceholderToolBelow();
            } else if (target == leftDragArea) {
                addPlaceholderToolToLeft();
            }
        }
    }
    
    @FXML
    protected void removePlaceholderTool() {
        if (!isMaximized.get()) {
            // Resets the split pane to mainContent alone, which removes any placeholder.
            splitPane.getItems().setAll(mainContent);
        }
    }
    
    @FXML
    protected void performToolDrop(DragEvent dragEvent) {
        if (!isMaximized.get()) {
            // use a command to register the drop
            CommandInvoker.invoke(new DropToolCommand(this, dragEvent));
        }
    }
    
    @FXML
    protected void dragDone(DragEvent dragEvent) {
        if (!isMaximized.get()) {
            // The clipboard is cleared on the drag source after the gesture ends, whatever the
            // result.
            dragEvent.getDragboard().clear();
            
            // restore the tool that was dragged if the drop did not complete successfully
            if (dragEvent.getTransferMode() == null) {
                mainView.undoCloseTool(this);
            } else {
                mainView.registerToolWrapperView(this);
            }
            
            // set selection on the tool that was dragged
            mainView.setToolSelection(this);
        }
    }
    
    void shutdown() {
        // A maximized tool is restored first, then closed after a 10 ms sleep on another thread;
        // runLater brings the close back to the FX thread, in a later turn than the restore.
        if (isMaximized.get()) {
            restoreTool();
            
            new Thread(() -> {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt only skips the rest of the delay; the close is still posted.
                    e.printStackTrace();
                }
                
                Platform.runLater(this::closeUnmaximizedTool);
            }).start();
        } else {
            closeUnmaximizedTool();
        }
    }
    
    void restoreTool() {
        // The main view changes its layout first, then the style class and flag change, which
        // updates the bound icon, tooltip and add-tool pane.
        mainView.restoreTool(this);
        
        root.getStyleClass().remove("maximized");
        isMaximized.set(false);
    }
    
    void maximizeTool() {
        mainView.maximizeTool(this);
        
        root.getStyleClass().add("maximized");
        isMaximized.set(true);
    }
    
    void dropTool(DragEvent dragEvent) {
        // The cast holds for drags that activated the drop areas, since those are checked to come
        // from a Node.
        Node sourceTool = (Node) dragEvent.getGestureSource();
        Object target = dragEvent.getGestureTarget();
        if (target == topDragArea) {
            mainView.addTool(root, sourceTool, Side.TOP);
        } else if (target == rightDragArea) {
            mainView.addTool(root, sourceTool, Side.RIGHT);
        } else if (target == bottomDragArea) {
            mainView.addTool(root, sourceTool, Side.BOTTOM);
        } else if (target == leftDragArea) {
            mainView.addTool(root, sourceTool, Side.LEFT);
        }
        
        // inform the source/initiator that the drop completed successfully
        dragEvent.setDropCompleted(true);
    }
    
    private void handleToolClick(MouseEvent mouseEvent) {
        // A plain click selects just this tool; shortcut clicks are left to
        // handleUnconsumedToolClick.
        if (!isMaximized.get() && !mouseEvent.isShortcutDown()) {
            mainView.setToolSelection(this);
        }
    }
    
    private void handleUnconsumedToolClick(MouseEvent mouseEvent) {
        if (!isMaximized.get() && mouseEvent.isShortcutDown()) {
            mainView.toggleSelectionOfTool(this);
        }
    }
    
    private FadeTransition createFadeIn(Node node) {
        // Fades opacity from 0 to 1 over 100 ms.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(100), node);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        return fadeIn;
    }
    
    private void handleToolMouseMove(MouseEvent mouseEvent) {
        if (!isMaximized.get()) {
            double mouseX = mouseEvent.getX();
            double mouseY = mouseEvent.getY();
            
            Bounds toolBounds = mainContent.getBoundsInLocal();
            double toolWidth = toolBounds.getWidth();
            double toolHeight = toolBounds.getHeight();
            
            // The edge zone is 20% of the size, clamped to 30 to 80 pixels: width 250 gives 50,
            // width 100 gives 30, width 600 gives 80. Near a corner two plus buttons show at once.
            double verticalInset = Math.max(30, Math.min(80, toolHeight * 0.2));
            double horizontalInset = Math.max(30, Math.min(80, toolWidth * 0.2));
            
            setTopPlusShowing(mouseY <= verticalInset);
            setRightPlusShowing(mouseX >= toolWidth - horizontalInset);
            setBottomPlusShowing(mouseY >= toolHeight - verticalInset);
            setLeftPlusShowing(mouseX <= horizontalInset);
        }
    }
    
    /**
     * Not gated by isMaximized, so leaving the tool always hides all four buttons.
     */
    private void handleToolMouseExit(MouseEvent mouseEvent) {
        setTopPlusShowing(false);
        setRightPlusShowing(false);
        setBottomPlusShowing(false);
        setLeftPlusShowing(false);
    }
    
    private void setTopPlusShowing(boolean isShowing) {
        fadeInOrOutIfNecessary(topPlusShowing, isShowing, topPlusFadeIn);
        topPlusShowing = isShowing;
    }
    
    private void setRightPlusShowing(boolean isShowing) {
        fadeInOrOutIfNecessary(rightPlusShowing, isShowing, rightPlusFadeIn);
        rightPlusShowing = isShowing;
    }
    
    private void setBottomPlusShowing(boolean isShowing) {
        fadeInOrOutIfNecessary(bottomPlusShowing, isShowing, bottomPlusFadeIn);
        bottomPlusShowing = isShowing;
    }
    
    private void setLeftPlusShowing(boolean isShowing) {
        fadeInOrOutIfNecessary(leftPlusShowing, isShowing, leftPlusFadeIn);
        leftPlusShowing = isShowing;
    }
    
    /**
     * Pausing before flipping the rate keeps the current position, so reversing mid-fade continues
     * from the present opacity. From a stopped state, a negative rate plays from the end back to
     * 0.
     */
    private void fadeInOrOutIfNecessary(boolean wasShowing, boolean isToBeShowing, FadeTransition fadeIn) {
        if (wasShowing != isToBeShowing) {
            fadeIn.pause();
            if (isToBeShowing) {
                fadeIn.setRate(1);
            } else {
                fadeIn.setRate(-1);
            }
            fadeIn.play();
        }
    }
    
    private void setToolIconAndBackground() {
        ImageViewUtil.setImageMatchingViewSize(toolSwitcherImageView, getToolIconPath());
        // Replaces the whole inline style of mainContent with the background image.
        mainContent.setStyle("-fx-background-image: url(\"" + getToolBackgroundPath() + "\")");
    }
    
    private String getToolIconPath() {
        // e.g. KWIC gives "/images/kwic-icon.png" and, for the background,
        // "/images/kwic-icon-faint.png".
        return "/images/" + getToolNameForImagePath() + "-icon.png";
    }
    
    private String getToolBackgroundPath() {
        return "/images/" + getToolNameForImagePath() + "-icon-faint.png";
    }
    
    private String getToolNameForImagePath() {
        return switch (getToolView().getToolType()) {
            case KWIC -> "kwic";
            case GRAPHCOLL -> "graphcoll";
            case WORDS -> "words";
            case TEXT -> "text";
        };
    }
    
    private void closeUnmaximizedTool() {
        // Order: stop the tool, close any overlay, then take this wrapper out of the main view.
        getToolView().shutdown();
        
        closeOverlayIfOpen();
        
        mainView.closeTool(this);
    }
    
    private void createTool(Side side, Button plusButton) {
        new ToolPickerPopup().show(plusButton, toolType -> {
            CommandInvoker.invoke(new CreateToolCommand(toolType, this, side));
        });
    }
    
    private void addPlaceholderToolAbove() {
        // Top and left placeholders go before mainContent at index 0, right and bottom after it.
        // Top and bottom use a vertical split, left and right a horizontal one.
        splitPane.getItems().add(0, createPlaceholderTool());
        splitPane.setOrientation(Orientation.VERTICAL);
    }
    
    private void addPlaceholderToolToRight() {
        splitPane.getItems().add(createPlaceholderTool());
        splitPane.setOrientation(Orientation.HORIZONTAL);
    }
    
    private void addPlaceholderToolBelow() {
        splitPane.getItems().add(createPlaceholderTool());
        splitPane.setOrientation(Orientation.VERTICAL);
    }
    
    private void addPlaceholderToolToLeft() {
        splitPane.getItems().add(0, createPlaceholderTool());
        splitPane.setOrientation(Orientation.HORIZONTAL);
    }
    
    private Node createPlaceholderTool() {
        Node placeholderTool = new Pane();
        placeholderTool.getStyleClass().add(PLACEHOLDER_TOOL_CLASS);
        return placeholderTool;
    }
    
}
