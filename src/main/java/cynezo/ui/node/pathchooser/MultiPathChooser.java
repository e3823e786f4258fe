package cynezo.ui.node.pathchooser;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;

/**
 * A path chooser that allows users to select multiple files or folders.
 */
public class MultiPathChooser extends StackPane implements PathChooser {

    /**
     * Set while a drag carrying files is over this chooser, so CSS can style the drop state.
     */
    private static final PseudoClass DRAG_OVER_PSEUDO_CLASS = PseudoClass.getPseudoClass("drag-over");

    /**
     * An {@link ObservableList} of selected files, i.e., files or (recursively) within folders that are currently
     * shown to the user.
     */
    public final ObservableList<File> files = FXCollections.observableArrayList();
    /**
     * Must hold a non-null handler, because addFiles calls it without a null check.
     */
    private final ObjectProperty<EventHandler<PathChosenEvent>> onPathChosen = new SimpleObjectProperty<>();

    private final ScrollPane scrollPane = new ScrollPane();
    private final FlowPane flowPane = new FlowPane();

    /**
     * Create a new MultiPathChooser.
     */
    public MultiPathChooser() {
        this(pathChosenEvent -> {
        });
    }

    /**
     * Create a new MultiPathChooser with listeners attached.
     *
     * @param onPathChosen        the value for {@link #onPathChosenProperty()}
     */
    public MultiPathChooser(@NamedArg("onPathChosen") EventHandler<PathChosenEvent> onPathChosen) {
        this.onPathChosen.set(onPathChosen);

        getStyleClass().add("multi-path-chooser");

        // create add folder and add files buttons
        Button addFolderButton = ButtonUtil.createButton(
                new FontSizeFontIcon("fas-folder-plus"),
                TooltipUtil.createTooltip(I18n.getMessageProperty("pathChooser.addAFolder")),
                "icon-button",
                "add-folder-button"
        );
        addFolderButton.setOnAction(this::chooseFolder);
        Button addFilesButton = ButtonUtil.createButton(
                new FontSizeFontIcon("fas-file-medical"),
                TooltipUtil.createTooltip(I18n.getMessageProperty("pathChooser.addFiles")),
                "icon-button",
                "add-files-button"
        );
        addFilesButton.setOnAction(this::chooseFiles);

        // add add buttons to an HBox, initially add the HBox to an intermediate Pane for alignment
        HBox addButtons = new HBox(addFolderButton, addFilesButton);
        addButtons.getStyleClass().add("add-buttons");
        Pane addButtonsPane = new Pane(addButtons);
        addButtonsPane.setPickOnBounds(false);

        // we wrap the Pane in another container that is not picked on its bounds so that drag events only reach
        // the buttons where they actually are and are otherwise passed down to the MultiPathChooser
        HBox noHeightHBox = new HBox(addButtonsPane);
        noHeightHBox.getStyleClass().add("no-height-hbox");
        noHeightHBox.setPickOnBounds(false);

        VBox content = new VBox(flowPane, noHeightHBox);
        content.getStyleClass().add("multi-path-chooser-vbox");
        scrollPane.setContent(content);

        // make the ScrollPane as small as possible
        scrollPane.prefViewportHeightProperty().bind(content.heightProperty());
        // The minimum is 5.75 font sizes, or the content height if that is smaller. For example,
        // font size 12 gives 69. It is recomputed when the font size preference changes.
        scrollPane.minViewportHeightProperty().bind(
                Bindings.createDoubleBinding(
                        () -> Math.min(scrollPane.getPrefViewportHeight(), 5.75 * PreferencesManager.getFontSize()),
                        scrollPane.prefViewportHeightProperty(),
                        PreferencesManager.getFontSizeProperty()
                )
        );

        /*
         The add buttons are placed at the bottom of the visible part of the ScrollPane, following the scroll
         position, so that they stay in view however far the content is scrolled.
         */
        DoubleBinding viewportHeightBinding = Bindings.createDoubleBinding(() -> scrollPane.getViewportBounds().getHeight(), scrollPane.viewportBoundsProperty());
        // The offset is measured from the end of the content, where the zero-height row follows
        // flowPane. With the default vmin 0 and vmax 1, vvalue times (content height minus
        // viewport height) is the hidden top, so adding the viewport height gives the visible
        // bottom in content coordinates. For example, content 300, viewport 100 and vvalue 0.5
        // give 100 + 0.5 * 200 - 300 = -100, minus the button height.
        addButtons.layoutYProperty().bind(
                viewportHeightBinding.add(
                        scrollPane.vvalueProperty().multiply(
                                content.heightProperty().subtract(viewportHeightBinding)
                        )
                ).subtract(content.heightProperty()).subtract(addButtons.heightProperty())
        );

        // the drop overlay shown while files are dragged over this chooser
        StackPane dropOverlay = new StackPane(new FontSizeFontIcon("fas-plus-circle"));
        dropOverlay.getStyleClass().add("drop-overlay");
        getChildren().addAll(scrollPane, dropOverlay);

        // rebuild the file labels whenever the list of files changes
        BindingUtil.addListenerAndFire(files, observable -> {
            // Every change to files rebuilds all rows from scratch, so no per-row state survives a
            // change.
            flowPane.getChildren().clear();

            // The prompt appears only while the list is empty. The spacer is still appended after
            // it.
            if (files.isEmpty()) {
                final Label dragPrompt = LabelUtil.createLabel(I18n.getMessageProperty("pathChooser.dragPrompt"));
                dragPrompt.getStyleClass().add("drag-prompt");
                flowPane.getChildren().add(dragPrompt);
            }

            for (File file : files) {
                Button deleteButton = ButtonUtil.createButton(
                        new FontSizeFontIcon(),
                        TooltipUtil.createTooltip(I18n.getMessageProperty("pathChooser.removeItem")),
                        "icon-button",
                        file.isDirectory() ?
                                "folder-icon-button" :
                                "file-icon-button"
                );
                // This removes the entry equal to this file and triggers a full rebuild.
                deleteButton.setOnAction(event -> files.remove(file));

                // the container is not picked on its bounds so that the Label does not block mouse events to the
                // button
                HBox buttonContainer = new HBox(deleteButton);
                buttonContainer.setPickOnBounds(false);
                Label fileLabel = new Label(file.getName(), buttonContainer);
                fileLabel.getStyleClass().add("file-label");
                fileLabel.setPickOnBounds(false);
                fileLabel.setTooltip(new Tooltip(file.getAbsolutePath()));
                flowPane.getChildren().add(fileLabel);

                // This feeds the translateX binding below. Label width 200, container x 150,
                // button width 16 and zoom 1 give 200 - 150 - 16 - 3 = 31, which leaves a gap of 3
                // zoomed pixels at the label's right edge.
                DoubleProperty buttonContainerXProperty = new SimpleDoubleProperty(buttonContainer.getBoundsInParent().getMinX());
                AtomicBoolean currentlySettingProperty = new AtomicBoolean(false);
                // track the x position of the button container whenever it has a positive value
                buttonContainer.boundsInParentProperty().addListener((property, oldBounds, newBounds) -> {
                    // Bounds with an x of 0 or less, as reported before layout, are ignored so the
                    // last real position is kept. Setting the property moves the button through
                    // the binding below, which can change these bounds again, and the flag drops
                    // those nested notifications.
                    if (newBounds.getMinX() > 0 && !currentlySettingProperty.get()) {
                        currentlySettingProperty.set(true);
                        buttonContainerXProperty.set(newBounds.getMinX());
                        currentlySettingProperty.set(false);
                    }
                });

                // move the delete button to the right edge of the label
                deleteButton.translateXProperty().bind(
                        fileLabel.widthProperty()
                                .subtract(buttonContainerXProperty)
                                .subtract(deleteButton.widthProperty())
                                .subtract(PreferencesManager.getZoomProperty().multiply(3))
                );
            }

            // The spacer is always the last child, including when only the prompt is shown.
            final Label spacerLabel = new Label();
            spacerLabel.getStyleClass().add("spacer");
            flowPane.getChildren().add(spacerLabel);
        });

        // Only drags carrying files highlight the chooser.
        setOnDragEntered(dragEvent -> {
            if (dragEvent.getDragboard().hasFiles()) {
                pseudoClassStateChanged(DRAG_OVER_PSEUDO_CLASS, true);
            }
        });
        setOnDragOver(dragEvent -> {
            if (dragEvent.getDragboard().hasFiles()) {
                // Only LINK is offered. Drags without files are consumed but not accepted, so they
                // cannot drop here.
                dragEvent.acceptTransferModes(TransferMode.LINK);
            }
            dragEvent.consume();
        });
        // The highlight is cleared unconditionally, even for drags that never set it.
        setOnDragExited(dragEvent -> pseudoClassStateChanged(DRAG_OVER_PSEUDO_CLASS, false));
        setOnDragDropped(dragEvent -> {
            final Dragboard dragboard = dragEvent.getDragboard();
            boolean dropCompleted = false;
            if (dragboard.hasFiles()) {
                final List<File> draggedFiles = dragboard.getFiles();
                // Dropped files go through the same duplicate and containment filtering as dialog
                // choices.
                addFiles(draggedFiles);
                dropCompleted = true;
            }

            // The drop is reported as completed only when the dragboard held files.
            dragEvent.setDropCompleted(dropCompleted);
            dragEvent.consume();
        });
    }

    /**
     * Get the {@link ObjectProperty} of the {@link EventHandler} invoked once one or more files have been chosen. The
     * {@link PathChosenEvent} that is passed to the invoked {@link EventHandler} contains all {@link File}s of this
     * event.
     *
     * @return the {@link ObjectProperty} of the {@link EventHandler} invoked once a file has been chosen
     */
    public ObjectProperty<EventHandler<PathChosenEvent>> onPathChosenProperty() {
        return onPathChosen;
    }

    public void setOnPathChosen(EventHandler<PathChosenEvent> pathChosenEventHandler) {
        onPathChosenProperty().set(pathChosenEventHandler);
    }

    public EventHandler<PathChosenEvent> getOnPathChosen() {
        return onPathChosenProperty().get();
    }

    /**
     * Choose a set of files.
     *
     * @param actionEvent the action event invoking this method
     */
    private void chooseFiles(ActionEvent actionEvent) {
        final FileChooser fileChooser = new FileChooser();

        // This returns null when the dialog is cancelled. It needs the chooser to be in a scene
        // with a window.
        final List<File> chosenFiles = fileChooser.showOpenMultipleDialog(getScene().getWindow());
        if (chosenFiles != null) {
            addFiles(chosenFiles);
        }
    }

    /**
     * Choose a folder.
     *
     * @param actionEvent the action event invoking this method
     */
    private void chooseFolder(ActionEvent actionEvent) {
        final DirectoryChooser fileChooser = new DirectoryChooser();

        final File chosenFolder = fileChooser.showDialog(getScene().getWindow());
        // A folder already listed is skipped here, so no event fires for it. File dialogs and
        // drops reach addFiles, which fires the handler even when nothing is added.
        if (chosenFolder != null && !files.contains(chosenFolder)) {
            addFiles(List.of(chosenFolder));
        }
    }

    /**
     * Add additional files or folders. Note that duplicates or files that are contained by folders contained in
     * {@link #files} will not be added.
     *
     * @param chosenFiles the {@link File}s to be added
     */
    private void addFiles(List<File> chosenFiles) {
        // we do not want to add a file if it is already present or contained within an existing folder
        final List<File> filesToAdd = CollectionUtil.filter(
                chosenFiles,
                file -> !files.contains(file) && !isStrictlyContainedBy(file, files)
        );
        // we remove previously added files or folders that are contained by one of the folders being added
        final List<File> filesToRemove = CollectionUtil.filter(
                files,
                file -> isStrictlyContainedBy(file, filesToAdd)
        );

        // Each call fires the files listener, so the rows are rebuilt once per step.
        files.removeAll(filesToRemove);
        files.addAll(filesToAdd);

        // The handler receives only the files actually added, which may be an empty list.
        onPathChosen.get().handle(new PathChosenEvent(this, filesToAdd));

        // This is deferred so the rebuilt rows are laid out first; scrolling immediately would
        // target the old bottom.
        if (!filesToAdd.isEmpty()) {
            // scroll to the bottom once the ScrollPane has been updated
            Platform.runLater(
                    () -> scrollPane.setVvalue(1.0)
            );
        }
    }

    /**
     * Is {@code fileToContain} strictly contained by the {@link List} of directories {@code files}?
     *
     * @param fileToContain the file that is contained by a folder contained in {@code files}
     * @param files         the {@link List} of {@link File}s that either are a {@link File} or a directory that
     *                      contains something
     * @return whether {@code fileToContain} is strictly, i.e., without being equal to it, contained by a folder
     * contained in {@code files}
     */
    private boolean isStrictlyContainedBy(File fileToContain, List<File> files) {
        for (File file : files) {
            // isDirectory queries the file system, so entries that are not existing directories
            // never count as containers. An entry equal to the file is skipped, so nothing
            // contains itself.
            if (file.isDirectory() && !file.equals(fileToContain) && FileUtil.isContainedBy(fileToContain, file)) {
                return true;
            }
        }
        return false;
    }
}
