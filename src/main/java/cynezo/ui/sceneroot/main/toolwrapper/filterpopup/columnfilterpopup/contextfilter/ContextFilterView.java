package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

import cynezo.ir.search.ContextWindow;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.Styles;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicToolView;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

/**
 * Allows the user to choose a filter which limits a context column in the KWIC tool to queries
 * which potentially match the co-text of a hit.
 */
public class ContextFilterView implements FilterCreator<ContextFilter> {

  /**
   * Computed once when the class loads, as positions 1 through the maximum radius, so a later
   * change of that preference is not reflected here.
   */
  private static final List<Integer> CONTEXT_POSITIONS
      = IntStream.rangeClosed(1, PreferencesManager.getKwic().getMaxContextRadius())
      .boxed()
      .collect(Collectors.toList());

  @FXML protected QueryField queryField;
  @FXML protected CheckBoxListView<Integer> checkBoxList;

  private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper();
  private KwicToolView kwicToolView;
  private boolean isLeftContext;

  /**
   * Sets up the {@code ContextFilterView} for a given {@code KwicToolView} and {@code
   * TableColumn}.
   *
   * @param kwicToolView the {@code KwicToolView} which the {@code TableColumn} belongs to.
   * @param column the {@code TableColumn} this configuration is set up for.
   * @param <U> a type parameter for the {@code TableColumn}'s cell values.
   */
  public <U> void setUp(KwicToolView kwicToolView,
      TableColumn<ContextWindow, U> column) {
    this.kwicToolView = kwicToolView;
    // Compared by identity, so every column other than the left context column is treated as the
    // right context.
    isLeftContext = column == kwicToolView.getLeftContextColumn();

    checkBoxList.setItems(FXCollections.observableList(CONTEXT_POSITIONS));
    checkBoxList.setStringifier(
        i -> I18n.getMessage(isLeftContext ? "context.leftPosition" : "context.rightPosition", i));
    // A column without a filter ends up as null here instead of throwing.
    ContextFilter existingFilter
        = (ContextFilter) NullUtil.convertNpeToNull(() -> kwicToolView.getFilterForColumn(column).predicateFilter);
    if (existingFilter != null) {
      queryField.setText(existingFilter.queryString);
      checkBoxList.selectedValues.addAll(existingFilter.contextPositions);
    } else {
      // With no existing filter, positions 1 through the tool's current context radius start
      // checked.
      checkBoxList.selectedValues.addAll(IntStream.rangeClosed(1, kwicToolView.getContextRadius())
          .boxed()
          .toList());
    }

    // Applied once now, because the listener below only reacts to later changes.
    queryField.pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !queryField.isValid());
    queryField.getIsValidProperty().addListener((observable, wasValid, isValid) ->
        queryField.pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !isValid));
    queryField.bindSelectedCorpora(
        BindingUtil.observableSetFromValues(kwicToolView.getCorpusProperty()));
    // Valid needs a valid query and at least one position, which ContextFilter.getDisplayString
    // relies on.
    validProperty.bind(queryField.getIsValidProperty()
        .and(Bindings.isNotEmpty(checkBoxList.selectedValues)));
  }

  @Override
  public ReadOnlyBooleanProperty getValidProperty() {
    return validProperty.getReadOnlyProperty();
  }

  @Override
  public ContextFilter createFilter() {
    return new ContextFilter(
        kwicToolView.getCorpus(),
        queryField.getCorrectedText(),
        isLeftContext,
        checkBoxList.selectedValues
    );
  }

}
