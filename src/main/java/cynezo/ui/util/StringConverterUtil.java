package cynezo.ui.util;

import java.util.function.Function;

import javafx.util.StringConverter;

public class StringConverterUtil {

    /**
     * Makes a one-way converter that displays values with the given function (e.g. for a non-editable combo box).
     */
    public static <T> StringConverter<T> makeStringConverter(Function<T, String> toString) {
        return new StringConverter<>() {
            @Override
            public String toString(T value) {
                // A null value is passed to the function as it is, so the function decides what
                // null is shown as.
                return toString.apply(value);
            }

            @Override
            public T fromString(String string) {
                // Throws on any parse, so this converter only fits controls that never turn text
                // back into a value.
                throw new UnsupportedOperationException();
            }
        };
    }
}
