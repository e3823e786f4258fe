package cynezo.ui.sceneroot.main.toolwrapper.filterpopup;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Public interface for the classes that control filter creation, allowing them to communicate with their containing FilterPopupView.
 */
public interface FilterCreator<T extends Filter> {
    /**
     * Wraps a filter that is already configured: it is always valid, and every createFilter call
     * returns this same instance.
     */
    static <U extends Filter> FilterCreator<U> makeSimpleFilterCreator(U filter) {
        return new FilterCreator<>() {
            @Override
            public ReadOnlyBooleanProperty getValidProperty() {
                // A fresh constant-true property on each call. Anything bound to it never changes.
                return new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();
            }

            @Override
            public U createFilter() {
                return filter;
            }
        };
    }

    /**
     * @return a read-only, boolean JavaFX {@link javafx.beans.property.ReadOnlyProperty} representing whether the filter is valid or not
     */
    ReadOnlyBooleanProperty getValidProperty();

    /**
     * @return a filter, configured with the settings of this view
     */
    T createFilter();
}
