package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.categoricalfilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;

import cynezo.ui.Styles;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.PredicateFilter;
import cynezo.util.collection.AtomicallyObservableSet;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Allows the user to choose a filter which limits a corpus data table column to tokens with a set
 * of given values.
 */
public class CategoricalFilterView implements FilterCreator<PredicateFilter<?>> {

  @FXML CustomTextField textField;
  @FXML ListView<String> listView;

  private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();
  private List<String> values;
  /**
   * The checked values, which become the filter.
   */
  protected final AtomicallyObservableSet<String> selectedValues = new AtomicallyObservableSet<>();
  /**
   * The values matching the current search text. They are listed first and are the target of
   * select/deselect highlighted.
   */
  private final ObservableSet<String> highlightedValues = FXCollections.observableSet();

  /**
   * Sets up a {@code CategoricalFilterView} for a given {@code Filterable} and {@code
   * TableColumn}.
   *
   * @param filterable the {@code Filterable} which the {@code TableColumn} belongs to.
   * @param column the {@code TableColumn} this configuration is set up for.
   * @param values the values contained by the rows.
   * @param <T> a type parameter for the rows of the {@code filterable}
   */
  public <T> void setUp(Filterable<T> filterable, TableColumn<T, String> column,
      List<String> values) {
    ColumnFilter<?> existingFilter = filterable.getFilterForColumn(column);
    // The cast assumes any filter on this column is a CategoricalFilter.
    Set<String> selectedValues = existingFilter == null ? Set.of()
        : ((CategoricalFilter) existingFilter.predicateFilter).values;

    // Previously selected values are merged in so they stay visible and can be unchecked even if
    // no row holds them anymore. Duplicates are dropped, and the order is natural String order, so
    // case matters.
    List<String> sortedDistinctValues = Stream.concat(values.stream(), selectedValues.stream())
        .distinct()
        .sorted()
        .toList();

    setUp(sortedDistinctValues, selectedValues);
  }

  /**
   * Sets up a {@code CategoricalFilterView} with the given values.
   *
   * @param values the values contained by the rows.
   * @param initiallySelectedValues the initially selected values.
   */
  public void setUp(List<String> values, Collection<String> initiallySelectedValues) {
    this.values = values;
    setUp(initiallySelectedValues);
  }

  public AtomicallyObservableSet<String> getSelectedValues() {
    return selectedValues;
  }

  @Override
  public ReadOnlyBooleanProperty getValidProperty() {
    return validProperty.getReadOnlyProperty();
  }

  @Override
  public PredicateFilter<?> createFilter() {
    return new CategoricalFilter(selectedValues);
  }

  @FXML
  protected void selectHighlighted() {
    selectedValues.doAtomically(() -> selectedValues.addAll(highlightedValues));
  }

  @FXML
  protected void deselectHighlighted() {
    selectedValues.doAtomically(() -> selectedValues.removeAll(highlightedValues));
  }

  private void setUp(Collection<String> initiallySelectedValues) {
    textField.setLeft(new FontSizeFontIcon("fas-filter"));
    listView.setItems(FXCollections.observableArrayList(values));
    selectedValues.addAll(initiallySelectedValues);
    // Everything starts highlighted, which matches the initially empty search text.
    highlightedValues.addAll(values);

    // The listeners are added after the sets are filled, so the initial contents do not trigger a
    // refresh.
    textField.textProperty().addListener(this::handleTextChange);
    listView.setCellFactory(listViewNode -> createListCell());
    selectedValues.addListener((InvalidationListener) change -> refreshListView());
    highlightedValues.addListener((InvalidationListener) change -> refreshListView());
    // The filter is valid only while at least one value is checked.
    validProperty.bind(Bindings.isNotEmpty(selectedValues));
  }

  private void handleTextChange(ObservableValue<? extends String> observableValue, String oldText,
      String newText) {
    // Matching is case-insensitive, using a locale-independent lower case on both sides.
    String lowercaseText = newText.toLowerCase(Locale.ROOT);
    List<String> newListViewItems = new ArrayList<>(values);
    List<String> removedValues = new ArrayList<>();

    // Matching values move to the front in their original order and become highlighted, and the
    // rest follow. E.g. values [ab, cd, xb] with text "B" give [ab, xb, cd] with ab and xb
    // highlighted. Empty text matches every value.
    newListViewItems.removeIf(value -> {
      if (value.toLowerCase(Locale.ROOT).contains(lowercaseText)) {
        removedValues.add(value);
        return true;
      }
      return false;
    });

    newListViewItems.addAll(0, removedValues);
    listView.getItems().setAll(newListViewItems);

    highlightedValues.clear();
    highlightedValues.addAll(removedValues);
  }

  private ListCell<String> createListCell() {
    ListCell<String> cell = new ListCell<>() {
      @Override
      protected void updateItem(String value, boolean isEmptyRow) {
        super.updateItem(value, isEmptyRow);
        // The check box graphic shows the value, so the cell text is cleared. The pseudo-class is
        // reset because a cell is reused for other items.
        setText(null);
        pseudoClassStateChanged(Styles.HIGHLIGHTED_PSEUDO_CLASS, false);
        if (isEmptyRow || value == null) {
          setGraphic(null);
        } else {
          setGraphic(createCheckBox(value));
          if (highlightedValues.contains(value)) {
            pseudoClassStateChanged(Styles.HIGHLIGHTED_PSEUDO_CLASS, true);
          }
        }
      }
    };
    // A zero preferred width stops long values from widening the list, so the wrapped check box
    // text fits the list width.
    cell.setPrefWidth(0);
    return cell;
  }

  private CheckBox createCheckBox(String value) {
    CheckBox checkBox = new CheckBox(value);
    // With mnemonic parsing off, an underscore in a value is shown as typed.
    checkBox.setMnemonicParsing(false);
    checkBox.setWrapText(true);
    checkBox.setSelected(selectedValues.contains(value));
    // A new check box is built on every cell update, so this listener is never shared. Toggling it
    // changes the selection, which rebuilds the cells.
    checkBox.selectedProperty().addListener((observableValue, wasChecked, isChecked) -> {
      if (isChecked) {
        selectedValues.add(value);
      } else {
        selectedValues.remove(value);
      }
    });
    return checkBox;
  }

  private void refreshListView() {
    // Refreshes the ListView by resetting its cell factory, so that the cells are rebuilt with
    // the current selection and highlighting.
    listView.setCellFactory(listViewNode -> createListCell());
  }

}
