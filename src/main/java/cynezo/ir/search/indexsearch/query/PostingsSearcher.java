/*
 * Finds the terms of one Lucene field that pass a predicate and turns their postings into corpus
 * positions or element extents. Extents are gathered eagerly from payloads. For positions, each
 * matching term is opened twice: one postings copy is read through at once to collect file ids,
 * and the other feeds a lazy k-way merge that yields positions of all terms in sorted order on
 * demand. Terms come from a supplier over a TermsEnum that returns null at the end. IOExceptions
 * raised inside suppliers are rethrown as UncheckedIOException, since Supplier cannot throw
 * checked exceptions.
 */
package cynezo.ir.search.indexsearch.query;

import static cynezo.util.FunctionUtil.composePreservingNull;
import static cynezo.util.FunctionUtil.filteredSupplierPreservingNull;
import static cynezo.util.InterruptionChecker.throwExceptionIfInterrupted;
import static cynezo.util.collection.CollectionUtil.map;
import static org.apache.lucene.search.DocIdSetIterator.NO_MORE_DOCS;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.util.Pair;

import kotlin.Triple;

import cynezo.ir.index.lucene.ExtentEncoder;
import cynezo.ir.index.lucene.PunctuationPositionEncoder;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.ExtentIteratorBuilder;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.LuceneIndexReader;
import cynezo.ir.search.indexsearch.PositionIterator;
import cynezo.util.HeadReplacementTreeSet;
import cynezo.util.IntRange;
import cynezo.util.NegativeIntSet;
import cynezo.util.ThrowingConsumer;
import cynezo.util.ThrowingTriFunction;
import cynezo.util.lazy.LazyGeneratedList;
import cynezo.util.lazy.LazyList;
import cynezo.util.lazy.LazyStreamedList;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.reactfx.util.TriFunction;

public class PostingsSearcher {

	public static PositionIterator getPositionsMatching(IndexSearcher indexSearcher, String fieldName, Predicate<String> predicate)
		throws IOException, InterruptedException {

		return lazilyGetPositionsMatching(indexSearcher, fieldName, predicate);
	}

	public static PositionIterator getPunctuationPositionsMatching(IndexSearcher indexSearcher, String fieldName, Predicate<String> predicate)
		throws IOException, InterruptedException {

		return lazilyGetPunctuationPositionsMatching(indexSearcher, fieldName, predicate);
	}

	/**
	 * Payloads are requested because each occurrence's payload encodes its element extent.
	 */
	public static FiniteExtentIterator getElementExtentsMatching(LuceneIndexReader luceneIndexReader,
		String fieldName, Predicate<String> predicate)
		throws IOException, InterruptedException {

		return combineExtentPostings(getPostingsMatching(luceneIndexReader, fieldName, predicate,
			(short) (PostingsEnum.FREQS | PostingsEnum.POSITIONS | PostingsEnum.PAYLOADS)));
	}

	/**
	 * Walks the whole term dictionary of the field and opens one postings enumeration per matching
	 * term before returning.
	 */
	private static List<PostingsEnum> getPostingsMatching(LuceneIndexReader luceneIndexReader,
		String fieldName, Predicate<String> predicate, short postingsFlags)
		throws IOException, InterruptedException {

		List<PostingsEnum> postings = new ArrayList<>();
		LeafReader leafReader = luceneIndexReader.getLeafReader();
		forEachTerm(leafReader, fieldName, term -> {
			if (predicate.test(term)) {
				postings.add(leafReader.postings(new Term(fieldName, term), postingsFlags));
			}
		});

		return postings;
	}

	private static <E extends Throwable> void forEachTerm(LeafReader leafReader, String fieldName,
		ThrowingConsumer<String, E> termConsumer) throws IOException, E, InterruptedException {

		throwExceptionIfInterrupted();
		Terms termVector = leafReader.terms(fieldName);
		forEachTerm(termVector, termConsumer);
	}

	private static <E extends Throwable> void forEachTerm(Terms termVector,
		ThrowingConsumer<String, E> termConsumer) throws IOException, E, InterruptedException {

		// A field absent from the segment has no terms, so the consumer is never called.
		if (termVector == null) {
			return;
		}
		TermsEnum termsEnum = termVector.iterator();
		do {
			throwExceptionIfInterrupted();
			String term = termsEnum.term().utf8ToString();
			// Empty terms are never handed to the consumer.
			if (!term.isEmpty()) {
				termConsumer.accept(term);
			}
		} while (termsEnum.next() != null);
	}

	private static FiniteExtentIterator combineExtentPostings(List<PostingsEnum> postings) throws IOException, InterruptedException {
		ExtentIteratorBuilder extentIteratorBuilder = new ExtentIteratorBuilder();
		for (PostingsEnum posting : postings) {
			// Visits every document and every occurrence in it. nextPosition must come before
			// getPayload so the payload belongs to that occurrence, and the seven decoded values
			// form one ElementExtent in decoded order.
			for (int docId = posting.nextDoc(); docId != NO_MORE_DOCS; docId = posting.nextDoc()) {
				throwExceptionIfInterrupted();
				int frequency = posting.freq();
				for (int i = 0; i < frequency; i++) {
					posting.nextPosition();
					List<Integer> extentData = ExtentEncoder.decode(posting.getPayload());
					extentIteratorBuilder.addExtent(new ElementExtent(extentData.get(0), extentData.get(1), extentData.get(2),
						extentData.get(3), extentData.get(4), extentData.get(5), extentData.get(6)));
				}
			}
		}
		throwExceptionIfInterrupted();
		return (FiniteExtentIterator) extentIteratorBuilder.build();
	}

	private static PositionIterator lazilyGetPositionsMatching(IndexSearcher indexSearcher, String fieldName,
		Predicate<String> predicate) throws IOException, InterruptedException {

		// Only positions are requested: a token position is rebuilt from the document id and
		// in-document position by getFilePosition, with no payload.
		return lazilyCombinePositionPostingsInOrder(lazilyGetPostingsMatching(indexSearcher.getLuceneIndexReader(), fieldName, predicate,
			PostingsEnum.POSITIONS), indexSearcher);
	}

	private static PositionIterator lazilyGetPunctuationPositionsMatching(IndexSearcher indexSearcher, String fieldName,
		Predicate<String> predicate) throws IOException, InterruptedException {

		// Payloads are needed here because punctuation positions are decoded from them.
		return lazilyCombinePunctuationPositionPostingsInOrder(
			lazilyGetPostingsMatching(indexSearcher.getLuceneIndexReader(), fieldName, predicate,
				(short) (PostingsEnum.FREQS | PostingsEnum.POSITIONS | PostingsEnum.PAYLOADS)), indexSearcher);
	}

	public static LazyList<String> getTerms(LuceneIndexReader luceneIndexReader, String fieldName) throws IOException, InterruptedException {
		// The list grows one term per read and ends when the term supplier returns null. The
		// occurrence counts paired with the terms are dropped.
		return new LazyGeneratedList<>(composePreservingNull(getTermSupplier(luceneIndexReader.getLeafReader(), fieldName), Pair::getKey));
	}

	private static Supplier<Triple<PostingsEnum, PostingsEnum, Long>> lazilyGetPostingsMatching(LuceneIndexReader luceneIndexReader,
		String fieldName, Predicate<String> predicate, short postingsFlags) throws IOException, InterruptedException {

		LeafReader leafReader = luceneIndexReader.getLeafReader();
		// Each matching term gets two independent postings enumerations. One is read to the end
		// for file ids, while the other must stay unread for the position merge. The third value
		// is the term's total occurrence count.
		return composePreservingNull(
			filteredSupplierPreservingNull(getTermSupplier(leafReader, fieldName), pair -> predicate.test(pair.getKey())),
			pair -> {
				try {
					Term term = new Term(fieldName, pair.getKey());
					return new Triple<>(leafReader.postings(term, postingsFlags), leafReader.postings(term, postingsFlags), pair.getValue());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		);
	}

	private static Supplier<Pair<String, Long>> getTermSupplier(LeafReader leafReader, String fieldName)
		throws IOException, InterruptedException {

		throwExceptionIfInterrupted();
		Terms termVector = leafReader.terms(fieldName);
		if (termVector == null) {
			return () -> null;
		}
		TermsEnum termsEnum = termVector.iterator();

		throwExceptionIfInterrupted();
		// Each call moves the enumeration before reading, so the first call yields the first term
		// and a call past the last term returns null. Unlike forEachTerm, empty terms are not
		// skipped here.
		return () -> {
			try {
				if (termsEnum.next() == null) {
					return null;
				}
				return new Pair<>(termsEnum.term().utf8ToString(), termsEnum.totalTermFreq());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	private static PositionIterator lazilyCombinePositionPostingsInOrder(
		Supplier<Triple<PostingsEnum, PostingsEnum, Long>> postingsSupplier,
		IndexSearcher indexSearcher) throws IOException {

		// The token and punctuation versions differ only in how one posting entry becomes a
		// CorpusPosition.
		Triple<List<PostingsEnum>, Integer, Set<Integer>> postingsFreqsAndFileIds =
			getPostingsFrequenciesAndFileIds(postingsSupplier, indexSearcher);
		return new PositionIterator(
			new LazyGeneratedList<>(
				mapToTokenPositionsInOrder(postingsFreqsAndFileIds.getFirst(), indexSearcher), postingsFreqsAndFileIds.getSecond()
			),
			postingsFreqsAndFileIds.getThird()
		);
	}

	private static PositionIterator lazilyCombinePunctuationPositionPostingsInOrder(
		Supplier<Triple<PostingsEnum, PostingsEnum, Long>> postingsSupplier,
		IndexSearcher indexSearcher) throws IOException {

		Triple<List<PostingsEnum>, Integer, Set<Integer>> postingsFreqsAndFileIds =
			getPostingsFrequenciesAndFileIds(postingsSupplier, indexSearcher);
		return new PositionIterator(
			new LazyGeneratedList<>(
				mapToPunctuationPositionsInOrder(postingsFreqsAndFileIds.getFirst()), postingsFreqsAndFileIds.getSecond()
			),
			postingsFreqsAndFileIds.getThird()
		);
	}

	private static Triple<List<PostingsEnum>, Integer, Set<Integer>> getPostingsFrequenciesAndFileIds(
		Supplier<Triple<PostingsEnum, PostingsEnum, Long>> postingsSupplier,
		IndexSearcher indexSearcher) throws IOException {

		// Reading every copy in the loop below walks the supplier to its end, so all matching
		// terms are opened before any position is produced.
		List<Triple<PostingsEnum, PostingsEnum, Long>> postingsAndFrequencies = new LazyGeneratedList<>(postingsSupplier);
		List<PostingsEnum> postings = map(postingsAndFrequencies, Triple::getFirst);
		List<PostingsEnum> postingsCopies = map(postingsAndFrequencies, Triple::getSecond);

		Set<Integer> fileIds = new HashSet<>();
		for (PostingsEnum postingsEnum : postingsCopies) {
			for (int docId = postingsEnum.nextDoc(); docId != NO_MORE_DOCS; docId = postingsEnum.nextDoc()) {
				// Documents are mapped to file ids, so several documents of one file add one id.
				fileIds.add(indexSearcher.getIndexDetails().getFileIdForDoc(docId));
			}
		}
		// Sums each matched term's total occurrence count. toIntExact throws ArithmeticException
		// instead of wrapping once the sum passes the int range.
		int totalFrequency = Math.toIntExact(postingsAndFrequencies.stream().mapToLong(Triple::getThird).sum());
		return new Triple<>(postings, totalFrequency, fileIds);
	}

	private static Supplier<CorpusPosition> mapToTokenPositionsInOrder(List<PostingsEnum> postings, IndexSearcher indexSearcher) {
		return mapToOrderedPositions(postings, (docId, positionInDoc, posting) -> indexSearcher.getFilePosition(docId, positionInDoc));
	}

	private static Supplier<CorpusPosition> mapToPunctuationPositionsInOrder(List<PostingsEnum> postings) {
		return mapToOrderedPositions(postings, (docId, positionInDoc, posting) -> {
			// The in-document position goes unused. The three values come from the payload of the
			// occurrence that nextPosition last moved to.
			List<Integer> positionData = PunctuationPositionEncoder.decode(posting.getPayload());
			return new PunctuationPosition(positionData.get(0), positionData.get(1), positionData.get(2));
		});
	}

	private static Supplier<CorpusPosition> mapToOrderedPositions(List<PostingsEnum> postings,
		ThrowingTriFunction<Integer, Integer, PostingsEnum, CorpusPosition, IOException> positionGetter) {

		// With no matching term, every call returns null at once.
		if (postings.isEmpty()) {
			return () -> null;
		}

		// The tree set holds the next unread position of each stream paired with its stream index.
		// Each call removes the smallest pair and refills from the stream it came from. Example:
		// streams 3,7 and 5 give {(3,0),(5,1)}. Polling yields 3 and adds (7,0), then 5, after
		// which stream 1 adds nothing, then 7, then null.
		List<LazyList<CorpusPosition>> positionStreams = initPositionStreams(postings, positionGetter);
		HeadReplacementTreeSet<Pair<CorpusPosition, Integer>> leadingPositions = initLeadingPositions(positionStreams);

		// Per stream, the index of the head currently in the set. All start at 0 because
		// initLeadingPositions loads element 0 of each stream.
		List<Integer> streamIndices = new ArrayList<>(Collections.nCopies(postings.size(), 0));
		return () -> {
			Pair<CorpusPosition, Integer> minPositionAndIndex = leadingPositions.pollFirst();
			if (minPositionAndIndex == null) {
				return null;
			}
			CorpusPosition minPosition = minPositionAndIndex.getKey();
			int minPositionIndex = minPositionAndIndex.getValue();
			updateLeadingPositions(leadingPositions, minPositionIndex, positionStreams, streamIndices);

			return minPosition;
		};
	}

	private static List<LazyList<CorpusPosition>> initPositionStreams(List<PostingsEnum> postingsList,
		ThrowingTriFunction<Integer, Integer, PostingsEnum, CorpusPosition, IOException> positionGetter) {

		// Per-posting cursor state, indexed by stream: current document id, its occurrence count
		// and the occurrence index within it. Index -1 with count 0 makes the first call fetch a
		// document.
		List<Integer> currentDocIds = new ArrayList<>(postingsList.size());
		List<Integer> currentFrequencies = new ArrayList<>(postingsList.size());
		List<Integer> currentDocIndices = new ArrayList<>(postingsList.size());

		List<LazyList<CorpusPosition>> positionStreams = new ArrayList<>();
		for (int i = 0; i < postingsList.size(); i++) {
			currentDocIds.add(-1);
			currentDocIndices.add(-1);
			currentFrequencies.add(0);
			final int fixedI = i;
			positionStreams.add(new LazyGeneratedList<>(() -> {
				try {
					PostingsEnum posting = postingsList.get(fixedI);
					int newDocIndex = currentDocIndices.get(fixedI) + 1;
					// Stays on the current document while occurrences remain, otherwise moves to
					// the next. Example: one document with occurrences at 4 and 8. The first call
					// finds 0 < 0 false, fetches the document with count 2 and returns 4. The
					// second finds 1 < 2 and returns 8. The third finds 2 < 2 false, reaches
					// NO_MORE_DOCS and returns null.
					if (newDocIndex < currentFrequencies.get(fixedI)) {
						currentDocIndices.set(fixedI, newDocIndex);
						return positionGetter.apply(currentDocIds.get(fixedI), posting.nextPosition(), posting);
					} else {
						int newDocId = posting.nextDoc();
						currentDocIds.set(fixedI, newDocId);
						if (newDocId == NO_MORE_DOCS) {
							currentFrequencies.set(fixedI, null);
							currentDocIndices.set(fixedI, null);
							return null;
						} else {
							currentFrequencies.set(fixedI, posting.freq());
							currentDocIndices.set(fixedI, 0);
							return positionGetter.apply(newDocId, posting.nextPosition(), posting);
						}
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}));
		}
		return positionStreams;
	}

	private static HeadReplacementTreeSet<Pair<CorpusPosition, Integer>> initLeadingPositions(
		List<LazyList<CorpusPosition>> positionStreams) {

		HeadReplacementTreeSet<Pair<CorpusPosition, Integer>> leadingPositions =
			new HeadReplacementTreeSet<>((p1, p2) -> {
				int keyComparison = p1.getKey().compareTo(p2.getKey());
				// Ties on position are broken by stream index, so equal positions from different
				// terms stay as separate entries instead of collapsing into one.
				return keyComparison == 0 ? p1.getValue().compareTo(p2.getValue()) : keyComparison;
			});
		for (int i = 0; i < positionStreams.size(); i++) {
			leadingPositions.add(new Pair<>(positionStreams.get(i).get(0), i));
		}
		return leadingPositions;
	}

	private static void updateLeadingPositions(HeadReplacementTreeSet<Pair<CorpusPosition, Integer>> leadingPositions, int i,
		List<LazyList<CorpusPosition>> positionStreams, List<Integer> streamIndices) {

		int newStreamIndex = streamIndices.get(i) + 1;
		streamIndices.set(i, newStreamIndex);
		try {
			// A finished stream adds no new entry, so the set shrinks until pollFirst finds it
			// empty and the merge returns null.
			CorpusPosition newPosition = positionStreams.get(i).get(newStreamIndex);
			leadingPositions.add(new Pair<>(newPosition, i));
		} catch (IndexOutOfBoundsException ignored) {
			// this stream has no more positions
		}
	}

	private static PositionIterator lazilyCombinePositionPostings(Supplier<PostingsEnum> postings, IndexSearcher indexSearcher) {
		return new PositionIterator(new LazyStreamedList<>(mapToTokenPositions(Stream.generate(postings).takeWhile(Objects::nonNull), indexSearcher)),
			new NegativeIntSet(new IntRange(0, indexSearcher.getIndexDetails().getNumberOfFiles())),
			true);
	}

	private static Stream<CorpusPosition> mapToTokenPositions(Stream<PostingsEnum> postings, IndexSearcher indexSearcher) {
		return mapToPositions(postings, (docId, positionInDoc, posting) -> indexSearcher.getFilePosition(docId, positionInDoc));
	}

	private static Stream<CorpusPosition> mapToPositions(Stream<PostingsEnum> postings, TriFunction<Integer, Integer, PostingsEnum, CorpusPosition> positionGetter) {
		return postings.flatMap(posting -> {
			AtomicInteger docId;
			AtomicInteger frequency;
			try {
				docId = new AtomicInteger(posting.nextDoc());
				frequency = new AtomicInteger(docId.get() == NO_MORE_DOCS ? -1 : posting.freq());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			AtomicInteger i = new AtomicInteger(0);
			return Stream.generate(() -> {
				try {
					if (docId.get() == NO_MORE_DOCS) {
						return null;
					}

					CorpusPosition nextPosition = positionGetter.apply(docId.get(), posting.nextPosition(), posting);
					if (i.incrementAndGet() == frequency.get()) {
						docId.set(posting.nextDoc());
						frequency.set(docId.get() == NO_MORE_DOCS ? -1 : posting.freq());
						i.set(0);
					}
					return nextPosition;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).takeWhile(Objects::nonNull);
		});
	}
}
