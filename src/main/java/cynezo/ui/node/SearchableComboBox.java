/*
 * A searchable drop-down selector: a button shows the chosen value, and clicking it focuses a
 * hidden text field whose typing filters the items in a popup list. The control only works after
 * setUp supplies the items and a focus-moving callback, because refresh, filtering and key
 * handling all use them. Items pass through a filtered list and then a sorted list into the list
 * view, and a pick is applied through a command object.
 */
package cynezo.ui.node;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.Skinnable;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

import cynezo.command.Command;
import cynezo.command.CommandInvoker;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.util.i18n.I18n;

public class SearchableComboBox<V> extends StackPane {

    /**
     * Null until setUp's refresh picks a default, and reset by refresh whenever it is no longer
     * among the items.
     */
    public final ObjectProperty<V> valueProperty = new SimpleObjectProperty<>(null);

    /**
     * Used by refresh when the value has left the item list: by default the first item of the
     * unsorted source list, or null when that list is empty.
     */
    public final ObjectProperty<Supplier<V>> defaultValueSupplier
            = new SimpleObjectProperty<>(() -> getItems().isEmpty() ? null : getItems().get(0));
    public final ObjectProperty<Function<V, String>> converter
            = new SimpleObjectProperty<>(value -> value == null ? null : value.toString());
    public final ObjectProperty<Comparator<V>> itemOrderingProperty
            = new SimpleObjectProperty<>(Comparator.comparing(this::convert, String.CASE_INSENSITIVE_ORDER));
    /**
     * Keeps items whose converted text contains the typed text, both lower-cased with the root
     * locale. Typing "ab" keeps "Cable", and empty text keeps everything.
     */
    public final ObjectProperty<Predicate<V>> itemFilterProperty
            = new SimpleObjectProperty<>(item -> convert(item).toLowerCase(Locale.ROOT).contains(getText().toLowerCase(Locale.ROOT)));
    public final ObjectProperty<Function<V, Node>> displayGraphicFactoryProperty
            = new SimpleObjectProperty<>(item -> new Label(convert(item)));
    public final ObjectProperty<Function<V, Tooltip>> displayTooltipFactoryProperty
            = new SimpleObjectProperty<>(item -> null);
    public final ObjectProperty<Function<V, Node>> cellGraphicFactoryProperty
            = new SimpleObjectProperty<>(item -> new Label(convert(item)));
    public final ObjectProperty<Function<V, Tooltip>> cellTooltipFactoryProperty
            = new SimpleObjectProperty<>(item -> null);
    /**
     * The default first-row lookup is only reached after setDropdownSelection has checked that the
     * list is not empty.
     */
    public final ObjectProperty<Supplier<V>> dropdownDefaultFocuserProperty
            = new SimpleObjectProperty<>(() -> getListViewItems().get(0));
    public final BooleanProperty scrollToValueOnOpen = new SimpleBooleanProperty(true);
    /**
     * Base popup height before zoom: four visible items give 4 * 25 + 8 = 108, or 162 at zoom 1.5.
     */
    public final ObjectProperty<Supplier<Double>> listViewHeightSupplier
            = new SimpleObjectProperty<>(() -> getListViewItems().size() * 25 + 8.0);
    public final ObjectProperty<Function<V, String>> valueChangeDescriber
            = new SimpleObjectProperty<>(value -> I18n.getMessage("activity.changedValue", convert(value)));

    protected final PopupControl dropdown = new PopupControl();
    private final ListView<V> dropdownListView = new ListView<>();

    private final Button display = new Button();
    private final TextField textField = new TextField();

    private ObservableList<V> items;
    /**
     * Set by setUp and run after a commit or on Tab, so key handling and doUserValueChange need
     * setUp to have run first.
     */
    private Runnable moveFocusOn;

    public SearchableComboBox() {
        getStyleClass().add("searchable-combo-box");

        display.getStyleClass().add("display");

        getChildren().addAll(textField, display);

        display.setFocusTraversable(false);
        display.setMaxWidth(Double.MAX_VALUE);
        display.visibleProperty().bind(textField.focusedProperty().not());

        display.setOnMouseClicked(mouseEvent -> textField.requestFocus());

        // Opacity is toggled rather than visibility, so the field keeps its place under the
        // display and can still take the focus the display's click requests.
        textField.opacityProperty().bind(
                Bindings.createDoubleBinding(() -> textField.isFocused() ? 1.0 : 0.0, textField.focusedProperty()));

        // Enter commits the focused item. Escape focuses the parent, so the text field loses focus
        // and the popup closes. Tab hands focus on through the setUp callback.
        dropdownListView.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            KeyCode keyCode = keyEvent.getCode();
            V focusedItem = dropdownListView.getFocusModel().getFocusedItem();

            if (keyCode == KeyCode.ENTER && focusedItem != null) {
                doUserValueChange(focusedItem);
            } else if (keyCode == KeyCode.ESCAPE) {
                getParent().requestFocus();
            } else if (keyCode == KeyCode.TAB) {
                moveFocusOn.run();
            }
        });

        // Overrides the cell factory, but hooks in with our factories
        dropdownListView.cellFactoryProperty().bind(
                Bindings.createObjectBinding(() -> listView -> {
                    // Cells put all content in the graphic and clear the text. The binding depends
                    // on both cell factories and the converter, so changing any of them installs a
                    // new factory.
                    ListCell<V> cell = new ListCell<>() {
                        @Override
                        protected void updateItem(V item, boolean isEmpty) {
                            super.updateItem(item, isEmpty);
                            setText(null);

                            if (item != null && !isEmpty) {
                                setGraphic(cellGraphicFactoryProperty.get().apply(item));
                                setTooltip(cellTooltipFactoryProperty.get().apply(item));
                            } else {
                                // Cells are reused, so an emptied cell must drop the graphic and
                                // tooltip of the item it showed before.
                                setGraphic(null);
                                setTooltip(null);
                            }
                        }
                    };

                    // A click commits the cell's item through the same path as Enter, and
                    // consuming it stops it from reaching handlers further up.
                    cell.setOnMouseClicked(mouseEvent -> {
                        V item = cell.getItem();
                        doUserValueChange(item);
                        mouseEvent.consume();
                    });

                    return cell;
                }, cellGraphicFactoryProperty, cellTooltipFactoryProperty, converter));
    }

    // items -> filtered list -> sorted list -> list view
    public void setUp(ObservableList<V> items, Runnable moveFocusOn) {
        this.items = items;
        this.moveFocusOn = moveFocusOn;

        // When refiltering removes the focused item, focus becomes null. Restoring the old item,
        // or the default when it is gone, keeps keyboard navigation working while the user types.
        dropdownListView.getFocusModel().focusedItemProperty().addListener((observable, oldItem, newItem) -> {
            // This is to prevent losing focus when updating filtered items
            if (newItem == null) {
                setDropdownSelection(oldItem);
            }
        });

        FilteredList<V> filteredItems = new FilteredList<>(items);
        // The predicate object usually stays the same, but listing the text and converter as
        // dependencies re-applies it as the user types or the conversion changes.
        filteredItems.predicateProperty().bind(
                Bindings.createObjectBinding(itemFilterProperty::get, itemFilterProperty, textField.textProperty(), converter));

        SortedList<V> sortedFilteredItems = new SortedList<>(filteredItems);
        sortedFilteredItems.comparatorProperty().bind(
                Bindings.createObjectBinding(itemOrderingProperty::get, itemOrderingProperty, converter));

        dropdownListView.setItems(sortedFilteredItems);

        // Value and display factory changes only repaint the display; converter and item changes
        // also recheck that the value is still an item.
        valueProperty.addListener(change -> refreshDisplay());
        converter.addListener(change -> refresh());
        displayGraphicFactoryProperty.addListener(change -> refreshDisplay());
        displayTooltipFactoryProperty.addListener(change -> refreshDisplay());
        items.addListener((InvalidationListener) change -> refresh());

        dropdown.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
        dropdown.getStyleClass().addAll("combo-box-popup", "searchable-dropdown");
        dropdownListView.prefWidthProperty().bind(widthProperty());
        // Height follows the supplier, the visible item count and the zoom, so the popup shrinks
        // as filtering removes rows.
        dropdownListView.prefHeightProperty().bind(Bindings.createDoubleBinding(
                () -> listViewHeightSupplier.get().get() * PreferencesManager.getZoom(), listViewHeightSupplier,
                dropdownListView.getItems(), PreferencesManager.getZoomProperty()));

        // PopupControl shows its skin's node, so this minimal skin makes the list view the popup's
        // content.
        dropdown.setSkin(new Skin<Skinnable>() {
            @Override
            public Skinnable getSkinnable() {
                return dropdown;
            }

            @Override
            public Node getNode() {
                return dropdownListView;
            }

            // Nothing to dispose
            @Override
            public void dispose() {

            }
        });

        textField.focusedProperty().addListener((observableValue, wasFocused, nowFocused) -> {
            if (nowFocused) {
                // Clearing the text on each focus resets the filter, so the popup opens with all
                // items. It is placed at the screen position of the field's bottom-left corner.
                textField.setText("");
                Point2D point = textField.localToScreen(0, textField.getHeight());
                dropdown.show(textField, point.getX(), point.getY());
            } else {
                dropdown.hide();
            }
        });

        disableTextFieldRightClickMenuRequest();

        dropdown.setOnShown(windowEvent -> setDropdownSelection(getValue()));

        refresh();
    }

    public ObservableList<V> getItems() {
        return items;
    }

    public V getValue() {
        return valueProperty.get();
    }

    public void setValue(V newValue) {
        valueProperty.set(newValue);
    }

    public ObservableList<V> getListViewItems() {
        return dropdownListView.getItems();
    }

    private void doUserValueChange(V newValue) {
        // The description is computed now from the new value; the command sets the value only when
        // it is executed.
        CommandInvoker.invoke(new ChangeValueCommand<V>(this, newValue, valueChangeDescriber.get().apply(newValue)));
        moveFocusOn.run();
    }

    private String convert(V value) {
        return converter.get().apply(value);
    }

    private String getText() {
        return textField.getText();
    }

    /**
     * setValue fires the value listener, which repaints the display. The explicit call covers a
     * value that stays the same while the converter or items changed.
     */
    private void refresh() {
        if (!getItems().contains(getValue())) {
            setValue(defaultValueSupplier.get().get());
        }
        refreshDisplay();
    }

    private void refreshDisplay() {
        V value = getValue();
        display.setGraphic(displayGraphicFactoryProperty.get().apply(value));
        display.setTooltip(displayTooltipFactoryProperty.get().apply(value));
    }

    private void disableTextFieldRightClickMenuRequest() {
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume); // block context menu
    }

    // Moves the list view focus to the specified item, but if it is not listed, it moves to the default item
    private void setDropdownSelection(V preferredFocusItem) {
        ObservableList<V> listViewItems = dropdownListView.getItems();
        if (listViewItems.isEmpty()) {
            return;
        }

        // indexOf gives -1 for an item that is not in the filtered, sorted list, such as a value
        // hidden by the current text. The default focuser's item is then looked up instead.
        int index = listViewItems.indexOf(preferredFocusItem);
        if (index < 0) {
            index = listViewItems.indexOf(dropdownDefaultFocuserProperty.get().get());
        }
        dropdownListView.getFocusModel().focus(index);
        dropdownListView.getSelectionModel().select(index);
        if (scrollToValueOnOpen.get()) {
            dropdownListView.scrollTo(index);
        }
    }

    private record ChangeValueCommand<V>(SearchableComboBox<V> searchableComboBox, V newValue,
                                         String activityDescription) implements Command {
        @Override
        public void execute() {
            searchableComboBox.setValue(newValue);
        }

        @Override
        public String getActivityDescription() {
            return activityDescription;
        }
    }

}
