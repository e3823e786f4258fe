/*
 * Base for popups that configure one filter. A subclass first inserts a filter-editing FXML form
 * through one of the addFxml methods, which records its controller as the filter creator. It then
 * calls setUp with the callbacks for applying, deleting and closing. The apply button stays
 * disabled while the creator reports its settings invalid. The Enter and Escape keys and the apply
 * and delete buttons all go through these callbacks, and each path ends by closing the popup.
 */
package cynezo.ui.sceneroot.main.toolwrapper.filterpopup;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import cynezo.ui.util.ControlledFxml;

public abstract class FilterPopupView<T extends Filter> {
    @FXML
    protected VBox root;
    @FXML
    protected ButtonBase applyButton;

    protected FilterCreator<? extends T> filterCreator;

    private Runnable applyFilterMethod;
    private Runnable deleteFilterMethod;
    private Runnable closePopupMethod;

    /**
     * Requires filterCreator to be set already by addFxml; otherwise the binding below throws a
     * NullPointerException.
     */
    protected void setUp(Runnable applyFilterMethod, Runnable deleteFilterMethod, Runnable closePopupMethod) {
        this.applyFilterMethod = applyFilterMethod;
        this.deleteFilterMethod = deleteFilterMethod;
        this.closePopupMethod = closePopupMethod;
        applyButton.disableProperty().bind(filterCreator.getValidProperty().not());
    }

    protected void close() {
        closePopupMethod.run();
    }

    @FXML
    protected void handleKeyReleased(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            // Enter is consumed even when the filter is invalid, so it neither applies a rejected
            // filter nor reaches other handlers.
            if (!applyButton.isDisable()) {
                applyAndClose();
            }
            keyEvent.consume();
        } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
            close();
            keyEvent.consume();
        }
    }

    @FXML
    protected void applyAndClose() {
        applyFilterMethod.run();
        close();
    }

    @FXML
    protected void deleteAndClose() {
        deleteFilterMethod.run();
        close();
    }

    protected <U extends T> FilterCreator<? extends T> addFxml(URL url) throws IOException {
        var fxml = new ControlledFxml<FilterCreator<U>, Parent>(url);
        // Index 0 places the form above the children declared in the popup's own FXML; each call
        // adds another form and replaces filterCreator.
        root.getChildren().add(0, fxml.getRoot());
        filterCreator = fxml.getController();
        return fxml.getController();
    }

    protected <C extends FilterCreator<T>> C addFxml(Class<C> clazz, String fxmlResourceName) throws IOException {
        var fxml = new ControlledFxml<C, Parent>(clazz, fxmlResourceName);
        root.getChildren().add(0, fxml.getRoot());
        filterCreator = fxml.getController();
        return fxml.getController();
    }

    protected <U extends T> FilterCreator<U> addFxml(URL url, FilterCreator<U> filterCreator) throws IOException {
        var fxml = new ControlledFxml<FilterCreator<U>, Parent>(filterCreator, url);
        root.getChildren().add(0, fxml.getRoot());
        this.filterCreator = filterCreator;
        return filterCreator;
    }
}
