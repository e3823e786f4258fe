/*
 * Finds element occurrences whose name matches a case-insensitive regular expression and that
 * match every added attribute, returning whole elements, their starts or their ends. One postings
 * lookup is made for the element name and one for each attribute. The results are intersected with
 * exact equality, and the merged element extents are then mapped according to the query type.
 */
package cynezo.ir.search.indexsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import cynezo.corpus.IndexDetails;
import cynezo.ir.index.Indexer;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.util.InterruptionChecker;
import cynezo.util.collection.CollectionUtil;

public class ElementQuery implements Query {

	public enum Type {START, END, WHOLE_ELEMENT} 

	private final Pattern elementNameRegex;
	
	private final Type type;

	private final List<Attribute> attributes;

	public ElementQuery(String elementNameRegex,  Type elementQueryType) {
		// These flags make matching ignore case, including for non-ASCII letters.
		this.elementNameRegex = Pattern.compile(elementNameRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		this.type = elementQueryType;
		this.attributes = new ArrayList<>();
	}

	public void addAttribute(Attribute attribute) {
		this.attributes.add(attribute);
	}

	@Override
	public FiniteExtentIterator getExtentIterator(IndexSearcher indexSearcher) throws IOException, InterruptedException {
		List<FiniteExtentIterator> elementExtentIterators = new ArrayList<>(1 + this.attributes.size());
		elementExtentIterators.add(PostingsSearcher.getElementExtentsMatching(indexSearcher.getLuceneIndexReader(), "elements", elementNameRegex.asMatchPredicate()));
		for (Attribute attribute : attributes) {
			elementExtentIterators.add(getElementExtentIterator(attribute, indexSearcher));
		}

		// Interruption is checked before and after the intersection, so a cancelled search stops
		// around this step.
		InterruptionChecker.throwExceptionIfInterrupted();
		// Keeps only extents present in the name results and in every attribute's results; with no
		// attributes, the name results pass through unchanged.
		FiniteExtentIterator elementExtentIterator = ExtentMerger.getExtentsInCommon(elementExtentIterators, true);
		InterruptionChecker.throwExceptionIfInterrupted();

		IndexDetails indexDetails = indexSearcher.getIndexDetails();
		return switch(type) {
			// The cast assumes the merged extents are ElementExtents; each start extent is
			// zero-length at the element's real start.
			case START		-> new FiniteExtentIterator(CollectionUtil.map(elementExtentIterator.getExtents(), extent -> ((ElementExtent)extent).getElementStartExtent()));
			case END		-> new FiniteExtentIterator(CollectionUtil.map(elementExtentIterator.getExtents(),
					extent -> {
						// The end becomes a zero-length PunctuationExtent at the element's
						// normalized end position.
						CorpusPosition normalizedEndPosition = indexDetails.normalize(extent.getEndPosition());
						return new PunctuationExtent(extent.getItemId(), normalizedEndPosition.getTokenNumber(), normalizedEndPosition.getPunctuationNumber(), 0, 0);
					}));
			case WHOLE_ELEMENT-> elementExtentIterator;
		};
	}

	@Override
	public boolean mayReturnConsecutiveExtents() {
		return false;
	}
	
	private FiniteExtentIterator getElementExtentIterator(Attribute attribute, IndexSearcher indexSearcher) throws IOException, InterruptedException {
		// Attribute values are looked up in a separate field for each attribute key, with the
		// field name supplied by Indexer.
		return PostingsSearcher.getElementExtentsMatching(indexSearcher.getLuceneIndexReader(), Indexer.getFieldNameForElementAttribute(attribute.key), attribute.valuePredicate);
	}
}
