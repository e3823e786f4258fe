package cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;

import cynezo.command.CommandInvoker;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.ActionComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

/**
 * An {@link ActionComboBox} for selecting a {@link Hopscotch} for the Words tool.
 */
public class HopscotchComboBox extends ActionComboBox<Hopscotch> {

    /**
     * A pseudo-hopscotch that doesn't actually exist, which triggers the creation of a new hopscotch.
     */
    private static final Hopscotch DEFINE_NEW_HOPSCOTCH = new Hopscotch(I18n.getMessage("hopscotchComboBox.add"), List.of());

    /**
     * If creating/editing, then the {@link ToolWrapperView} to use for the open overlay.
     */
    private Optional<ToolWrapperView> toolWrapperView;

    public HopscotchComboBox() {
        getStyleClass().add("hopscotch-combo-box");
    }

    /**
     * Set up this HopscotchComboBox so that no editing/creating can be done.
     */
    public void setUp() {
        setUp(Optional.empty());
    }

    /**
     * Set up this HopscotchComboBox so that editing/creating can be done.
     *
     * @param toolWrapperView
     *        The ToolWrapperView containing this HopscotchComboBox in order to place the hopscotch overlay within.
     */
    public void setUp(ToolWrapperView toolWrapperView) {
        setUp(Optional.ofNullable(toolWrapperView));
    }

    /**
     * @param toolWrapperView
     *        The ToolWrapperView to place the hopscotch overlay within, or empty if no editing/creating can be done.
     */
    public void setUp(Optional<ToolWrapperView> toolWrapperView) {
        this.toolWrapperView = toolWrapperView;

        // Only with a view is DEFINE_NEW_HOPSCOTCH offered as an action item, so without one
        // nothing can start a creation. In both cases the items come from the preferences
        // property, so added or deleted hopscotches show up.
        toolWrapperView.ifPresentOrElse(twv -> {
            super.setUp(false, BindingUtil.observableListFrom(PreferencesManager.getHopscotchesProperty()),
                        DEFINE_NEW_HOPSCOTCH);

            // When a value is selected, remove any existing hopscotch overlay.
            actualValueProperty.addListener(observable -> twv.closeOverlayIfOpen());

        }, () -> super.setUp(false, BindingUtil.observableListFrom(PreferencesManager.getHopscotchesProperty())));
    }

    public ToolWrapperView getToolWrapperView() {
        // The assert runs only when assertions are enabled. Otherwise an empty Optional makes
        // get() throw NoSuchElementException.
        assert toolWrapperView.isPresent(); // This method should not be called if there is no ToolWrapperView
        return toolWrapperView.get();
    }

    @Override
    protected Node getCellGraphic(Hopscotch hopscotch) {
        // Only hopscotches with more than one position get hover buttons. The single-word
        // hopscotch and the zero-size DEFINE_NEW_HOPSCOTCH get a plain label.
        if (hopscotch.size() > 1) {
            return super.getCellGraphic(hopscotch);
        } else {
            // Don't display useless edit buttons for the single-word "hopscotch"
            return getCellLabel(hopscotch);
        }
    }

    @Override
    protected ObservableValue<String> getDisplayString(Hopscotch hopscotch) {
        return new SimpleStringProperty(hopscotch.name());
    }

    @Override
    protected List<Node> createHoverButtons(Hopscotch hopscotch) {
        // Editing needs an overlay host, so without a ToolWrapperView only deletion is offered.
        return toolWrapperView.isPresent() ? List.of(createEditButton(hopscotch), createDeleteButton(hopscotch))
                                           : List.of(createDeleteButton(hopscotch));
    }

    @Override
    protected Node createEditButton(Hopscotch hopscotch) {
        var editButton = (Button) super.createEditButton(hopscotch);
        editButton.setOnAction(actionEvent -> CommandInvoker.invoke(new OpenHopscotchEditorCommand(this, hopscotch)));
        return editButton;
    }

    @Override
    protected Node createDeleteButton(Hopscotch hopscotch) {
        var deleteButton = (Button) super.createDeleteButton(hopscotch);
        deleteButton.setOnAction(actionEvent -> CommandInvoker.invoke(new DeleteHopscotchCommand(hopscotch)));
        return deleteButton;
    }

    @Override
    protected void doAction(Hopscotch actionItem) {
        // DEFINE_NEW_HOPSCOTCH is the only action item passed to super.setUp.
        assert actionItem == DEFINE_NEW_HOPSCOTCH;
        CommandInvoker.invoke(new OpenHopscotchCreatorCommand(this));
    }

    void openCreateHopscotchOverlay() throws IOException {
        assert toolWrapperView.isPresent();

        // The FXML is loaded fresh each time. An IOException reaches the opening command, which
        // shows the error.
        ControlledFxml<HopscotchOverlayView, Parent> overlay = new ControlledFxml<>(HopscotchOverlayView.class, "HopscotchOverlay.fxml");
        HopscotchOverlayView overlayView = overlay.getController();
        overlayView.setUpForCreating(this);

        // Show the overlay within the tool wrapper
        toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
    }

    void openEditHopscotchOverlay(Hopscotch hopscotch) throws IOException {
        assert toolWrapperView.isPresent();

        var overlay = new ControlledFxml<HopscotchOverlayView, Parent>(HopscotchOverlayView.class, "HopscotchOverlay.fxml");
        var overlayView = overlay.getController();
        overlayView.setUpForEditing(this, hopscotch);

        // Show the overlay within the tool wrapper
        toolWrapperView.get().setOverlay(overlayView, overlay.getRoot());
    }
}
