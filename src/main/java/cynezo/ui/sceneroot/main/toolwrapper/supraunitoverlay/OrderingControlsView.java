/*
 * Row of up, down and delete buttons whose clicks run callbacks supplied by the owner. create
 * loads OrderingControls.fxml first so the button fields are injected before setUp binds them. The
 * shared controlsOrder list sets the enabled state: up is disabled for the first entry and down
 * for the last, re-evaluated whenever that list changes.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import cynezo.ui.util.ControlledFxml;

public class OrderingControlsView
{
    @FXML
    public HBox root;

    @FXML
    public Button upButton;

    @FXML
    public Button downButton;

    @FXML
    public Button deleteButton;

    public ObservableList<OrderingControlsView> controlsOrder;

    private Runnable moveUp;

    private Runnable moveDown;

    private Runnable delete;

    public static OrderingControlsView create(ObservableList<OrderingControlsView> controlsOrder, Runnable moveUp, Runnable moveDown, Runnable delete) throws IOException
    {
        ControlledFxml<OrderingControlsView, Parent> orderingControls = new ControlledFxml<>(OrderingControlsView.class, "OrderingControls.fxml");
        OrderingControlsView orderingControlsView = orderingControls.getController();
        orderingControlsView.setUp(controlsOrder, moveUp, moveDown, delete);
        return orderingControlsView;
    }

    public HBox getRoot()
    {
        return root;
    }

    @FXML
    protected void moveUp()
    {
        moveUp.run();
    }

    @FXML
    protected void moveDown()
    {
        moveDown.run();
    }

    @FXML
    protected void delete()
    {
        delete.run();
    }

    private void setUp(ObservableList<OrderingControlsView> controlsOrder, Runnable moveUp, Runnable moveDown, Runnable delete)
    {
        this.controlsOrder = controlsOrder;
        this.moveUp = moveUp;
        this.moveDown = moveDown;
        this.delete = delete;
        // The bindings depend on controlsOrder itself, so reordering or removing entries
        // re-enables or disables buttons on every row, not only on the row that was clicked.
        upButton.disableProperty().bind(Bindings.createBooleanBinding(() -> controlsOrder.indexOf(this) == 0, controlsOrder));
        downButton.disableProperty().bind(Bindings.createBooleanBinding(() -> controlsOrder.indexOf(this) == controlsOrder.size() - 1, controlsOrder));
    }
}
