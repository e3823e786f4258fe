/*
 * Builds per-token-tag term lists for a subcorpus in two passes over its indexed tokens, then
 * writes each list to a file. The first pass slides a window of hopscotch.size() tokens over each
 * run of consecutive positions and counts every term formed from the window's selected positions.
 * After pruning counts that aren't needed, the second pass replays the same tokens and feeds each
 * term's start positions to a TermDatumBuilder for the dispersion statistics. Completed data for
 * terms of frequency 20 or less go straight to temporary files, one per frequency. The builders
 * left at the end are sorted and written after an old list, if one exists, and the temporary files
 * are appended in descending frequency order.
 */
package cynezo.corpus.termlist;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.tokencounting.TokenCounter;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;
import cynezo.util.InterruptionChecker;
import cynezo.util.UncheckedHandledException;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;
import cynezo.util.memorysaving.caching.MapWithDiskOverflow;
import cynezo.util.memorysaving.compactstring.CompactString;
import cynezo.util.memorysaving.compactstring.CompactStringSerializer;

import org.apache.lucene.document.Document;
import org.mapdb.DBException;
import org.mapdb.serializer.SerializerInteger;
import org.mapdb.serializer.SerializerJava;

/**
 * Not meant for reuse: every pass overwrites currentFilePosition and currentNGram, and
 * computeTermLists drains the maps and temporary files it fills.
 */
public class TextBasedTermListComputer {

	private final ComputeAndSaveTermListTask task;
	private final TermListFileManager termListFileManager;
	
	private final Corpus corpus;
	private final Subcorpus subcorpus;
	private final FiniteExtentIterator subcorpusFileExtents;
	private final Hopscotch hopscotch;

	private final List<TokenTag> tokenTags;
	private final int minFrequency;
	/**
	 * The minimum frequency of each tag's existing term list, or null where none exists; terms at
	 * or above it are already in the old file and are skipped.
	 */
	private final Map<TokenTag, Integer> existingMinFrequencies;
	/**
	 * Per-tag counts of distinct terms from the first pass; entries are pruned afterwards and then
	 * removed as the second pass turns them into builders.
	 */
	private final Map<TokenTag, MapWithDiskOverflow<CompactString, Integer>> termFrequencies;
	/**
	 * Builders still waiting for positions, or for terms above 20 occurrences, holding the whole
	 * term list until collection.
	 */
	private final Map<TokenTag, MapWithDiskOverflow<CompactString, TermDatumBuilder>> datumBuilders;
	
	/**
	 * Number of distinct terms seen per tag, counted when a term first enters termFrequencies.
	 */
	private final Map<TokenTag, Integer> fullTermCounts;
	/**
	 * Number of terms per tag given a builder in the second pass, so the number of terms this run
	 * adds to the list.
	 */
	private final Map<TokenTag, Integer> actualTermCounts;
	/**
	 * Per tag, the temporary file and open stream for each frequency up to 20, ordered by a
	 * reversed comparator so that iteration yields the highest frequency first.
	 */
	private final Map<TokenTag, SortedMap<Integer, Pair<File, OutputStream>>> temporaryFilesAndOutputStreams = new HashMap<>();
	
	/**
	 * Position of the last token seen, used to detect whether the next token follows it directly.
	 */
	private CorpusPosition currentFilePosition;
	/**
	 * Sliding window of at most hopscotch.size() tokens; each entry holds that token's value for
	 * every tag, in tokenTags order.
	 */
	private List<List<String>> currentNGram;
	
	private ArfCalculatorFactory arfCalculatorFactory;
	private CvCalculatorFactory cvCalculatorFactory;
	private DpCalculatorFactory dpCalculatorFactory;
	
	public TextBasedTermListComputer(
			ComputeAndSaveTermListTask task,
			TermListFileManager termListFileManager,
			FiniteExtentIterator subcorpusFileExtents,
			List<TokenTag> tokenTags,
			int minFrequency) {
		this.task = task;
		this.termListFileManager = termListFileManager;
		this.corpus = termListFileManager.corpus;
		this.subcorpus = termListFileManager.subcorpus;
		this.subcorpusFileExtents = subcorpusFileExtents;
		this.hopscotch = termListFileManager.hopscotch;
		this.tokenTags = tokenTags;
		this.minFrequency = minFrequency;
		this.existingMinFrequencies = new HashMap<>();
		// getMinFrequency supplies null for tags without a list, per the assertion in writeToFile.
		tokenTags.forEach(tokenTag -> existingMinFrequencies.put(tokenTag, termListFileManager.getMinFrequency(tokenTag)));
		this.termFrequencies = new HashMap<>();
		this.datumBuilders = new HashMap<>();
		this.fullTermCounts = new HashMap<>();
		this.actualTermCounts = new HashMap<>();
	}
	
	/**
	 * Computes and writes a new or updated term list file for each token tag.
	 * 
	 * Failures are rethrown as a HandledException; on interruption the task
	 * is given the chance to report a cancellation, otherwise the interruption
	 * exception is rethrown. Temporary files are deleted in every case.
	 */
	public void computeTermLists() throws HandledException, IOException {
		try {
			countTermFrequencies();
			calculateStatistics();
			collectAndWriteTermLists();
		}
		catch (UncheckedHandledException e) {
			throw new HandledException(e);
		}
		catch (UncheckedInterruptedException | ClosedByInterruptException e) {
			task.throwHandledExceptionIfCancelled();
			throw e;
		}
		catch (DBException.VolumeIOError e) {
			throw new IOException(e);
		}
		finally {
			deleteTemporaryFiles();
		}
	}
	
	private void countTermFrequencies() throws IOException {
		task.updateStatusLabel(I18n.getMessage("computeTermList.countingTerms"));
		task.updateProgressBar(0.0);
		countTerms(this::incrementFrequencies);
		removeUnnecessaryTermCounts();
	}
	
	private void removeUnnecessaryTermCounts() {
		task.updateStatusLabel(I18n.getMessage("computeTermList.freeingMemory"));
		task.updateProgressBar(0.0);
		for (int i = 0; i < tokenTags.size(); ++i) {
			InterruptionChecker.throwUncheckedExceptionIfInterrupted();
			TokenTag tokenTag = tokenTags.get(i);
			Integer existingMinFrequency = existingMinFrequencies.get(tokenTag);
			Predicate<Integer> shouldRemove;
			// With minFrequency 1, count-1 terms are dropped to save memory;
			// getFrequencyIfTermIsImportant treats a missing entry as frequency 1. Terms at or
			// above an existing minimum stay, so that lookup can recognise and skip them.
			if (minFrequency == 1) {
				shouldRemove = frequency -> (frequency == 1);
			}
			else if (existingMinFrequency == null) {
				shouldRemove = frequency -> (frequency < minFrequency);
			}
			else {
				// Example: minFrequency 3 and an existing list from 10 keep only counts 3 to 9,
				// since counts from 10 up are already in the old file.
				shouldRemove = frequency -> (frequency < minFrequency || frequency >= existingMinFrequency);
			}
			double proportionOfWayThroughTokenTags = (double)i / tokenTags.size();
			MapWithDiskOverflow<CompactString, Integer> frequenciesForTokenTag = termFrequencies.get(tokenTag);
			if (frequenciesForTokenTag != null) {
				// Progress for tag i of n is i/n plus the share of its map seen, divided by n;
				// with 2 tags, halfway through the second map gives 0.5 + 0.25 = 0.75. Progress is
				// updated every 100 entries.
				int sizeEstimate = frequenciesForTokenTag.getSizeOverestimate();
				AtomicInteger entryNumber = new AtomicInteger(0);
				frequenciesForTokenTag.removeIf((term, frequency) -> {
					InterruptionChecker.throwUncheckedExceptionIfInterrupted();
					if (entryNumber.getAndIncrement() % 100 == 0) {
						double proportionOfWayThroughMap = (double)entryNumber.get() / sizeEstimate;
						task.updateProgressBar(proportionOfWayThroughTokenTags + (proportionOfWayThroughMap / tokenTags.size()));
					}
					return shouldRemove.test(frequency);
				});
			}
		}
	}
	
	private void calculateStatistics() throws IOException {
		// The factories must exist before the second pass, since each new TermDatumBuilder
		// receives them.
		createCalculatorFactories();
		task.updateStatusLabel(I18n.getMessage("computeTermList.calculatingStatistics"));
		task.updateProgressBar(0.0);
		countTerms(this::passToDatumBuilders);
	}
	
	private void createCalculatorFactories() {
		task.updateStatusLabel(I18n.getMessage("computeTermList.preparingCalculators"));
		task.updateProgressBar(0.0);
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		arfCalculatorFactory = new ArfCalculatorFactory(subcorpusFileExtents);
		task.updateProgressBar(0.333);
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		cvCalculatorFactory = new CvCalculatorFactory(subcorpusFileExtents);
		task.updateProgressBar(0.667);
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		dpCalculatorFactory = new DpCalculatorFactory(subcorpusFileExtents);
	}
	
	private void countTerms(BiConsumer<Token, CorpusPosition> counter) throws IOException {
		// Resetting the position starts each pass with a new window instead of continuing from the
		// last token of the previous pass.
		currentFilePosition = new CorpusPosition(-1, 0);
		IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
		List<IndexDocumentExtent> docExtents = indexSearcher.convertFileExtentsToDocExtents(subcorpusFileExtents, false);
		// Sorting by corpus extent places extents from the same document next to each other, so
		// the loop can group them by start document id and load each document once.
		docExtents = CollectionUtil.asSortedList(docExtents, Comparator.comparing(docExtent -> docExtent.asCorpusExtent(indexSearcher)));
		int previousDocId = -1;
		List<IndexDocumentExtent> extentsForDoc = new ArrayList<>();
		for (int i = 0; i < docExtents.size(); ++i) {
			InterruptionChecker.throwUncheckedExceptionIfInterrupted();
			IndexDocumentExtent extent = docExtents.get(i);
			if (previousDocId == -1) {
				previousDocId = extent.getStartDocId();
			}
			else if (extent.getStartDocId() != previousDocId) {
				// A change of document id closes the group collected so far; the last group is
				// handled after the loop.
				countForDocument(indexSearcher, previousDocId, extentsForDoc, counter);
				previousDocId = extent.getStartDocId();
				extentsForDoc = new ArrayList<>();
				task.updateProgressBar((double)i / docExtents.size());
			}
			extentsForDoc.add(extent);
		}
		if (previousDocId != -1) {
			countForDocument(indexSearcher, previousDocId, extentsForDoc, counter);
		}
	}
	
	private void countForDocument(
			IndexSearcher indexSearcher,
			int docId,
			List<IndexDocumentExtent> extentsForDoc,
			BiConsumer<Token, CorpusPosition> counter
			) throws IOException {
		Document document = indexSearcher.loadDocument(docId);
		// TokenCounter calls the counter with each token and its position inside the given
		// extents.
		new TokenCounter(document, extentsForDoc, 0, indexSearcher, docId).count(counter);
	}
	
	private void incrementFrequencies(Token token, CorpusPosition position) {
		updateCurrentNgram(token, position);
		forEachTokenTagInCompleteHopscotch(this::incrementFrequency);
	}
	
	private void incrementFrequency(TokenTag tokenTag, CompactString termId) {
		MapWithDiskOverflow<CompactString, Integer> termFrequenciesForTokenTag =
			termFrequencies.computeIfAbsent(
				tokenTag,
				key -> new MapWithDiskOverflow<>(new CompactStringSerializer(), new SerializerInteger())
			);
		// The first occurrence of a term both stores 1 and increments the distinct-term count, so
		// fullTermCounts counts each term once per tag.
		termFrequenciesForTokenTag.compute(termId, (key, value) -> {
			if (value == null) {
				fullTermCounts.compute(tokenTag, (k, count) -> count == null ? 1 : count + 1);
				return 1;
			}
			return value + 1;
		});
	}
	
	private void passToDatumBuilders(Token token, CorpusPosition position) {
		updateCurrentNgram(token, position);
		// The window is full whenever terms are produced, so stepping back size - 1 tokens gives
		// the position of its first token; a 3-token window ending at token 12 starts at 10.
		CorpusPosition nGramStartPosition = position.withTokenDecrementedBy(currentNGram.size() - 1);
		forEachTokenTagInCompleteHopscotch((tokenTag, term) ->
			passToDatumBuilder(tokenTag, term, nGramStartPosition)
		);
	}
	
	private void updateCurrentNgram(Token token, CorpusPosition position) {
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		// A token that does not directly follow the previous one, such as the first token of a new
		// file or one after a gap, empties the window so terms never span a break.
		if (!position.equals(currentFilePosition.withTokenIncrementedBy(1))) {
			currentNGram = new ArrayList<>();
		}
		currentFilePosition = position;
		List<String> tokenTagValues = CollectionUtil.map(tokenTags, tokenTag -> token.getTokenTagValue(tokenTag, corpus));
		currentNGram.add(tokenTagValues);
		// Dropping the oldest entry keeps the window at hopscotch.size() tokens.
		if (currentNGram.size() > hopscotch.size()) {
			currentNGram.remove(0);
		}
	}
	
	private void forEachTokenTagInCompleteHopscotch(BiConsumer<TokenTag, CompactString> function) {
		// Terms are only produced once the window is full, so the first size - 1 tokens after a
		// break produce none.
		if (currentNGram.size() == hopscotch.size()) {
			final int termSize = hopscotch.presentSize();
			for (int i = 0; i < tokenTags.size(); ++i) {
				final TokenTag tokenTag = tokenTags.get(i);
				InterruptionChecker.throwUncheckedExceptionIfInterrupted();
				String[] termParts = new String[termSize];
				int nextIndex = 0;
				for (int j = 0; j < hopscotch.size(); ++j) {
					// Only positions marked true in the sequence form the term. Example: a
					// sequence true, false, true over tokens a b c gives the term "a\tc" with
					// presentSize 2.
					if (hopscotch.sequence().get(j)) {
						termParts[nextIndex] = currentNGram.get(j).get(i);
						++nextIndex;
					}
				}
				function.accept(tokenTag, CompactString.from(String.join("\t", termParts)));
			};
		}
	}
	
	private void passToDatumBuilder(
			TokenTag tokenTag,
			CompactString term,
			CorpusPosition startPosition
			) {
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		MapWithDiskOverflow<CompactString, TermDatumBuilder> buildersForTokenTag =
			datumBuilders.computeIfAbsent(
				tokenTag,
				key -> new MapWithDiskOverflow<>(new CompactStringSerializer(), new SerializerJava())
			);
		TermDatumBuilder builder;
		TermDatumBuilder existingBuilder = buildersForTokenTag.get(term);
		// A term without a builder is either new to this pass or has no frequency worth reporting,
		// in which case it is skipped.
		if (existingBuilder == null) {
			Integer frequency = getFrequencyIfTermIsImportant(term, tokenTag);
			if (frequency == null) {
				return;
			}
			builder = new TermDatumBuilder(
				frequency,
				subcorpus.getFileCount(),
				arfCalculatorFactory,
				cvCalculatorFactory,
				dpCalculatorFactory);
			// Counted once per term, at the time its builder is created.
			actualTermCounts.compute(tokenTag, (key, value) -> value == null ? 1 : value + 1);
		}
		else {
			builder = existingBuilder;
		}
		int termFrequency = builder.getFrequency();
		builder.addNextPosition(startPosition);
		// For terms of frequency 20 or less, the datum is written as soon as the last position
		// arrives. It goes to that frequency's temporary file and the builder is discarded rather
		// than kept in the map. A frequency-1 term is finished at its first position and never
		// enters the map.
		if (builder.getPositionsSeen() == termFrequency && termFrequency <= 20) {
			TermDatum termDatum = builder.build(getCompactTermAsList(term));
			Pair<File, OutputStream> temporaryFileAndOutputStream = getTemporaryFileAndOutputStream(tokenTag, termFrequency);
			try {
				writeTermDatum(temporaryFileAndOutputStream.getValue(), termDatum);
			}
			catch (IOException e) {
				ObservableValue<String> errorMessage = I18n.getMessageProperty("computeTermList.writingError",
					temporaryFileAndOutputStream.getKey().getAbsolutePath());
				Alerter.showErrorAndWait(errorMessage, e);
				throw new UncheckedHandledException(errorMessage.getValue());
			}
			// A new builder was never put, so only an existing one needs removing.
			if (existingBuilder != null) {
				buildersForTokenTag.remove(term);
			}
		}
		else {
			// Put is needed even for an existing builder, as the map may hold a serialized copy
			// that would not see the added position.
			buildersForTokenTag.put(term, builder);
		}
	}
	
	private Integer getFrequencyIfTermIsImportant(CompactString term, TokenTag tokenTag) {
		if (minFrequency > 1) {
			// Entries kept after pruning with minFrequency above 1 are exactly the wanted terms.
			// Removing the entry returns its count and frees the memory, and a missing entry gives
			// null, which skips the term.
			return termFrequencies.get(tokenTag).remove(term);
		}
		Integer frequencyOrNull = termFrequencies.get(tokenTag).get(term);
		if (frequencyOrNull == null) {
			// Only count-1 terms were pruned when minFrequency is 1, so a missing entry means
			// frequency 1.
			return 1;
		}
		Integer existingMinFrequency = existingMinFrequencies.get(tokenTag);
		// The count is removed only when the term is new to the list; terms at or above the
		// existing minimum keep their entry and return null, so every later occurrence is skipped
		// the same way.
		if (existingMinFrequency == null || frequencyOrNull < existingMinFrequency) {
			termFrequencies.get(tokenTag).remove(term);
			return frequencyOrNull;
		}
		return null;
	}
	
	private Pair<File, OutputStream> getTemporaryFileAndOutputStream(TokenTag tokenTag, int frequency) {
		var frequencyMap = temporaryFilesAndOutputStreams.computeIfAbsent(
			tokenTag, k -> new TreeMap<>(Comparator.comparingInt(i -> -i)));
		return frequencyMap.computeIfAbsent(frequency, k -> createTemporaryFile(tokenTag, frequency));
	}
	
	private Pair<File, OutputStream> createTemporaryFile(TokenTag tokenTag, int frequency) {
		File temporaryFile = FileUtil.cleanTruncateAndNumber(
			corpus.getIndexDir(), "temp-" + tokenTag.getCanonicalName() + "-" + frequency + ".bin");
		try {
			boolean fileCreated = temporaryFile.createNewFile();
			// An already existing file is an error rather than something to overwrite.
			if (! fileCreated) {
				ObservableValue<String> errorMessage = I18n.getMessageProperty(
					"computeTermList.fileExistsError",
					temporaryFile.getAbsolutePath()
				);
				Alerter.showAndWait(Alert.AlertType.ERROR, errorMessage);
				throw new UncheckedHandledException(errorMessage.getValue());
			}
		}
		catch (IOException e) {
			ObservableValue<String> errorMessage = I18n.getMessageProperty(
				"computeTermList.fileCreationError",
				temporaryFile.getAbsolutePath()
			);
			Alerter.showErrorAndWait(errorMessage, e);
			throw new UncheckedHandledException(errorMessage.getValue());
		}
		try {
			BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(temporaryFile.toPath()));
			return new Pair<>(temporaryFile, outputStream);
		}
		catch (IOException e) {
			ObservableValue<String> errorMessage = I18n.getMessageProperty(
				"computeTermList.fileOpeningError",
				temporaryFile.getAbsolutePath()
			);
			Alerter.showErrorAndWait(errorMessage, e);
			// The file is not yet in temporaryFilesAndOutputStreams, so deleteTemporaryFiles would
			// not remove it.
			temporaryFile.delete();
			throw new UncheckedHandledException(errorMessage.getValue());
		}
	}
	
	private void collectAndWriteTermLists() throws IOException {
		for (int i = 0; i < tokenTags.size(); ++i) {
			TokenTag tokenTag = tokenTags.get(i);
			task.updateStatusLabel(tokenTags.size() == 1 ?
				I18n.getMessage("computeTermList.collecting") :
				I18n.getMessage("computeTermList.collectingMultiple", i + 1, tokenTags.size())
			);
			// A negative value presumably shows an indeterminate progress bar while collecting and
			// writing.
			task.updateProgressBar(-1.0);
			List<TermDatum> termList = computeTermListForTokenTag(tokenTag);
			task.updateStatusLabel(tokenTags.size() == 1 ?
				I18n.getMessage("computeTermList.writing") :
				I18n.getMessage("computeTermList.writingMultiple", i + 1, tokenTags.size())
			);
			task.updateProgressBar(-1.0);
			writeToFile(tokenTag, termList);
		}
	}
	
	private List<TermDatum> computeTermListForTokenTag(TokenTag tokenTag) {
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		List<TermDatum> termList = new ArrayList<>();
		MapWithDiskOverflow<CompactString, TermDatumBuilder> buildersForTokenTag = datumBuilders.get(tokenTag);
		if (buildersForTokenTag != null) {
			// Draining with removeIf builds each remaining datum and empties the builder map, so
			// memory is freed as the list grows.
			buildersForTokenTag.removeIf((term, builder) -> {
				InterruptionChecker.throwUncheckedExceptionIfInterrupted();
				termList.add(builder.build(getCompactTermAsList(term)));
				return true;
			});
			datumBuilders.remove(tokenTag);
		}
		// Sorts by descending frequency; List.sort is stable, so ties keep the map's iteration
		// order. These builders are mostly terms above 20, which belong before the temporary
		// files.
		termList.sort((d1, d2) -> Integer.compare(d2.frequency, d1.frequency));
		return termList;
	}
	
	private List<String> getCompactTermAsList(CompactString term) {
		// The limit -1 keeps trailing empty parts, so "a\t" gives ["a", ""] and an empty tag value
		// still fills its position.
		return List.of(term.asString().split("\t", -1));
	}
	
	private void writeToFile(TokenTag tokenTag, List<TermDatum> termList)
		throws IOException {
		
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		File oldTermListFile = termListFileManager.getTermListFileIfExists(tokenTag);
		// An existing minimum frequency and an existing list file are expected to go together.
		assert (oldTermListFile == null) == (existingMinFrequencies.get(tokenTag) == null);
		int fullTermCount = fullTermCounts.getOrDefault(tokenTag, 0);
		int actualTermCount = actualTermCounts.getOrDefault(tokenTag, 0);
		if (oldTermListFile != null) {
			// The new file covers old and new terms, so the old file's term count is added to this
			// run's count.
			actualTermCount += termListFileManager.getActualTermCount(tokenTag);
		}
		assert (actualTermCount <= fullTermCount) && (minFrequency > 1 || actualTermCount == fullTermCount);
		File termListFile = termListFileManager.getTermListFile(
			tokenTag,
			fullTermCount,
			minFrequency,
			actualTermCount
		);
		try {
			if (oldTermListFile != null) {
				// Files.copy without options fails if the target already exists, and the copy
				// already contains the old header and higher-frequency terms.
				Files.copy(oldTermListFile.toPath(), termListFile.toPath());
			}
			try (
				OutputStream output = Files.newOutputStream(termListFile.toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
				BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
			) {
				// A header is written only for a new file; a copied file already has one.
				if (oldTermListFile == null) {
					bufferedOutput.write(getTermListHeaderLine().getBytes(StandardCharsets.UTF_8));
					bufferedOutput.write("\n".getBytes(StandardCharsets.UTF_8));
				}
				for (TermDatum termDatum : termList) {
					InterruptionChecker.throwUncheckedExceptionIfInterrupted();
					writeTermDatum(bufferedOutput, termDatum);
				}
			}
			// Temporary files hold the terms of frequency 20 or less, so they come after the
			// builders' terms in the file.
			appendTemporaryFiles(termListFile, tokenTag);
		}
		catch (Throwable e) {
			if (termListFile.exists()) {
				Files.delete(termListFile.toPath());
			}
			throw e;
		}
		// The old file is deleted only after the new one is fully written.
		if (oldTermListFile != null) {
			Files.delete(oldTermListFile.toPath());
		}
	}
	
	private String getTermListHeaderLine() {
		// Example: a sequence true, false, true gives "Position 1\tPosition 3" before the
		// statistic columns.
		return
			IntStream.range(0, hopscotch.size())
				.filter(i -> hopscotch.sequence().get(i))
				.mapToObj(i -> "Position " + (i + 1))
				.collect(Collectors.joining("\t")) +
			"\tFrequency\tRange\tRange %\tARF (average reduced frequency)" +
			"\tCV (coefficient of variation)\tJuilland's D\tDP (deviation of proportions)";
	}
	
	private void writeTermDatum(OutputStream outputStream, TermDatum termDatum) throws IOException {
		outputStream.write(termDatum.toBytes());
	}
	
	/**
	 * Goes through the temporary files in the order of their map, deleting
	 * and forgetting each one once it has been appended, so that a later
	 * cleanup won't handle it again.
	 */
	private void appendTemporaryFiles(File termListFile, TokenTag tokenTag) throws IOException {
		Collection<Pair<File, OutputStream>> temporaryFiles
		= temporaryFilesAndOutputStreams.computeIfAbsent(tokenTag, k -> new TreeMap<>()).values();
		for (Iterator<Pair<File, OutputStream>> iterator = temporaryFiles.iterator(); iterator.hasNext();) {
			InterruptionChecker.throwUncheckedExceptionIfInterrupted();
			Pair<File, OutputStream> temporaryFileAndOutputStream = iterator.next();
			// Closing flushes the buffered stream before the file's contents are concatenated onto
			// the list.
			temporaryFileAndOutputStream.getValue().close();
			File temporaryFile = temporaryFileAndOutputStream.getKey();
			FileUtil.concatenateFiles(termListFile, temporaryFile);
			if (temporaryFile.delete()) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Runs after success and failure alike, closing and deleting every temporary file still
	 * tracked, including any whose deletion failed during appending.
	 */
	private void deleteTemporaryFiles() throws IOException {
		for (TokenTag tokenTag : tokenTags) {
			Collection<Pair<File, OutputStream>> temporaryFiles
				= temporaryFilesAndOutputStreams.computeIfAbsent(tokenTag, k -> new TreeMap<>()).values();
			for (Pair<File, OutputStream> temporaryFileAndOutputStream : temporaryFiles) {
				temporaryFileAndOutputStream.getValue().close();
				temporaryFileAndOutputStream.getKey().delete();
			}
		}
	}
	
}
