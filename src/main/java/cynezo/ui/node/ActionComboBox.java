package cynezo.ui.node;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * A combo box whose list holds the actual items, which can be selected and may carry hover buttons (e.g. edit and
 * delete), followed by action items, which are never selected but trigger {@link #doAction} when chosen.
 */
public abstract class ActionComboBox<T> extends ComboBox<T> {

    /** The selected actual item. The combo box's own value follows it. */
    public final ObjectProperty<T> actualValueProperty = new SimpleObjectProperty<>();

    protected ObservableList<T> actualItems;
    private List<T> actionItems = List.of();
    private boolean allowNoValue;

    public ActionComboBox() {
        setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // A dropdown row shows only a graphic and no text. Action items get a plain label
                // without hover buttons.
                setGraphic(empty || item == null ? null : getCellGraphic(item));
            }
        });
        setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // The closed box shows just the label and never any hover buttons.
                setGraphic(empty || item == null ? null : getCellLabel(item));
            }
        });

        valueProperty().addListener((observable, oldValue, newValue) -> {
            // The shown value is restored before doAction runs, so an action item never stays
            // selected. doAction may change the actual value or the actual items.
            if (newValue != null && actionItems.contains(newValue)) {
                setValue(getActualValue());
                doAction(newValue);
            } else if (newValue != getActualValue()) {
                // A null value is replaced by the actual value, so the box cannot be cleared on
                // its own; only setActualValue(null) clears it.
                if (newValue == null) {
                    setValue(getActualValue());
                } else {
                    setActualValue(newValue);
                }
            }
        });
        // This keeps the shown value equal to the actual value whenever the actual value is set
        // from outside.
        actualValueProperty.addListener((observable, oldValue, newValue) -> setValue(newValue));
    }

    /**
     * @param allowNoValue Whether the actual value may be null while there are actual items. If not, the first actual
     *                     item is selected whenever the actual value is not among the actual items.
     * @param items        The actual items.
     * @param actionItems  The items shown after the actual items, which trigger {@link #doAction} when chosen.
     */
    @SafeVarargs
    protected final void setUp(boolean allowNoValue, ObservableList<T> items, T... actionItems) {
        this.allowNoValue = allowNoValue;
        this.actualItems = items;
        this.actionItems = List.of(actionItems);
        // Every change to the actual items rebuilds the whole list, so the action items always
        // stay at the end.
        actualItems.addListener((ListChangeListener<T>) change -> updateItems());
        updateItems();
    }

    public T getActualValue() {
        return actualValueProperty.get();
    }

    public void setActualValue(T value) {
        actualValueProperty.set(value);
    }

    public ObservableList<T> getActualItems() {
        return actualItems;
    }

    /**
     * The graphic of an item in the dropdown list: its label, followed by its hover buttons unless it is an action item.
     */
    protected Node getCellGraphic(T item) {
        if (actionItems.contains(item)) {
            return getCellLabel(item);
        }
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox hoverButtons = new HBox(createHoverButtons(item).toArray(Node[]::new));
        HBox graphic = new HBox(getCellLabel(item), spacer, hoverButtons);
        // The buttons are visible only while the row is hovered, but they keep their layout space.
        hoverButtons.visibleProperty().bind(graphic.hoverProperty());
        return graphic;
    }

    protected Label getCellLabel(T item) {
        Label label = new Label();
        label.textProperty().bind(getDisplayString(item));
        return label;
    }

    protected ObservableValue<String> getDisplayString(T item) {
        return new SimpleStringProperty(item.toString());
    }

    protected abstract List<Node> createHoverButtons(T item);

    protected Node createEditButton(T item) {
        return createIconButton("fas-pen", "edit-button");
    }

    protected Node createDeleteButton(T item) {
        return createIconButton("fas-trash-alt", "delete-button");
    }

    /** Called when the given action item is chosen. */
    protected abstract void doAction(T actionItem);

    private Button createIconButton(String iconCode, String styleClass) {
        Button button = new Button("", new FontSizeFontIcon(iconCode));
        // Clicks are picked by the button's shape rather than its bounding box.
        button.setPickOnBounds(false);
        button.getStyleClass().addAll(styleClass, "icon-button");
        // The dropdown hides on mouse release before a button in it could fire, so fire on press
        button.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
            button.fire();
            mouseEvent.consume();
        });
        return button;
    }

    private void updateItems() {
        // The actual items are put first and the action items last, which is the order the list
        // relies on.
        getItems().setAll(actualItems);
        getItems().addAll(actionItems);
        T actualValue = getActualValue();
        if (actualItems.contains(actualValue)) {
            setValue(actualValue);
        } else if (actualValue != null || !allowNoValue) {
            setActualValue(allowNoValue || actualItems.isEmpty() ? null : actualItems.get(0));
        }
    }
}
