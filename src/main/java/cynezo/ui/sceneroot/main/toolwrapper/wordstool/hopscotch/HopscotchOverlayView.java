package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.skin.ListViewSkin;

import cynezo.command.Command;
import cynezo.command.CommandInvoker;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

/**
 * A {@link ToolOverlayView} for creating/editing a Hopscotch.
 */
public class HopscotchOverlayView implements ToolOverlayView {

    @FXML private Label heading;

    @FXML private ValidatedTextField nameTextField;
    @FXML private RevertingSpinner<Integer> sizeSpinner;
    @FXML private CheckBoxListView<Integer> positionList;

    @FXML private Button okButton;

    private final StringProperty automaticNameProperty = new SimpleStringProperty();

    /**
     * The {@link HopscotchComboBox} that will be updated with the result of this Hopscotch creation.
     */
    private HopscotchComboBox hopscotchComboBox;
    /**
     * If a hopscotch is being edited, then this is the original value of the object.
     */
    private Hopscotch originalHopscotch;
    /**
     * A flag describing whether the contents of {@link #nameTextField} should be dynamically updated
     * based on the Hopscotch pattern in the other controls.
     *  If true, it will update as the pattern is changed.
     *  If false, the user has manually changed the text, so no dynamic update will be performed.
     */
    private boolean autoName = false;

    /**
     * setUpPositionList must come before setUpNameTextField, because the automatic name is built
     * from the spinner size and the selected positions.
     */
    public void setUpForCreating(HopscotchComboBox hopscotchComboBox) {
        this.hopscotchComboBox = hopscotchComboBox;

        heading.textProperty().bind(I18n.getMessageProperty("hopscotchCreator.heading"));

        setUpOkButtonDisabling();
        setUpPositionList();
        setUpNameTextField();
    }

    public void setUpForEditing(HopscotchComboBox hopscotchComboBox, Hopscotch originalHopscotch) {
        this.hopscotchComboBox = hopscotchComboBox;
        this.originalHopscotch = originalHopscotch;

        heading.textProperty().bind(I18n.getMessageProperty(originalHopscotch.isNGram() ? "nGramEditor.heading"
                                                                                        : "skipGramEditor.heading"));
        setUpOkButtonDisabling();

        // Upon opening the editor, update the GUI to represent the pattern held by the object.
        List<Boolean> sequence = originalHopscotch.sequence();
        // The size is set before setUpPositionList, whose listener fires at once and builds one
        // item per position. That listener selects every position, so the original selection is
        // restored afterwards.
        sizeSpinner.getValueFactory().setValue(sequence.size());
        setUpPositionList();
        positionList.selectedValues.clear();
        // Items are the indices 0 to size-1, so [true, false, true] reselects positions 0 and 2.
        positionList.selectedValues.addAll(CollectionUtil.filter(positionList.getItems(), sequence::get));
        setUpNameTextField();
    }

    /**
     * originalHopscotch is set only by setUpForEditing.
     */
    public boolean isForCreating() {
        return originalHopscotch == null;
    }

    @Override
    @FXML
    public void cancelAndClose() {
        CommandInvoker.invoke(new CloseOverlayCommand(hopscotchComboBox.getToolWrapperView(), this));
    }

    /**
     * Intended to be called when the OK button is pressed.
     */
    @FXML
    protected void saveAndClose() {
        // Construct the hopscotch from the controls.
        var newHopscotch = new Hopscotch(
                nameTextField.getText(),
                IntStream.range(0, sizeSpinner.getValue())
                         .mapToObj(i -> positionList.selectedValues.contains(i))
                         .toList());

        // When editing, the original is replaced rather than a new entry added, so the edited
        // hopscotch does not appear twice.
        Command command = isForCreating() ? new AddHopscotchCommand(newHopscotch)
                                          : new ReplaceHopscotchCommand(originalHopscotch, newHopscotch);
        // On failure the overlay stays open with its contents, so the user can adjust them and try
        // again.
        boolean success = CommandInvoker.invoke(command);

        // If the hopscotch was successfully created or updated, update the combobox selection and close the overlay.
        if (success) {
            hopscotchComboBox.setActualValue(newHopscotch);
            hopscotchComboBox.getToolWrapperView().removeOverlay();
        }
    }

    /**
     * Indicates a manual change of name.
     */
    @FXML
    protected void deactivateAutoName() {
        // Once cleared, autoName stays false for this overlay, because only setUpNameTextField
        // sets it to true.
        autoName = false;
    }

    /**
     * Set up the position list so that it shows one item per position, and
     * selects all positions whenever the size changes.
     */
    private void setUpPositionList() {
        positionList.setSkin(new ListViewSkin<>(positionList));
        // Items are 0-based indices but are shown 1-based, so item 0 is displayed as "1".
        positionList.setStringifier(i -> String.valueOf(i + 1));

        // Whenever the size of the spinner changes, change the number of items displayed here.
        BindingUtil.addListenerAndFire(sizeSpinner.valueProperty(), observable -> {
            // Any size change resets the selection to all positions, which discards custom skips.
            positionList.getItems().setAll(IntStream.range(0, sizeSpinner.getValue()).boxed().toList());
            positionList.selectedValues.clear();
            positionList.selectedValues.addAll(positionList.getItems());
        });
    }

    /**
     * Set up the {@link #nameTextField}:
     *  <ul>
     *     <li>Determine whether the state upon opening the name should be automatic.</li>
     *     <li>Update the text from the {@link #automaticNameProperty} if the name is automatic.</li>
     *     <li>Apply a validator to the name text field to ensure it isn't blank/duplicate</li>
     * </ul>
     */
    private void setUpNameTextField() {
        // While editing, the controls already show the original pattern here, so this compares the
        // original name with its own automatic name. The short-circuit means originalHopscotch is
        // only dereferenced when editing.
        if (isForCreating() || generateAutomaticName().equals(originalHopscotch.name())) {
            // If we are creating a hopscotch, or if the hopscotch name is already the same as the
            // automatic name, then assume that the name should auto-generate.
            autoName = true;
        } else {
            // Otherwise, the hopscotch has had a specific name defined, so don't auto-generate it.
            autoName = false;
            nameTextField.setText(originalHopscotch.name());
        }
        setUpAutomaticNameProperty();

        // Apply a validator to the name text field, which checks that the name isn't blank and won't give a duplicate.
        ObservableList<Hopscotch> hopscotches = BindingUtil.observableListFrom(PreferencesManager.getHopscotchesProperty());
        // A name is valid if it is non-empty and either keeps the original name while editing or
        // matches no stored hopscotch. The binding depends on the list, so the check is rebuilt
        // when hopscotches change.
        nameTextField.getValidatorProperty().bind(
                Bindings.createObjectBinding(() -> text -> text != null && !text.isEmpty()
                                                           && ((!isForCreating() && text.equals(originalHopscotch.name()))
                                                               || hopscotches.stream()
                                                                             .noneMatch(hopscotch -> text.equals(hopscotch.name()))),
                                             hopscotches));
    }

    /**
     * Binds the {@link #automaticNameProperty} to the size/positions,
     * and copies it into the {@link #nameTextField} while the name is automatic.
     */
    private void setUpAutomaticNameProperty() {
        // The listener is added before bind so that the first computed name is also copied into
        // the text field. Calling get() revalidates the property, so later invalidations fire
        // again.
        automaticNameProperty.addListener(observable -> {
            if (autoName) {
                nameTextField.setText(automaticNameProperty.get());
            }
        });
        automaticNameProperty.bind(Bindings.createStringBinding(this::generateAutomaticName,
                                                                sizeSpinner.valueProperty(),
                                                                positionList.selectedValues));
    }

    private void setUpOkButtonDisabling() {
        okButton.disableProperty().bind(
                Bindings.createBooleanBinding(() -> {
                            // No selected positions would give a hopscotch that includes nothing,
                            // so OK stays disabled.
                            return !nameTextField.isValid() || positionList.selectedValues.isEmpty();
                         },
                        nameTextField.getIsValidProperty(),
                        positionList.selectedValues));
    }

    /**
     * Works out a name to describe the options configured in the GUI:
     *   an n-gram name if all positions are selected,
     *   otherwise a skip-gram name with a pattern such as X-X.
     * @return The automatic name for the current GUI configuration.
     */
    private String generateAutomaticName() {
        // For example, size 3 with all positions selected gives the n-gram name, while positions 0
        // and 2 selected give the pattern "X-X".
        int size = sizeSpinner.getValue();

        // All positions are selected: an n-gram
        if (positionList.selectedValues.size() == size) {
            return I18n.getMessage("nGram.defaultName", size);
        }

        String pattern = IntStream.range(0, size)
                                  .mapToObj(i -> positionList.selectedValues.contains(i) ? "X" : "-")
                                  .collect(Collectors.joining());

        return I18n.getMessage("skipGram.defaultName", pattern);
    }
}
