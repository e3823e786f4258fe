package cynezo.ir.search.indexsearch.query;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Represents an '{@code attribute:value}' query in CQL
 */
public class Attribute implements AttributeProposition {

    /** The key in this attribute */
    public final String key;

    /** The value in this attribute */
    public final String value;

    /** A Predicate that must test true on a token's attribute value in order to be matched */
    public final Predicate<String> valuePredicate;

    /** Whether the value must be NOT be matched or not */
    public final boolean isNegated;

    /**
     * Creates a new 'positive' (not {@link Attribute#isNegated} {@link Attribute}
     *
     * @param key the key of this attribute
     * @param value the value of this attribute
     */
    public Attribute(String key, String value) {
        this(key, value, "=");
    }

    /**
     * Creates a new negated or positive {@link Attribute}
     *
     * @param key the key of this attribute
     * @param value the value of this attribute
     * @param comparator the comparator to use to compare the given value, one of [=,!=,==,!==]
     */
    public Attribute(String key, String value, String comparator) {
        this.key = key;
        this.value = value;
        // UNICODE_CASE only matters together with CASE_INSENSITIVE. "=" and "!=" match ignoring
        // case, while "==" and "!==" are case-sensitive.
        int regexFlags = Pattern.UNICODE_CASE;
        if (!comparator.contains("==")) {
            regexFlags |= Pattern.CASE_INSENSITIVE;
        }
        isNegated = comparator.startsWith("!");
        // The value is a regex that must match the whole string, so "cat" does not match "cats".
        // An invalid regex throws PatternSyntaxException.
        Predicate<String> matchPredicate = Pattern.compile(value, regexFlags).asMatchPredicate();
        this.valuePredicate = (isNegated)? matchPredicate.negate() : matchPredicate;
    }

    @Override
    public List<List<Attribute>> toDisjunctiveNormalForm() {
        // A single attribute is one conjunction inside a one-element disjunction.
        return List.of(List.of(this));
    }

}
