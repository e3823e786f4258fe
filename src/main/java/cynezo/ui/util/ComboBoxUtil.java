package cynezo.ui.util;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import cynezo.preferences.PreferencesManager;
import cynezo.util.BindingUtil;

public class ComboBoxUtil {

    // Hides and shows the comboBox the first time its popup is shown,
    // so that the popup is placed below the comboBox.
    public static void fixDropdownPositionWhenShownFirstTime(ComboBox<?> comboBox) {
        // The listener reacts to the next showing change, so it must be attached while the popup
        // is closed; this check only runs with assertions enabled.
        assert !comboBox.isShowing();

        BindingUtil.addOneTimeListener(
                comboBox.showingProperty(),
                (wasShowing, isShowing, observable) -> {
                    comboBox.hide();
                    comboBox.show();
                }
        );
    }

    // Apply cell factory and buttons cell on a combo box again force update the rendering of each cell when the language pack changes
    public static <T> void addLanguagePackListener(ComboBox<T> comboBox) {
        BindingUtil.addEagerListener(
                PreferencesManager.getLanguagePackProperty(),
                () -> {
                    ListCell<T> buttonCell = comboBox.getButtonCell();
                    // Setting a different cell first makes the property actually change.
                    // Re-setting the same instance would fire nothing, because the setter ignores
                    // an identical value.
                    comboBox.setButtonCell(new ListCell<>());
                    comboBox.setButtonCell(buttonCell);
                    Callback<ListView<T>, ListCell<T>> cellFactory = comboBox.getCellFactory();
                    comboBox.setCellFactory(e->new ListCell<>());
                    comboBox.setCellFactory(cellFactory);
                }
        );
    }
}
