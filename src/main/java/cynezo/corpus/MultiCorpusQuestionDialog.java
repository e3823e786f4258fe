/*
 * Builds a dialog that asks the user to pick a subset of items from a list and yields the chosen
 * set as its result. The constructor passes the FXML view description to the DialogHandler base,
 * then hands the title, message, items and display function to the view, and finally adds OK and
 * Cancel buttons.
 */
package cynezo.corpus;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.DialogHandler;
import cynezo.ui.util.i18n.InternationalString;

public class MultiCorpusQuestionDialog<T> extends DialogHandler<MultiCorpusQuestionDialogView<T>, Set<T>> {

    public MultiCorpusQuestionDialog(Modality modality, InternationalString title, InternationalString message,
            List<T> items, Function<T, String> stringifier) throws IOException {
        super(modality, title, "multi-corpus-question-dialog", new ControlledFxml<>(MultiCorpusQuestionDialogView.class, "MultiCorpusQuestionDialog.fxml"));

        dialogView.setUp(title, message, items, stringifier);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK,ButtonType.CANCEL);
    }
}
