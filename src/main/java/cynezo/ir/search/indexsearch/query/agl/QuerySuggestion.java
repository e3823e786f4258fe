package cynezo.ir.search.indexsearch.query.agl;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

/**
 * Holds a possible completion of an incomplete query, including a localised
 * description of what the suggestion is going to do.
 */
public record QuerySuggestion(String suggestedText, String insert, Optional<ObservableValue<String>> description) {
    public QuerySuggestion(String suggestedText, String queryUpToThisPoint) {
        this(suggestedText, queryUpToThisPoint, (ObservableValue<String>)null);
    }

    public QuerySuggestion(String suggestedText, String queryUpToThisPoint, ObservableValue<String> description) {
        this(suggestedText, getInsert(suggestedText, queryUpToThisPoint), Optional.ofNullable(description));
    }

    /**
     * Returns the part of suggestedText still to be typed by dropping the longest prefix the query
     * already ends with. For example, query "foo ba" and suggestion "bar" give "r". With no
     * overlap it returns the whole suggestion.
     */
    private static String getInsert(String suggestedText, String queryUpToSuggestion) {
        for (int i=suggestedText.length(); i>0; i--)
            if (queryUpToSuggestion.endsWith(suggestedText.substring(0, i)))
                return suggestedText.substring(i);
        return suggestedText;
    }
}
