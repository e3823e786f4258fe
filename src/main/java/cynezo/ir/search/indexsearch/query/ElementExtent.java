/*
 * Represents an element occurrence as a consecutive extent whose positions are rounded to
 * punctuation positions, while keeping the element's real start token, start punctuation, element
 * number and lengths. The public constructor rounds the real values into a PunctuationExtent that
 * is handed to the superclass. The comparators first apply an inherited ordering and then use the
 * real values to separate elements whose rounded extents coincide. getElementStartExtent builds a
 * zero-length start extent from the stored real data.
 */
package cynezo.ir.search.indexsearch.query;

import java.util.Comparator;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.util.ComparisonUtil;

/// An extent corresponding to an element occurrence in a document.
///
/// A subclass of [ConsecutiveExtent] whose positions are rounded to punctuation positions but which also stores the
/// real start token, start punctuation and start element numbers and the real token and punctuation lengths of the
/// element. These are used to order and compare elements exactly, beyond what the punctuation rounded positions
/// can tell apart.
public class ElementExtent extends ConsecutiveExtent {

	/**
	 * Orders by item id, then by the real start and length data. Non-element extents contribute
	 * their ordinary positions and lengths and a start element number of 0, which the constructor
	 * asserts an ElementExtent does not have.
	 */
	private static final Comparator<CorpusExtent> REAL_DATA_COMPARATOR =
			ComparisonUtil.comparingInOrder(
					CorpusExtent::getItemId,
					extent -> (extent instanceof ElementExtent	? ((ElementExtent)extent).realStartTokenNumber	: extent.getStartTokenNumber()),
					extent -> (extent instanceof ElementExtent	? ((ElementExtent)extent).realStartPunctuationNumber	: extent.getStartPunctuationNumber()),
					extent -> (extent instanceof ElementExtent	? ((ElementExtent)extent).startElementNumber	: 0),
					extent -> (extent instanceof ElementExtent	? ((ElementExtent)extent).realTokenLength	: extent.getTokenLength()),
					extent -> (extent instanceof ElementExtent	? ((ElementExtent)extent).realPunctuationLength	: extent.getPunctuationLength()));

	/**
	 * Comparator.comparing with the identity key applies CorpusExtent's natural ordering first, so
	 * the real data only decides between extents that are equal there.
	 */
	public static final Comparator<CorpusExtent> EXACT_COMPARATOR =
			Comparator.comparing((CorpusExtent extent) -> extent).thenComparing(REAL_DATA_COMPARATOR);

	/**
	 * Applies the same real-data tie-breaking, but after the inherited
	 * CONSECUTOR_IGNORING_DEFAULT_COMPARATOR instead of the natural ordering.
	 */
	public static final Comparator<CorpusExtent> CONSECUTOR_IGNORING_EXACT_COMPARATOR =
			CONSECUTOR_IGNORING_DEFAULT_COMPARATOR.thenComparing(REAL_DATA_COMPARATOR);



	private final int realStartTokenNumber;

	private final int realStartPunctuationNumber;

	private final int startElementNumber;

	private final int realTokenLength;

	private final int realPunctuationLength;



	/**
	 * startsAtEndOfToken is read as true only when it equals 1; any other value takes the non-end
	 * rounding.
	 */
	public ElementExtent(final int itemId,
						 final int startTokenNumber,
						 final int startPunctuationNumber,
						 final int startElementNumber,
						 final int tokenLength,
						 final int punctuationLength,
						 final int startsAtEndOfToken) {

		this(startTokenNumber, startPunctuationNumber, startElementNumber, tokenLength, punctuationLength,
				getPunctuationRoundedExtent(itemId, startTokenNumber, startPunctuationNumber, tokenLength, punctuationLength, startsAtEndOfToken == 1),
				false, false);
	}



	private ElementExtent(final int realStartTokenNumber,
						  final int realStartPunctuationNumber,
						  final int startElementNumber,
						  final int realTokenLength,
						  final int realPunctuationLength,
						  final CorpusExtent punctuationRoundedExtent,
						  final boolean consecutiveBefore,
						  final boolean consecutiveAfter) {

		super(punctuationRoundedExtent, consecutiveBefore, consecutiveAfter);

		this.realStartTokenNumber = realStartTokenNumber;
		this.realStartPunctuationNumber = realStartPunctuationNumber;
		assert startElementNumber != 0;
		this.startElementNumber = startElementNumber;
		this.realTokenLength = realTokenLength;
		this.realPunctuationLength = realPunctuationLength;
	}



	/**
	 * Rounds the real start to a punctuation position. At the end of token 5 with token length 3,
	 * this gives start token 6, punctuation 0 and token length 2. Otherwise, token 5 at
	 * punctuation 2 gives token 5, punctuation 3, with the lengths unchanged. A start at the end
	 * of a token with no token length must also have no punctuation length.
	 */
	private static CorpusExtent getPunctuationRoundedExtent(final int itemId,
															 final int startTokenNumber,
															 final int startPunctuationNumber,
															 final int tokenLength,
															 final int punctuationLength,
															 final boolean startsAtEndOfToken) {

		if (startsAtEndOfToken) {
			if (tokenLength > 0) {
				return new PunctuationExtent(itemId, startTokenNumber + 1, 0, tokenLength - 1, punctuationLength);
			} else {
				assert punctuationLength == 0;
				return new PunctuationExtent(itemId, startTokenNumber + 1, 0, 0, 0);
			}
		} else {
			return new PunctuationExtent(itemId, startTokenNumber, startPunctuationNumber + 1, tokenLength, punctuationLength);
		}
	}



	/**
	 * Builds a zero-length element at the real start, rounding again with the recovered
	 * end-of-token flag and keeping this extent's consecutive flags.
	 */
	public ElementExtent getElementStartExtent() {
		return new ElementExtent(realStartTokenNumber, realStartPunctuationNumber, startElementNumber, 0, 0,
				getPunctuationRoundedExtent(getItemId(), realStartTokenNumber, realStartPunctuationNumber, 0, 0, startsAtEndOfToken()),
				isConsecutiveBefore(), isConsecutiveAfter());
	}



	@Override
	public String toString() {
		// Prints the real data. For example, item 4, token 7, punctuation 2, element 3 and lengths
		// 5 and 1 print as 4:7.2.3+5.1, with a leading or trailing colon when the extent is
		// consecutive before or after.
		return (isConsecutiveBefore() ? ":" : "") + getItemId() + ':' +
				realStartTokenNumber + '.' + realStartPunctuationNumber + '.' + startElementNumber + '+' +
				realTokenLength + '.' + realPunctuationLength +
				(isConsecutiveAfter() ? ":" : "");
	}



	/**
	 * Recovers the constructor's flag, since only the end-of-token rounding moves the rounded
	 * start token one past the real one.
	 */
	private boolean startsAtEndOfToken() {
		return getStartTokenNumber() == realStartTokenNumber + 1;
	}
}
