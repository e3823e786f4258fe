/*
 * Backs the form for a first-n rows filter, where a spinner holds n and a combo box holds either a
 * sort column or a random-order entry. setUp must run after FXML injection and before
 * createFilter. It fills the choices, restores an existing filter and binds validity to the
 * spinner's range.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup;

import java.io.Serializable;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;

import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.util.ComboBoxUtil;
import cynezo.ui.util.StringConverterUtil;
import cynezo.ui.util.TableViewUtil;

public class FirstNTableFilterView<S extends Serializable> implements FilterCreator<FirstNTableFilter<S>> {

    /**
     * A placeholder column that holds no data. It stands for a null column: setUp maps null to it,
     * and createFilter maps it back to null by reference.
     */
    private final TableColumn<S, Void> randomOption = TableViewUtil.createInternationalColumn("firstNFilter.randomOrder");

    private final ReadOnlyBooleanWrapper validProperty = new ReadOnlyBooleanWrapper(true);

    @FXML
    private RevertingSpinner<Integer> spinner;

    @FXML
    private ComboBox<TableColumn<S, ?>> comboBox;

    public void setUp(FirstNTableFilter<S> existingFilter, List<TableColumn<S, ?>> columnOptions) {

        ComboBoxUtil.addLanguagePackListener(comboBox);

        // Shows each column by its header text and passes null through for an empty selection.
        comboBox.setConverter(StringConverterUtil.makeStringConverter(
                column -> column == null ? null : column.getText()
        ));
        comboBox.getItems().add(randomOption);
        comboBox.getItems().addAll(columnOptions);

        if (existingFilter != null) {
            spinner.getValueFactory().setValue(existingFilter.n());
            // A filter without a column selects the random entry, because null is not one of the
            // combo items.
            comboBox.setValue(existingFilter.column() == null ? randomOption : existingFilter.column());
        } else {
            comboBox.setValue(randomOption); // default option
        }

        // The form is valid only while the spinner value lies within its factory's bounds. With a
        // range of 1 to 100, a value of 0 makes it false. The binding recomputes only when the
        // spinner value changes, and the cast expects the FXML to supply an integer factory.
        validProperty.bind(Bindings.createBooleanBinding(() -> {
            SpinnerValueFactory.IntegerSpinnerValueFactory spinnerValueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spinner.getValueFactory();
            return spinnerValueFactory.getMin() <= spinner.getValue() && spinner.getValue() <= spinnerValueFactory.getMax();
        }, spinner.valueProperty()));
    }

    @Override
    public ReadOnlyBooleanProperty getValidProperty(){
        return validProperty.getReadOnlyProperty();
    }

    @Override
    public FirstNTableFilter<S> createFilter() {
        // Identity comparison with the placeholder decides random order, which is encoded as a
        // null column.
        return new FirstNTableFilter<>(comboBox.getValue() == randomOption ? null : comboBox.getValue(), spinner.getValue());
    }
}
