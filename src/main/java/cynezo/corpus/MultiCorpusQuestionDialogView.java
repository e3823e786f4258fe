/*
 * Controller for the selection dialog's FXML. setUp must run after the FXML fields are injected:
 * it binds the heading and body labels and fills the checkable list. getResult then reports
 * whichever values are currently checked.
 */
package cynezo.corpus;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import cynezo.ui.node.AllCheckableList;
import cynezo.ui.util.DialogController;
import cynezo.ui.util.i18n.InternationalString;

public class MultiCorpusQuestionDialogView<T> implements DialogController<Set<T>> {

    @FXML
    private Label headingLabel;

    @FXML
    private Label bodyLabel;

    @FXML
    private AllCheckableList<T> checkableList;

    public void setUp(InternationalString heading, InternationalString message, List<T> items, Function<T, String> stringifier) {
        // Binding rather than setting keeps the label text in step with the InternationalString if
        // its value changes.
        headingLabel.textProperty().bind(heading);
        bodyLabel.textProperty().bind(message);

        checkableList.getItems().setAll(items);
        // The stringifier decides how each item is displayed in the list.
        checkableList.setStringifier(stringifier);
    }

    @Override
    public Set<T> getResult() {
        return checkableList.getSelectedValues();
    }

}
