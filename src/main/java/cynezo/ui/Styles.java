/*
 * Shared constants for styling: two stylesheet URLs resolved from the classpath when the class
 * loads, CSS class names, and pseudo classes used to toggle visual states.
 */
package cynezo.ui;

import javafx.css.PseudoClass;

/**
 * Registry for stylesheet URLs, CSS class names, and CSS pseudo class names.
 */
public class Styles {

    // Stylesheet URLs

    public static final String THEME_STYLESHEET = String.valueOf(Thread.currentThread().getContextClassLoader().getResource("theme.css"));
    /**
     * String.valueOf turns a missing resource, for which getResource gives null, into the string
     * "null" rather than a null reference.
     */
    public static final String SPECIFICS_STYLESHEET = String.valueOf(Thread.currentThread().getContextClassLoader().getResource("specifics.css"));

    // CSS classes

    public static final String ICON_BUTTON_CLASS = "icon-button";

    public static final String PROMPT_TEXT_CLASS = "prompt-text";

    public static final String OPTIONS_CLASS = "options";
    public static final String EDIT_BUTTON_CLASS = "edit-button";
    public static final String DELETE_BUTTON_CLASS = "delete-button";
    public static final String EMPTY_CLASS = "empty";

    public static final String GRAPH_PROPERTY_INDICATORS_CLASS = "graph-property-indicators";

    public static final String QUERY_SUGGESTION_CLASS = "query-suggestion";
    public static final String SUGGESTION_DESCRIPTION_CLASS = "suggestion-description";

    // CSS pseudo classes

    public static final PseudoClass FOCUSED_PSEUDO_CLASS = PseudoClass.getPseudoClass("focused");
    public static final PseudoClass INVALID_PSEUDO_CLASS = PseudoClass.getPseudoClass("invalid");

    public static final PseudoClass UNPRESSED_PSEUDO_CLASS = PseudoClass.getPseudoClass("unpressed");

    public static final PseudoClass HIGHLIGHTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("highlighted");
}
