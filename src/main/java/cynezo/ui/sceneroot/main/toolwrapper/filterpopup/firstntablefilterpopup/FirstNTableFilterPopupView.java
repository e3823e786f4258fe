/*
 * Builds the popup for a first-n rows filter. It loads the FXML form, seeds it with any existing
 * filter and the selectable columns, and then hands the apply, delete and close actions to the
 * shared popup base.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.firstntablefilterpopup;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.TableColumn;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;

public class FirstNTableFilterPopupView<S extends Serializable> extends FilterPopupView<FirstNTableFilter<S>> {

    public void setUp(FirstNTableFilter<S> existingFilter, List<TableColumn<S, ?>> columns, Consumer<FirstNTableFilterView<S>> applyFilterMethod,
                      Runnable deleteFilterMethod, Runnable closePopupMethod) throws IOException {
        FirstNTableFilterView<S> filterView = this.addFxml(FirstNTableFilterView.class, "FirstNTableFilter.fxml");
        filterView.setUp(existingFilter, columns);
        // Apply passes the form itself rather than a finished filter, so the caller reads the
        // form's state when apply fires.
        super.setUp(() -> applyFilterMethod.accept(filterView), deleteFilterMethod, closePopupMethod);
    }

}
