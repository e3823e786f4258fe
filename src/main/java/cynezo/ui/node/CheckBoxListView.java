/*
 * Shows each list item as a check box whose state mirrors membership in the public selectedValues
 * set and whose label comes from a replaceable stringifier. Clicking a box adds its item to the
 * set or removes it. Any change to the set or to the stringifier refreshes the cells so they
 * redraw from the set. Because the set is hash-based, items need consistent equals and hashCode,
 * and equal items share one checked state.
 */
package cynezo.ui.node;

import java.util.HashSet;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * A list view showing a check box for each item. The checked items are {@link #selectedValues}.
 */
public class CheckBoxListView<T> extends ListView<T> {

    public final ObservableSet<T> selectedValues = FXCollections.observableSet(new HashSet<>());

    /**
     * Defaults to String.valueOf, so a null item is labelled "null".
     */
    private final ObjectProperty<Function<T, String>> stringifierProperty = new SimpleObjectProperty<>(String::valueOf);

    public CheckBoxListView() {
        this(FXCollections.observableArrayList());
    }

    public CheckBoxListView(ObservableList<T> items) {
        super(items);
        setCellFactory(listView -> new ListCell<>() {
            // Each cell keeps one check box and relabels and rechecks it in updateItem, reading
            // the state from selectedValues. Cells are recycled for different items, so a reused
            // cell never carries another item's tick.
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setMnemonicParsing(false);
                checkBox.setOnAction(actionEvent -> {
                    if (checkBox.isSelected()) {
                        selectedValues.add(getItem());
                    } else {
                        selectedValues.remove(getItem());
                    }
                });
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty) {
                    setGraphic(null);
                } else {
                    checkBox.setText(stringifierProperty.get().apply(item));
                    checkBox.setSelected(selectedValues.contains(item));
                    setGraphic(checkBox);
                }
            }
        });
        // The cast picks InvalidationListener, because an ObservableSet also accepts
        // SetChangeListener and a bare lambda would be ambiguous. refresh redraws the cells when
        // the set is changed from outside, for example when AllCheckableList clears it.
        selectedValues.addListener((InvalidationListener) observable -> refresh());
        stringifierProperty.addListener(observable -> refresh());
    }

    public ObjectProperty<Function<T, String>> getStringifierProperty() {
        return stringifierProperty;
    }

    public void setStringifier(Function<T, String> stringifier) {
        stringifierProperty.set(stringifier);
    }
}
