package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cynezo.corpus.AttributeValueTree;

/**
 * Filters that filter lists of string, with an associated {@link AttributeValueTree} to get the different values of this attribute.
 */
public abstract class AttributeFilter extends PredicateFilter<List<String>> {
    /**
     * Row values match when any one of them satisfies the single-value predicate. An empty list
     * never matches.
     */
    public final AttributeValueTree attributeValues;
    private final Predicate<String> singleValuePredicate;

    /**
     * The per-value predicate is kept separately so individual matching values can be located, not
     * just whole rows.
     */
    public AttributeFilter(AttributeValueTree attributeValues, Predicate<String> singleValuePredicate) {
        super(strings -> strings.stream().anyMatch(singleValuePredicate));
        this.attributeValues = attributeValues;
        this.singleValuePredicate = singleValuePredicate;
    }

    /**
     * Get the indexes of the list of values that match the predicate.
     *
     * @param values the values to check.
     * @return the indexes of the elements of values that match the predicate.
     */
    public List<Integer> getMatchIndexes(List<String> values) {
        // For example, values ["a", "b", "a"] with a predicate equal to "a" gives [0, 2]. An empty
        // list gives an empty result.
        var matchIndexes = new ArrayList<Integer>();
        for (int i = 0; i < values.size(); i++) {
            if (singleValuePredicate.test(values.get(i))) {
                matchIndexes.add(i);
            }
        }
        return matchIndexes;
    }
}
