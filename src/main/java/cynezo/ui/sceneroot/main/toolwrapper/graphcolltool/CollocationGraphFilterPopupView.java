/*
 * Builds the popup for the graph collocation filter by loading its FXML form and seeding it with
 * any existing filter. It then hands apply, delete and close to the shared popup base, and apply
 * passes the form itself to the caller.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.IOException;
import java.util.function.Consumer;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;

public class CollocationGraphFilterPopupView extends FilterPopupView<CollocationGraphFilter> {

    public void setUp(CollocationGraphFilter existingGraphFilter, Consumer<CollocationGraphFilterView> applyFilterMethod,
                      Runnable deleteFilterMethod, Runnable closePopupMethod) throws IOException {
        CollocationGraphFilterView graphFilterView = this.addFxml(CollocationGraphFilterView.class, "CollocationGraphFilter.fxml");
        graphFilterView.setUp(existingGraphFilter);
        super.setUp(() -> applyFilterMethod.accept(graphFilterView), deleteFilterMethod, closePopupMethod);
    }

}
