package cynezo.ir.search.indexsearch.query;

import java.util.List;

/**
 * An attribute proposition consisting of an arbitrary conjunction of positive and negative {@link Attribute}s
 */
public interface AttributeProposition {

    /**
     * @return a disjunctive normal form representation of this attribute proposition
     */
    List<List<Attribute>> toDisjunctiveNormalForm();

}
