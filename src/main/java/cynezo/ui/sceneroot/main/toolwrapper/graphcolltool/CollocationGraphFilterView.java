/*
 * Backs the form that limits how many single and shared collocates the collocation graph keeps,
 * with one spinner for each count. setUp runs after FXML injection, restores an existing filter
 * and binds validity. createFilter then reads both spinners into a new filter.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.SpinnerValueFactory;

import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;

public class CollocationGraphFilterView implements FilterCreator<CollocationGraphFilter> {

    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper(true);

    @FXML
    private RevertingSpinner<Integer> singleCollocatesSpinner;
    @FXML
    private RevertingSpinner<Integer> sharedCollocatesSpinner;

    public void setUp(CollocationGraphFilter existingFilter) {

        // Without an existing filter, both spinners keep the starting values that their FXML
        // factories set.
        if (existingFilter != null) {
            singleCollocatesSpinner.getValueFactory().setValue(existingFilter.singleCollocates());
            sharedCollocatesSpinner.getValueFactory().setValue(existingFilter.sharedCollocates());
        }

        // The form is valid only when both values lie within their own factory's bounds. The
        // binding recomputes when either spinner changes, and both casts expect integer factories
        // from the FXML.
        validProperty.bind(Bindings.createBooleanBinding(() -> {
            SpinnerValueFactory.IntegerSpinnerValueFactory singleValueFactory =
                    (SpinnerValueFactory.IntegerSpinnerValueFactory) singleCollocatesSpinner.getValueFactory();
            SpinnerValueFactory.IntegerSpinnerValueFactory sharedValueFactory =
                    (SpinnerValueFactory.IntegerSpinnerValueFactory) sharedCollocatesSpinner.getValueFactory();

            return singleValueFactory.getMin() <= singleCollocatesSpinner.getValue() && singleCollocatesSpinner.getValue() <= singleValueFactory.getMax() &&
                    sharedValueFactory.getMin() <= sharedCollocatesSpinner.getValue() && sharedCollocatesSpinner.getValue() <= sharedValueFactory.getMax();
        }, singleCollocatesSpinner.valueProperty(), sharedCollocatesSpinner.valueProperty()));
    }

    @Override
    public ReadOnlyBooleanProperty getValidProperty() {
        return validProperty.getReadOnlyProperty();
    }

    @Override
    public CollocationGraphFilter createFilter() {
        // Both limits are unboxed from the spinners' current values into the record's int fields.
        return new CollocationGraphFilter(
                singleCollocatesSpinner.getValue(),
                sharedCollocatesSpinner.getValue()
        );
    }
}
