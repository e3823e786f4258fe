/*
 * Stacks an "all" check box above a CheckBoxListView and keeps the two in step through the list's
 * selectedValues set. Clicking the header adds every item to the set or clears it. One
 * invalidation listener, registered on both the set and the item list, recomputes the header's
 * state after each change.
 */
package cynezo.ui.node;

import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import cynezo.ui.util.i18n.I18n;

/**
 * A {@link CheckBoxListView} headed by a check box that checks or unchecks all of its items at once.
 */
public class AllCheckableList<T> extends VBox {

    private final CheckBox allCheckBox = new CheckBox();
    private final CheckBoxListView<T> listView = new CheckBoxListView<>();

    public AllCheckableList() {
        allCheckBox.textProperty().bind(I18n.getMessageProperty("checkableList.all"));
        // setOnAction fires only on user interaction, so the setSelected calls in the listener
        // below do not re-run this handler.
        allCheckBox.setOnAction(actionEvent -> {
            if (allCheckBox.isSelected()) {
                listView.selectedValues.addAll(getItems());
            } else {
                listView.selectedValues.clear();
            }
        });
        // With 5 items, 0 checked gives unchecked, 2 checked gives indeterminate and 5 checked
        // gives checked. An empty list stays unchecked, because both tests need at least one
        // selection.
        InvalidationListener allCheckBoxUpdater = observable -> {
            int selectedCount = listView.selectedValues.size();
            allCheckBox.setIndeterminate(selectedCount > 0 && selectedCount < getItems().size());
            allCheckBox.setSelected(selectedCount > 0 && selectedCount == getItems().size());
        };
        listView.selectedValues.addListener(allCheckBoxUpdater);
        getItems().addListener(allCheckBoxUpdater);

        VBox.setVgrow(listView, Priority.ALWAYS);
        getChildren().addAll(allCheckBox, listView);
    }

    public ObservableList<T> getItems() {
        return listView.getItems();
    }

    public ObservableSet<T> getSelectedValues() {
        return listView.selectedValues;
    }

    public void setStringifier(Function<T, String> stringifier) {
        listView.setStringifier(stringifier);
    }

    public ListView<T> getListView() {
        return listView;
    }
}
