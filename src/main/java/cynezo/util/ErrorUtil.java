package cynezo.util;

import javafx.beans.value.ObservableValue;

import cynezo.ui.util.i18n.I18n;

/**
 * Turns a Throwable into short, display-ready text for error messages.
 */
public class ErrorUtil {

    /**
     * Derives the display name of the specified {@link Throwable}
     * and formats it for display in an error message.
     *
     * @param e A {@link Throwable}
     * @return An {@link ObservableValue} holding the indented type and message of the given exception
     */
    public static ObservableValue<String> getIndentedErrorDisplay(Throwable e) {
        // Each part starts with a newline and a tab, so type and message sit on their own indented
        // lines after the preceding text.
        return BindingUtil.concatObservably(
                "\n\t", I18n.getMessageProperty("error.type", getExceptionDisplayName(e)),
                "\n\t", I18n.getMessageProperty("error.message", e.getMessage())
        );
    }

    /**
     * Derives the display name of the specified {@link Throwable} by extracting the final
     * element of its fully qualified name and removing any mangling that might be used for anonymous classes.
     *
     * @param e A {@link Throwable}
     * @return A short name for the type of the given exception
     */
    public static String getExceptionDisplayName(Throwable e) {
        String name = e.getClass().getName();
        // Remove package qualification
        name = name.substring(name.lastIndexOf(".") + 1);
        // Remove mangling for anonymous classes
        int indexOfDollar = name.lastIndexOf("$");
        // Only a non-numeric suffix after the last '$' replaces the name. For example,
        // "Outer$Inner" becomes "Inner", but "Outer$1" stays "Outer$1".
        if (indexOfDollar >= 0) {
            String postDollarString = name.substring(indexOfDollar + 1);
            if (!postDollarString.matches("[0-9]+")) {
                name = postDollarString;
            }
        }
        return name;
    }

}
