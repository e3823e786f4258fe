/*
 * Provides a combo box of R scripts for the wizard, starting with a custom-script entry and an
 * open-script action entry. Choosing the action entry opens a file chooser, and the chosen file is
 * added as a LocalScript and selected. Every change of the actual value passes through a
 * replaceable predicate, which can veto it and make the box show the previous value again.
 * LocalScript entries get a delete button that asks for confirmation, deletes through a command
 * and then removes the entry.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import cynezo.command.CommandInvoker;
import cynezo.ui.node.ActionComboBox;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;

public class ScriptComboBox extends ActionComboBox<WizardScript> {

    /**
     * Shared public marker for a script typed by the user; it has no URI, so callers compare
     * against this instance.
     */
    public static final WizardScript CUSTOM_SCRIPT_OPTION = new WizardScript() {
        @Override
        public String getName() {
            return I18n.getMessage("wizard.customScript.name");
        }

        @Override
        public URI getUri() {
            return null;
        }
    };

    /**
     * Action entry handled by doAction; its null URI marks it as having no script behind it.
     */
    private static final WizardScript OPEN_SCRIPT_OPTION = new WizardScript() {
        @Override
        public String getName() {
            return I18n.getMessage("wizard.openScriptOption");
        }

        @Override
        public URI getUri() {
            return null;
        }
    };

    /**
     * Defaults to accepting every proposed value until setActualValueChangeFilter replaces it.
     */
    private final ObjectProperty<Predicate<WizardScript>> actualValueChangeFilter = new SimpleObjectProperty<>(proposedActualValue -> true);

    public ScriptComboBox() {
        super();
        setUp(false, FXCollections.observableArrayList(CUSTOM_SCRIPT_OPTION), OPEN_SCRIPT_OPTION);
    }

    public void setActualValueChangeFilter(Predicate<WizardScript> changeFilter) {
        actualValueChangeFilter.set(changeFilter);
    }

    @Override
    public void setActualValue(WizardScript newValue) {
        // Compares by identity, so selecting the current object again never consults the filter.
        if (newValue != getActualValue()) {
            // Allow the provided predicate to decide whether to change the actual value
            boolean doChange = actualValueChangeFilter.get().test(newValue);
            if (doChange) {
                super.setActualValue(newValue);
            } else {
                // On a veto the displayed value is reset to the unchanged actual value so the box
                // and the actual value stay in sync.
                setValue(getActualValue());
            }
        }
    }

    @Override
    protected ObservableValue<String> getDisplayString(WizardScript item) {
        return new SimpleStringProperty(item.getName());
    }

    @Override
    protected List<Node> createHoverButtons(WizardScript item) {
        // Only scripts that exist as local files can be deleted, so other entries get no hover
        // buttons.
        return item instanceof LocalScript ? List.of(createDeleteButton(item)) : List.of();
    }

    @Override
    protected Node createDeleteButton(WizardScript item) {
        // The cast relies on createHoverButtons requesting delete buttons only for LocalScript
        // items.
        LocalScript localScript = (LocalScript) item;

        Button deleteButton = (Button) super.createDeleteButton(item);
        deleteButton.setOnAction(actionEvent -> {
            // Show a confirmation prompt
            Optional<ButtonType> result = Alerter.showAndWait(
                    Alert.AlertType.CONFIRMATION,
                    I18n.getMessageProperty("wizard.deleteScriptPrompt.heading"),
                    I18n.getMessageProperty("wizard.deleteScriptPrompt.body", localScript.file().getAbsolutePath()),
                    ButtonType.YES, ButtonType.NO);

            // Delete the file and remove the item from the combo box if the user confirmed
            if (result.isPresent() && result.get() == ButtonType.YES) {
                // The entry is removed only when the command reports the file was deleted, so a
                // failed delete keeps it listed.
                boolean wasDeleted = CommandInvoker.invoke(new DeleteScriptCommand(localScript));
                if (wasDeleted) {
                    actualItems.remove(localScript);
                }
            }
        });

        return deleteButton;
    }

    @Override
    protected void doAction(WizardScript actionItem) {
        // The open-script entry is assumed to be the only action item.
        assert actionItem == OPEN_SCRIPT_OPTION;

        // Show a file chooser dialog
        FileChooser fileChooser = new FileChooser();
        // Needs the box to be in a scene with a window as the dialog owner.
        Window window = getScene().getWindow();
        File chosenFile = fileChooser.showOpenDialog(window);

        // If the user didn't cancel the dialog then add the file to the script combo box and select it
        if (chosenFile != null) {
            // A file already listed is not added again; selection still goes through
            // setActualValue, so the filter can veto it and leave the file listed but unselected.
            LocalScript newLocalScript = new LocalScript(chosenFile);

            // Add it to the chooser unless it's already there
            if (!actualItems.contains(newLocalScript)) {
                actualItems.add(newLocalScript);
            }

            // Make it the selected script
            setActualValue(newLocalScript);
        }
    }
}
