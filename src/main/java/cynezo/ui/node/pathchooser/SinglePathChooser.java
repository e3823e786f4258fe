package cynezo.ui.node.pathchooser;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.i18n.I18n;

/**
 * A path chooser that allows users to select a single file or folder.
 */
public class SinglePathChooser extends HBox implements PathChooser {

    /**
     * Type of path chooser.
     */
    public enum ChooserType {
        DIR,
        FILE_OPEN,
        FILE_SAVE
    }

    private final ChooserType chooserType;

    /**
     * Must hold a non-null handler, because choosePath calls it without a null check.
     */
    private final ObjectProperty<EventHandler<PathChosenEvent>> onPathChosen = new SimpleObjectProperty<>();

    private final TextField textField = new TextField();
    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();

    /**
     * Create a new SinglePathChooser.
     *
     * @param chooserType determines the intrinsic behaviour of the chooser (i.e., whether it is for opening, saving or
     *                    just a reference to a directory)
     * @param text        the initial text of the field
     * @param promptText  the prompt text of the field
     */
    public SinglePathChooser(@NamedArg("chooserType") ChooserType chooserType, @NamedArg("text") String text, @NamedArg("promptText") String promptText) {
        this(chooserType, text, promptText, pathChosenEvent -> {
        });
    }

    /**
     * Create a new SinglePathChooser with listeners attached.
     *
     * @param chooserType         determines the intrinsic behaviour of the chooser (i.e., whether it is for opening,
     *                            saving or just a reference to a directory)
     * @param text                the initial text of the field
     * @param promptText          the prompt text of the field
     * @param onPathChosen        the value for {@link #onPathChosenProperty()}
     */
    public SinglePathChooser(@NamedArg("chooserType") ChooserType chooserType, @NamedArg("text") String text, @NamedArg("promptText") String promptText, @NamedArg("onPathChosen") EventHandler<PathChosenEvent> onPathChosen) {
        this.chooserType = chooserType;
        this.textField.setText(text);
        this.textField.setPromptText(promptText);
        this.onPathChosen.set(onPathChosen);

        // file/folder validation to see whether the text contained by the text field corresponds to an absolute path
        validProperty.bind(
                Bindings.createBooleanBinding(
                        () -> {
                            // Validity is recomputed only when the text changes. A file created or
                            // deleted afterwards is not reflected until the next edit.
                            final String pathText = textField.getText();

                            try {
                                // we use Paths.get() for the validation because it rejects malformed paths
                                if (pathText == null || pathText.isBlank() || !Paths.get(pathText).isAbsolute()) {
                                    return false;
                                }
                            } catch (InvalidPathException | NullPointerException ignored) {
                                return false;
                            }

                            final File file = new File(pathText);
                            if (chooserType == ChooserType.DIR) {
                                return file.isDirectory();
                            } else if (chooserType == ChooserType.FILE_OPEN) {
                                return file.isFile();
                            } else { // ChooserType.FILE_SAVE
                                // FILE_SAVE only needs an existing parent folder; the file itself
                                // need not exist.
                                return file.getParentFile().isDirectory();
                            }
                        },
                        textField.textProperty()
                )
        );

        final Button browseButton = ButtonUtil.createButton(I18n.getMessageProperty("pathChooser.browse"));
        browseButton.setOnAction(this::choosePath);

        getChildren().setAll(textField, browseButton);
        getStyleClass().add("single-path-chooser");

        // Only the text field grows, so any extra width goes to it rather than to the browse
        // button.
        HBox.setHgrow(textField, Priority.ALWAYS);
    }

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
     * Get the read-only {@link javafx.beans.property.BooleanProperty} of the valid state of the selected folder or
     * file.
     *
     * @return the {@link javafx.beans.property.BooleanProperty} which informs on whether the selected folder or file is
     * valid
     */
    public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    /**
     * Returns whether the selected folder or file is valid.
     *
     * @return whether the selected folder or file is valid
     */
    public boolean isValid() {
        return validProperty.get();
    }

    /**
     * Get the text entered into this path chooser.
     *
     * @return the text entered into this path chooser
     */
    public String getText() {
        return textField.getText();
    }

    /**
     * Get the {@link File} selected based on the text.
     *
     * @return the {@link File} this chooser represents, or {@code null} if the text could not be interpreted as
     * an absolute path
     * @apiNote in some cases, the {@link File} may not exist although the state is valid, for example, if {@link
     * ChooserType#FILE_SAVE} is used; it may also not be a file at all if neither {@link
     * ChooserType#FILE_SAVE} nor {@link ChooserType#FILE_OPEN} is specified (i.e., if {@link
     * ChooserType#DIR} is used); whether the path chooser is associated with a folder or file may
     * depend on the {@link #chooserType}
     */
    public File getFile() {
        try {
            // Unlike isValid, this only checks for an absolute path, not existence or type. Null
            // text makes Paths.get throw a NullPointerException, which becomes a null result.
            if (!Paths.get(textField.getText()).isAbsolute()) {
                return null;
            }
            return new File(textField.getText());
        } catch (InvalidPathException | NullPointerException ignored) {
            return null;
        }
    }

    /**
     * Choose a directory or files.
     *
     * @param actionEvent the action event invoking this method
     */
    private void choosePath(ActionEvent actionEvent) {
        // Null text is treated as empty. Relative text is resolved by File against the working
        // directory.
        File initialDir = new File(textField.getText() == null ? "" : textField.getText());
        // if the text of the path chooser is an existing path, we use it (or its parent) as initial directory,
        // in all other cases, we do not set an initial directory
        if (initialDir.exists()) {
            // An existing file contributes its parent folder, since the dialogs take a directory
            // as the initial location.
            initialDir = (initialDir.isDirectory() ? initialDir : initialDir.getParentFile());
        } else {
            initialDir = null;
        }

        File chosenFile = chooserType == ChooserType.DIR ? openDirChooser(initialDir) : openFileChooser(initialDir);
        // A cancelled dialog returns null, and then neither the text nor the handler is touched.
        if (chosenFile != null) {
            // Setting the text re-runs the validity binding before the handler is called.
            textField.setText(chosenFile.getAbsolutePath());
            // the passed list of files only contains one element in the case of this chooser
            onPathChosen.get().handle(new PathChosenEvent(this, List.of(chosenFile)));
        }
    }

    /**
     * Open a {@link DirectoryChooser}.
     *
     * @param initialDir the initial directory of the {@link DirectoryChooser}
     * @return the path {@link File} selected by the user, or {@code null} if it was cancelled
     */
    private File openDirChooser(File initialDir) {
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(initialDir);
        // The chooser must be in a scene with a window when the button is pressed.
        return directoryChooser.showDialog(getScene().getWindow());
    }

    /**
     * Open a {@link FileChooser}.
     *
     * @param initialDir the initial directory of the {@link FileChooser}
     * @return the path {@link File} selected by the user, or {@code null} if it was cancelled
     */
    private File openFileChooser(File initialDir) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(initialDir);
        final Window window = getScene().getWindow();
        // Every type other than FILE_OPEN opens a save dialog. DIR is routed to openDirChooser and
        // never reaches here.
        return chooserType == ChooserType.FILE_OPEN ?
                fileChooser.showOpenDialog(window) :
                fileChooser.showSaveDialog(window);
    }
}
