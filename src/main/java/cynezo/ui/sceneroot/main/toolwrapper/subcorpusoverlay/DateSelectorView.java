/*
 * Controller for a date-range filter with a checklist of extra string values beside it. It exposes
 * the chosen start and end dates, the checked strings and a flag telling listeners whether the
 * user is still mid-edit. setUp must run once after the FXML fields are injected: it stores the
 * dates, limits the calendars to the allowed span, applies the initial selection and only then
 * installs listeners, so the initial values do not count as user edits. Typed text feeds the date
 * properties, and those properties, editor focus and checklist changes together drive the changing
 * flag.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.util.Callback;

import cynezo.ui.Styles;
import cynezo.ui.node.CheckBoxListView;
import cynezo.util.LocalDateUtil;

public class DateSelectorView implements TypedSelectorView
{
    @FXML protected DatePicker startDatePicker, endDatePicker;
    @FXML protected CheckBoxListView<String> checkBoxList;

    private final ReadOnlyObjectWrapper<LocalDate> startDateProperty = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<LocalDate> endDateProperty = new ReadOnlyObjectWrapper<>();
    /**
     * True while an edit is in progress; a drop back to false after a change tells listeners that
     * the change is complete.
     */
    private final ReadOnlyBooleanWrapper isChangingProperty = new ReadOnlyBooleanWrapper(false);

    public void setUp(LocalDate minDate, LocalDate maxDate, LocalDate startDate, LocalDate endDate,
                      List<String> stringValues, Collection<String> selectedStringValues)
    {
        // The date properties are set directly because no text listener exists yet to derive them
        // from the editors.
        startDateProperty.set(startDate);
        endDateProperty.set(endDate);

        setUpComponents(minDate, maxDate, stringValues);
        setInitialSelection(startDate, endDate, selectedStringValues);
        setUpBindings();
    }

    @Override
    public ObservableSet<String> getSelectedStringValues()
    {
        return checkBoxList.selectedValues;
    }

    public LocalDate getStartDate()
    {
        return startDateProperty.get();
    }

    public LocalDate getEndDate()
    {
        return endDateProperty.get();
    }

    @Override
    public ReadOnlyBooleanProperty getIsChangingProperty()
    {
        return isChangingProperty.getReadOnlyProperty();
    }

    /**
     * Reads the editor text rather than the picker value, so a date is available while the user is
     * still typing. Empty text gives null, and text the picker's converter rejects is tried again
     * as an ISO date through LocalDateUtil.parseIsoDate.
     */
    protected LocalDate getDate(DatePicker datePicker)
    {
        String dateString = datePicker.getEditor().getText();
        if (dateString == null || dateString.isEmpty()) {
            return null;
        } else {
            try {
                return datePicker.getConverter().fromString(dateString);
            } catch (DateTimeParseException e) {
                return LocalDateUtil.parseIsoDate(dateString);
            }
        }
    }

    private void setUpComponents(LocalDate minDate, LocalDate maxDate, List<String> stringValues)
    {
        Callback<DatePicker, DateCell> dayCellFactory = datePicker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean isEmpty) {
                super.updateItem(date, isEmpty);
                // Days outside minDate..maxDate are disabled in both calendars; the two bounds
                // themselves stay selectable.
                setDisable(date.isBefore(minDate) || date.isAfter(maxDate));
            }
        };
        startDatePicker.setDayCellFactory(dayCellFactory);
        endDatePicker.setDayCellFactory(dayCellFactory);

        checkBoxList.setItems(FXCollections.observableList(stringValues));
        if (stringValues.isEmpty()) {
            // With no string values the checklist is taken out of layout, so it leaves no empty
            // gap.
            checkBoxList.setManaged(false);
        }
    }

    private void setInitialSelection(LocalDate startDate, LocalDate endDate, Collection<String> selectedStringValues)
    {
        // Setting the picker values also fills the editors, but no listener exists yet, so this
        // neither marks text invalid nor raises the changing flag.
        startDatePicker.setValue(startDate);
        endDatePicker.setValue(endDate);
        checkBoxList.selectedValues.addAll(selectedStringValues);
    }

    private void setUpBindings()
    {
        setUpTextFieldBindings();
        setUpIsChangingBindings();
    }

    private void setUpTextFieldBindings()
    {
        startDatePicker.getEditor().textProperty().addListener(observable -> {
            LocalDate newDate = getDate(startDatePicker);
            boolean isValid = newDate != null;
            // Empty or unparsable text gets the invalid style but leaves the last valid start date
            // in place.
            startDatePicker.getEditor().pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !isValid);
            // The equality check stops a text change that still yields the same date from firing a
            // change on the date property.
            if (isValid && !newDate.equals(getStartDate())) {
                startDateProperty.set(newDate);
            }
        });
        endDatePicker.getEditor().textProperty().addListener(observable -> {
            LocalDate newDate = getDate(endDatePicker);
            boolean isValid = newDate != null;
            endDatePicker.getEditor().pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !isValid);
            if (isValid && !newDate.equals(getEndDate())) {
                endDateProperty.set(newDate);
            }
        });
    }

    private void setUpIsChangingBindings()
    {
        // While the editor has focus, the flag stays true after a date change and drops only when
        // focus leaves. A change made while the editor is not focused raises the flag and clears
        // it at once.
        startDateProperty.addListener(observable -> {
            isChangingProperty.set(true);
            if (!startDatePicker.getEditor().isFocused()) {
                isChangingProperty.set(false);
            }
        });
        endDateProperty.addListener(observable -> {
            isChangingProperty.set(true);
            if (!endDatePicker.getEditor().isFocused()) {
                isChangingProperty.set(false);
            }
        });

        // Leaving either editor ends the edit, which reports any change typed there as complete.
        ChangeListener<Boolean> focusListener = (observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                isChangingProperty.set(false);
            }
        };
        startDatePicker.getEditor().focusedProperty().addListener(focusListener);
        endDatePicker.getEditor().focusedProperty().addListener(focusListener);

        // Checkbox toggles are complete immediately, so the flag is pulsed true and then false to
        // report a finished change.
        InvalidationListener instantChangeListener = observable -> {
            isChangingProperty.set(true);
            isChangingProperty.set(false);
        };
        checkBoxList.selectedValues.addListener(instantChangeListener);
    }
}
