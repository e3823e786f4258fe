/*
 * Wraps a number or date range selector behind an enable checkbox and publishes the chosen options
 * as strings in selectedValues. setUp picks the selector FXML by attribute type, greys out the
 * selector while the checkbox is clear, and passes it bounds taken from the first and last typed
 * option. It then recomputes selectedValues once, and again whenever an adjustment ends or the
 * checkbox toggles. Each result is the selector's chosen string values followed by the labels of
 * the typed options between the low and high values, so typedOptions must be non-empty and sorted
 * ascending by key.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import cynezo.ui.util.ControlledFxml;
import cynezo.util.collection.CollectionUtil;

public class TypedSelectorWrapperView<T>
{
    /**
     * Replaced in one setAll or clear per recomputation, so listeners see one change for each
     * update.
     */
    public final ObservableList<String> selectedValues = FXCollections.observableArrayList();

    @FXML
    protected VBox root;

    @FXML
    protected CheckBox enabledCheckBox;

    /**
     * Set by setUp and read by getSelectedValues to decide whether the controller is cast to the
     * number or the date selector.
     */
    private boolean isNumberType;

    public void setUp(boolean enabled, AttributeType attributeType, List<Pair<T, String>> typedOptions, List<String> stringOptions, T lowValue, T highValue, Collection<String> selectedStringValues) throws IOException
    {
        enabledCheckBox.setSelected(enabled);

        ControlledFxml<? extends TypedSelectorView, Parent> fxml;

        switch (attributeType)
        {
            case INTEGER:
            case REAL:
                // INTEGER and REAL share the number selector, and their values are cast to Double
                // below, so T must be Double for both.
                isNumberType = true;
                fxml = new ControlledFxml<>(new NumberSelectorView(), "NumberSelector.fxml");
                break;
            case DATE:
                isNumberType = false;
                fxml = new ControlledFxml<>(new DateSelectorView(), "DateSelector.fxml");
                break;
            default:
                throw new IllegalArgumentException("Unexpected attribute type: " + attributeType);
        }

        var typedSelectorFxml = fxml;
        var typedSelector = typedSelectorFxml.getRoot();

        typedSelector.disableProperty().bind(enabledCheckBox.selectedProperty().not());
        root.getChildren().add(typedSelector);

        TypedSelectorView controller = typedSelectorFxml.getController();

        // The first and last keys serve as the selector's bounds, which assumes ascending order;
        // an empty list throws here.
        T min = typedOptions.get(0).getKey();
        T max = typedOptions.get(typedOptions.size() - 1).getKey();

        // Recomputes only when isChanging becomes false, so the list is rebuilt once when an
        // adjustment ends rather than for every intermediate value.
        ChangeListener<Boolean> isChangingListener = (observable, wasChanging, isChanging) ->
        {
            if (!isChanging)
            {
                updateSelectedValues(controller, typedOptions);
            }
        };

        if (isNumberType)
        {
            ((NumberSelectorView) controller).setUp(attributeType, (Double) min, (Double) max, (Double) lowValue, (Double) highValue, stringOptions, selectedStringValues);
        }
        else
        {
            ((DateSelectorView) controller).setUp((LocalDate) min, (LocalDate) max, (LocalDate) lowValue, (LocalDate) highValue, stringOptions, selectedStringValues);
        }

        // Runs once before the listeners are attached, so selectedValues reflects the initial
        // range and checkbox state.
        updateSelectedValues(controller, typedOptions);
        controller.getIsChangingProperty().addListener(isChangingListener);
        enabledCheckBox.selectedProperty().addListener(observable -> updateSelectedValues(controller, typedOptions));
    }

    private void updateSelectedValues(TypedSelectorView controller, List<Pair<T, String>> typedOptions)
    {
        // With the checkbox clear, the list is empty, so a disabled selector contributes no
        // values.
        if (enabledCheckBox.isSelected())
        {
            selectedValues.setAll(getSelectedValues(controller, typedOptions));
        }
        else
        {
            selectedValues.clear();
        }
    }

    private List<String> getSelectedValues(TypedSelectorView controller, List<Pair<T, String>> typedOptions)
    {
        // Keys only, so the range search can compare them directly with the selector's low and
        // high values.
        List typedOptionsWithoutStrings = CollectionUtil.map(typedOptions, Pair::getKey);
        @SuppressWarnings("unchecked")
        List<String> selectedValues = new ArrayList<>(controller.getSelectedStringValues());
        Pair<Integer, Integer> indexes;
        if (isNumberType)
        {
            var numberSelectorView = (NumberSelectorView) controller;
            indexes = getIndexesForRange(typedOptionsWithoutStrings, numberSelectorView.getLowValue(), numberSelectorView.getHighValue(), Double::compareTo);
        }
        else
        {
            var dateSelectorView = (DateSelectorView) controller;
            // Orders dates the same way compareTo would: 0 for equal dates, 1 if the first is
            // later, -1 if it is earlier.
            indexes = getIndexesForRange(typedOptionsWithoutStrings, dateSelectorView.getStartDate(), dateSelectorView.getEndDate(), (date1, date2) ->
            {
                if (date1.isEqual(date2))
                {
                    return 0;
                }
                else
                {
                    return date1.isAfter(date2) ? 1 : -1;
                }
            });
        }
        // The end index is exclusive, so labels from start up to end minus one are appended after
        // the explicitly selected strings.
        selectedValues.addAll(CollectionUtil.map(typedOptions.subList(indexes.getKey(), indexes.getValue()), Pair::getValue));
        return selectedValues;
    }

    /**
     * Returns the first index whose value is at least min and one past the last value not above
     * max, stopping at the first value above max. For example, values 1, 2, 3, 4 with min 2 and
     * max 3 give (1, 3).
     */
    private <U> Pair<Integer, Integer> getIndexesForRange(List<U> values, U min, U max, Comparator<U> comparator)
    {
        int start = values.size();
        int end = 0;
        for (int i = 0; i < values.size(); i++)
        {
            // Because of the check i < start, start is set only at the first value that reaches
            // min.
            if (i < start && comparator.compare(values.get(i), min) >= 0)
            {
                start = i;
            }
            if (comparator.compare(values.get(i), max) > 0)
            {
                break;
            }
            end = i + 1;
        }
        return new Pair<>(start, end);
    }
}
