/*
 * Contract for typed selectors: exposes whether a change is in progress and the selected values as
 * strings.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableSet;

public interface TypedSelectorView {
    ReadOnlyBooleanProperty getIsChangingProperty();
    ObservableSet<String> getSelectedStringValues();
}
