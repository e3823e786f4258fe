/*
 * Defines a subcorpus as an OR of ANDs over attribute value trees, so it cannot be reduced to one
 * tree or to a query fragment, and those two methods throw. computeExtents intersects the file
 * extents found for each tree in a conjunction, then unions the results of all conjunctions. For
 * example, {{A,B},{C}} yields (A∩B) ∪ C.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import cynezo.corpus.AttributeValueTree;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.indexsearch.ExtentIteratorBuilder;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.UnsubsumedExtentIterator;
import cynezo.ir.search.indexsearch.query.ExtentMerger;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.collection.CollectionUtil;

public class ComplexSubcorpus extends Subcorpus {

    /**
     * The outer set is the disjunction and each inner set is one conjunction. Only the outer set
     * is wrapped as unmodifiable here.
     */
    public final Set<Set<AttributeValueTree>> dnfAttributeValueTrees;

    public <C extends Collection<AttributeValueTree>> ComplexSubcorpus(
            QuasiMutableString name,
            Collection<C> dnfAttributeValueTrees
    ) {
        // No single attribute value tree exists, which matches getAttributeValues throwing.
        super(name, null);
        // Converting to sets collapses duplicate trees within a conjunction and duplicate
        // conjunctions, as judged by equals.
        this.dnfAttributeValueTrees = Collections.unmodifiableSet(
                CollectionUtil.asSet(CollectionUtil.map(dnfAttributeValueTrees, CollectionUtil::asSet))
        );
    }

    @Override
    public AttributeValueTree getAttributeValues() {
        throw new UnsupportedOperationException("An ComplexSubcorpus may not have a single attribute value tree.");
    }

    @Override
    public String getExpandedQueryString(String query) {
        throw new UnsupportedOperationException("A ComplexSubcorpus cannot be translated into part of a query string.");
    }

    @Override
    protected UnsubsumedExtentIterator computeExtents(IndexSearcher indexSearcher) throws IOException, InterruptedException{
        // An empty disjunction yields null rather than an empty iterator, so callers must handle
        // null.
        if (dnfAttributeValueTrees.isEmpty()) {
            return null;
        }
        ExtentIteratorBuilder ORbuilder = new ExtentIteratorBuilder();
        for (Set<AttributeValueTree> conjunctiveAttributeValueTrees : dnfAttributeValueTrees) {
            List<FiniteExtentIterator> andBuilder = new ArrayList<>();
            for (AttributeValueTree attributeValueTree : conjunctiveAttributeValueTrees) {
                UnsubsumedExtentIterator valueTreeMatchesExtents = indexSearcher.findSubcorpusFileExtents(attributeValueTree);
                // Trees for which the searcher returns null are left out of the list being
                // intersected.
                if (valueTreeMatchesExtents != null) {
                    andBuilder.add(valueTreeMatchesExtents);
                }
            }
            UnsubsumedExtentIterator andResult = ExtentMerger.getUnsubsumedIntersection(andBuilder);
            // A null intersection adds nothing to the union.
            if (andResult != null)
                ORbuilder.addEverythingFrom(andResult);
        }
        // The union of all conjunctions' extents is built once, after every conjunction has been
        // processed.
        return new UnsubsumedExtentIterator(ORbuilder.build());
    }
}
