/*
 * Combines two or more attribute propositions with AND or OR and converts them to disjunctive
 * normal form, a list of AND clauses of Attributes. OR concatenates its children's clauses; an AND
 * of plain attributes is a single clause; otherwise an AND distributes its first composite child
 * over one other child and recurses on the smaller AND. For example AND(OR(a,b),c) merges into
 * OR(AND(a,c),AND(b,c)) and yields [[a,c],[b,c]].
 */
package cynezo.ir.search.indexsearch.query;

import java.util.List;

import cynezo.util.collection.CollectionUtil;

public record CompositeAttributeProposition(
        CompositeAttributeProposition.Conjunction conjunction,
        List<? extends AttributeProposition> subPropositions
) implements AttributeProposition {

    public enum Conjunction {
        AND, OR
    }

    public CompositeAttributeProposition {
        // A single child is never wrapped; createAttributeProposition returns it directly.
        assert subPropositions.size() >= 2;
    }

    public static AttributeProposition createAttributeProposition(
            Conjunction conjunction,
            List<? extends AttributeProposition> attributePropositions
    ) {
        assert !attributePropositions.isEmpty();
        // One proposition is returned unchanged, which is only allowed under AND.
        if (attributePropositions.size() == 1) {
            assert conjunction == Conjunction.AND;
            return attributePropositions.get(0);
        }
        return new CompositeAttributeProposition(conjunction, attributePropositions);
    }

    @Override
    public List<List<Attribute>> toDisjunctiveNormalForm() {
        if (subPropositions.isEmpty()) {
            return List.of();
        }
        if (conjunction == Conjunction.OR || subPropositions.size() == 1) {
            // Clauses of an OR are the union of its children's clauses, in order.
            return CollectionUtil.flatMap(subPropositions, AttributeProposition::toDisjunctiveNormalForm);
        }
        CompositeAttributeProposition firstCompositeSub = CollectionUtil.getOrNull(CollectionUtil.mapAndFilterOutNull(
                subPropositions,
                subProp -> subProp instanceof CompositeAttributeProposition composite? composite : null
        ), 0);
        if (firstCompositeSub == null) {
            // With no composite child, every child is cast to Attribute and forms the one clause.
            return List.of(CollectionUtil.map(subPropositions, x -> (Attribute) x));
        }

        // If the composite is first, its partner is the second child, otherwise the first.
        AttributeProposition firstOtherSub = (subPropositions.get(0) == firstCompositeSub)? subPropositions.get(1) : subPropositions.get(0);
        // Merging removes one child from this AND, so each recursion works on fewer children.
        AttributeProposition mergedSub = conjoinSecondIntoFirst(firstCompositeSub, firstOtherSub);

        List<AttributeProposition> newSubs = CollectionUtil.withAll(
                CollectionUtil.listOf(mergedSub),
                CollectionUtil.withoutAll(subPropositions, firstCompositeSub, firstOtherSub)
        );
        return createAttributeProposition(Conjunction.AND, newSubs).toDisjunctiveNormalForm();
    }

    private static AttributeProposition conjoinSecondIntoFirst(CompositeAttributeProposition prop1, AttributeProposition prop2) {
        // OR distributes: each of its children is ANDed with prop2. AND simply appends prop2 to
        // its own children.
        if (prop1.conjunction == Conjunction.OR) {
            return createAttributeProposition(Conjunction.OR, CollectionUtil.map(prop1.subPropositions, subProp -> createAttributeProposition(Conjunction.AND, List.of(subProp, prop2))));
        }
        return createAttributeProposition(Conjunction.AND, CollectionUtil.withAll(prop1.subPropositions, prop2));
    }

}
