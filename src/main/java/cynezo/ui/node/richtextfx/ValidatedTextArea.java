/*
 * A scrollable style-classed text area that checks its text against a replaceable predicate. It
 * exposes read-only empty and valid flags derived from the text, and sets an invalid pseudo-class
 * for styling.
 */
package cynezo.ui.node.richtextfx;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ScrollPane;

import cynezo.ui.Styles;

public class ValidatedTextArea extends StyleClassedTextArea {

    /**
     * Accepts everything until a validator is set, so a new area starts out valid.
     */
    private final ObjectProperty<Predicate<String>> validatorProperty = new SimpleObjectProperty<>(it -> true);

    private final ReadOnlyBooleanWrapper isEmptyProperty = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper isValidProperty = new ReadOnlyBooleanWrapper();

    public ValidatedTextArea() {
        this(ScrollPane.ScrollBarPolicy.NEVER, ScrollPane.ScrollBarPolicy.AS_NEEDED);
    }

    public ValidatedTextArea(ScrollPane.ScrollBarPolicy hPolicy, ScrollPane.ScrollBarPolicy vPolicy) {
        super(hPolicy, vPolicy);

        getStyleClass().add("validated-text-area");

        isEmptyProperty.bind(Bindings.createBooleanBinding(() -> getText().isEmpty(), textProperty()));

        // Added before the bind so the first bound value already sets the pseudo-class; calling
        // isValid() inside also revalidates the property, which an invalidation listener needs in
        // order to fire on later changes.
        isValidProperty.addListener(observable -> pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !isValid()));
        // Depends on both validator and text, so a new validator rechecks the current text at
        // once. For example, with s -> !s.isBlank() and empty text, isValid() is false.
        isValidProperty.bind(Bindings.createBooleanBinding(() -> getValidator().test(getText()), validatorProperty, textProperty()));
    }

    public ObjectProperty<Predicate<String>> getValidatorProperty() {
        return validatorProperty;
    }

    public Predicate<String> getValidator() {
        return validatorProperty.get();
    }

    public void setValidator(Predicate<String> validator) {
        validatorProperty.set(validator);
    }

    public ReadOnlyBooleanProperty getIsEmptyProperty() {
        return isEmptyProperty.getReadOnlyProperty();
    }

    public boolean isEmpty() {
        return isEmptyProperty.get();
    }

    public ReadOnlyBooleanProperty getIsValidProperty() {
        return isValidProperty.getReadOnlyProperty();
    }

    public boolean isValid() {
        return isValidProperty.get();
    }
}
