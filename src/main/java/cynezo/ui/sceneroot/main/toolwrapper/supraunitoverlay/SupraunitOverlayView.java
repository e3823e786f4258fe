/*
 * Overlay for creating or editing a supraunit, which is a name plus an ordered list of token tag
 * mappings. Both setup methods store the context, bind the heading and the OK button's disabled
 * state, add the mapping rows, and set up the name field last because automatic naming reads the
 * mappings. Three lists stay aligned by index: mappingControllers, orderingControlsControllers and
 * the children of mappingContainer, and each move or delete applies the same index to all three.
 * Saving builds the supraunit and runs an add or a replace command; on success it selects the
 * result in the combo box and removes the overlay.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import java.io.IOException;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import cynezo.command.Command;
import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTagMapping;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.TokenTagComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.collection.CollectionUtil;

public class SupraunitOverlayView implements ToolOverlayView
{
    @FXML
    private Label heading;
    
    @FXML
    private ValidatedTextField nameTextField;

    @FXML
    private VBox mappingContainer;

    @FXML
    private Button okButton;

    /**
     * Each controller's validity, token tag and replacement count are passed as per-element
     * observables, so bindings on this list can react to edits inside a row as well as to rows
     * being added or removed.
     */
    private final ObservableList<TokenTagMappingView> mappingControllers = BindingUtil.createDeeplyObservableList(controller -> new Observable[]{
            controller.getIsValidProperty(),
            controller.getTokenTagProperty(),
            controller.getReplacementCountProperty()
    });

    /**
     * Also passed to every OrderingControlsView as its controlsOrder, so the up and down buttons
     * follow this list's order.
     */
    private final ObservableList<OrderingControlsView> orderingControlsControllers = FXCollections.observableArrayList();

    /**
     * Bound to generateAutomaticName; its listener copies the value into the name field while
     * autoName is true.
     */
    private final StringProperty automaticNameProperty = new SimpleStringProperty();

    private TokenTagComboBox tokenTagComboBox;

    private Corpus corpus;

    private Supraunit originalSupraunit;

    /**
     * If this is set to {@code true}, the name text field is constantly rewritten when the mapping sources and
     * replacements change. When creating, the value is {@code true}. When editing, the same automatic name generation
     * is applied as after changes and the resulting name is compared to the original name of the supraunit. If it's
     * the same, the value is {@code true}. The value is set to {@code false} by {@link #deactivateAutoName()}.
     */
    private boolean autoName = false;

    public void setUpForCreating(TokenTagComboBox tokenTagComboBox, Corpus corpus) throws IOException
    {
        this.tokenTagComboBox = tokenTagComboBox;
        this.corpus = corpus;
        heading.textProperty().bind(I18n.getMessageProperty("supraunitOverlay.create.heading"));
        setUpOkButtonDisabling();
        addTokenTagMapping();
        // Must come after the mappings are added, because it compares the generated name with the
        // original name.
        setUpNameTextField();
    }

    public void setUpForEditing(TokenTagComboBox tokenTagComboBox, Corpus corpus, Supraunit originalSupraunit) throws IOException
    {
        this.tokenTagComboBox = tokenTagComboBox;
        this.corpus = corpus;
        this.originalSupraunit = originalSupraunit;
        heading.textProperty().bind(I18n.getMessageProperty("supraunitOverlay.edit.heading"));
        setUpOkButtonDisabling();
        for (TokenTagMapping tokenTagMapping : originalSupraunit.tokenTagMappings)
        {
            addTokenTagMapping(tokenTagMapping);
        }
        setUpNameTextField();
    }

    public boolean isForCreating()
    {
        // originalSupraunit stays null unless setUpForEditing was called.
        return originalSupraunit == null;
    }

    @Override
    @FXML
    public void cancelAndClose()
    {
        CommandInvoker.invoke(new CloseOverlayCommand(
                tokenTagComboBox.getToolWrapperView(),
                this
        ));
    }

    @FXML
    protected void saveAndClose()
    {
        Supraunit newSupraunit;
        try
        {
            newSupraunit = new Supraunit(nameTextField.getText(), CollectionUtil.map(mappingControllers, TokenTagMappingView::getMapping));
        }
        catch (IllegalStateException e)
        {
            // If the Supraunit cannot be built, nothing is saved and the overlay stays open.
            return;
        }
        Command command = isForCreating() ?
                new AddSupraunitCommand(corpus, newSupraunit) :
                new ReplaceSupraunitCommand(corpus, originalSupraunit, newSupraunit);
        // The overlay closes only if the command reports success; otherwise it stays open for
        // correction.
        boolean success = CommandInvoker.invoke(command);
        if (success)
        {
            tokenTagComboBox.setActualValue(newSupraunit);
            tokenTagComboBox.getToolWrapperView().removeOverlay();
        }
    }

    @FXML
    protected void deactivateAutoName()
    {
        autoName = false;
    }

    @FXML
    protected void addTokenTagMapping() throws IOException
    {
        addTokenTagMapping(null);
    }

    private void setUpNameTextField()
    {
        // When editing, the generated name is compared with the original one. For example,
        // mappings with tag A (count 0) and tag B (count 2) give A_B*; if the supraunit is named
        // A_B*, automatic naming stays on, otherwise the original name is kept and automatic
        // naming stays off.
        if (
                !isForCreating() && !generateAutomaticName().equals(originalSupraunit.getCanonicalName())
        )
        {
            autoName = false;
            nameTextField.setText(originalSupraunit.getCanonicalName());
        }
        else
        {
            autoName = true;
        }
        // The listener is attached before the binding, so the first computed value is already
        // written to the field when autoName is true.
        setUpAutomaticNameProperty();
        // A name is valid if it is non-empty and either equals the original name while editing or
        // matches no existing token tag. The check is re-run when the corpus's token tag list
        // changes.
        nameTextField.getValidatorProperty().bind(Bindings.createObjectBinding(() -> text -> text != null &&
                !text.isEmpty() &&
                (
                        (!isForCreating() && text.equals(originalSupraunit.getCanonicalName())) ||
                        corpus.getTokenTag(text).isEmpty()
                ), corpus.getTokenTagsIncludingLowercaseWord()));
    }

    private void setUpAutomaticNameProperty()
    {
        automaticNameProperty.addListener(observable ->
        {
            if (autoName)
            {
                nameTextField.setText(automaticNameProperty.get());
            }
        });
        automaticNameProperty.bind(Bindings.createStringBinding(this::generateAutomaticName, mappingControllers));
    }

    private void setUpOkButtonDisabling()
    {
        // OK is disabled while the name is invalid or any mapping row is invalid.
        okButton.disableProperty().bind(Bindings.createBooleanBinding(() -> !nameTextField.isValid() ||
                mappingControllers.stream().anyMatch(controller -> !controller.isValid()),
                nameTextField.getIsValidProperty(), mappingControllers));
    }

    private void addTokenTagMapping(TokenTagMapping mapping) throws IOException
    {
        ControlledFxml<TokenTagMappingView, Parent> tokenTagMapping = new ControlledFxml<>(TokenTagMappingView.class, "TokenTagMapping.fxml");
        TokenTagMappingView mappingController = tokenTagMapping.getController();
        mappingController.setUp(corpus, originalSupraunit, mapping);
        mappingControllers.add(mappingController);
        // The callbacks capture the controller, not its index, so the current position is looked
        // up at click time and stays correct after reordering.
        OrderingControlsView orderingControlsView = OrderingControlsView.create(orderingControlsControllers, () -> moveMappingUp(mappingController),
                () -> moveMappingDown(mappingController), () -> deleteMapping(mappingController));
        orderingControlsControllers.add(orderingControlsView);
        // Deleting is blocked while only one mapping remains, so a supraunit always keeps at least
        // one mapping.
        orderingControlsView.deleteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> mappingControllers.size() == 1, mappingControllers));
        // Each row box holds the ordering controls and then the mapping, and is added to
        // mappingContainer at the same index as its controllers.
        HBox hBox = new HBox(orderingControlsView.getRoot(), tokenTagMapping.getRoot());
        mappingContainer.getChildren().add(hBox);
    }

    private void moveMappingUp(TokenTagMappingView mappingController)
    {
        moveMapping(mappingController, -1);
    }

    private void moveMappingDown(TokenTagMappingView mappingController)
    {
        moveMapping(mappingController, 1);
    }

    private void moveMapping(TokenTagMappingView mappingController, int increment)
    {
        // The index from mappingControllers is reused for the other two lists, which relies on all
        // three staying aligned.
        int index = mappingControllers.indexOf(mappingController);
        CollectionUtil.moveElement(mappingControllers, index, increment);
        CollectionUtil.moveElement(mappingContainer.getChildren(), index, increment);
        CollectionUtil.moveElement(orderingControlsControllers, index, increment);
    }

    private void deleteMapping(TokenTagMappingView mappingController)
    {
        // The row is removed at the same index from all three lists so they stay aligned.
        int index = mappingControllers.indexOf(mappingController);
        mappingControllers.remove(index);
        mappingContainer.getChildren().remove(index);
        orderingControlsControllers.remove(index);
    }

    /**
     * Generates a name automatically from the set mappings, joined by <code>_</code>. If a mapping's replacement
     * count is not <code>0</code>, a <code>*</code> is added after the mapping source.
     *
     * @return the automatically generated name
     */
    private String generateAutomaticName()
    {
        // With no mappings the result is an empty string; the per-element observables on
        // mappingControllers re-run this whenever a tag or count changes.
        return mappingControllers.stream()
                .map(mappingController -> mappingController.getTokenTag().getInternationalName() +
                        (mappingController.getReplacementCount() == 0 ? "" : "*")
                )
                .collect(Collectors.joining("_"));
    }
}
