/*
 * Shows read-only text above a button that saves the current text to a file the user picks. The
 * button's handler writes the text and reports a failed write in an error dialog.
 */
package cynezo.ui.node;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.file.FileUtil;

public class SavableTextArea extends VBox {

    private final TextArea textArea;
    private final Button saveButton;

    public SavableTextArea() {
        this("");
    }

    public SavableTextArea(String text) {
        getStyleClass().add("savable-text-area");

        textArea = new TextArea();
        saveButton = ButtonUtil.createButton(I18n.getMessageProperty("button.saveToFile"));

        getChildren().addAll(textArea, saveButton);

        textArea.setEditable(false);
        saveButton.setOnAction(actionEvent -> {
            FileChooser fileChooser = new FileChooser();
            // The dialog is owned by this node's window, so saving only works once the node sits
            // in a shown scene. Cancelling the dialog returns null, and then nothing is written.
            File file = fileChooser.showSaveDialog(getScene().getWindow());

            if (file != null) {
                try {
                    FileUtil.createTextFileFromString(file, textArea.getText());
                } catch (IOException e) {
                    Alerter.showErrorAndWait(I18n.getMessageProperty("savableTextArea.couldNotWrite"), e);
                }
            }
        });

        setText(text);
    }

    public void setText(String newText) {
        // Replaces the whole content; users cannot type into the area because it is read-only.
        textArea.setText(newText);
    }

    public void setButtonText(String newButtonText) {
        saveButton.setText(newButtonText);
    }

}
