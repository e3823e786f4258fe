package cynezo.corpus.textlist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.ir.DocumentUtil;
import cynezo.ir.index.dataextraction.InvalidStringContentException;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.tokencounting.TokenCounter;
import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;
import cynezo.util.InterruptionChecker;
import cynezo.util.RegexUtil;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;

import org.apache.lucene.document.Document;

/**
 * Computer for a {@link TextDatum} list for a {@link cynezo.corpus.Subcorpus}.
 */
public class TextListComputer {
	/**
	 * The current fields describe the file being accumulated; the next fields hold values from the
	 * last loaded document and are adopted on that file's first token.
	 */
	private final ComputeAndSaveTextListTask task;
	private final Corpus corpus;
	private final FiniteExtentIterator subcorpusFileExtents;

	private final List<TextDatum> textList;
	private List<TextMeasureCalculator<?>> calculators = new ArrayList<>();
	private int currentFileId = -1;
	private String currentFileName = null;
	private int currentFileLength = -1;
	private Map<String, String> currentFileAttributes = null;
	private String nextFileName = null;
	private Map<String, String> nextFileAttributes = null;

	/**
	 * Constructs an instance with the subcorpus slice created with the
	 * arguments.
	 *
	 * @param corpus
	 * 		The corpus including the subcorpora.
	 * @param subcorpusFileExtents
	 * 		The subcorpus slice. May be for the whole corpus if desired.
	 */
	public TextListComputer(
			ComputeAndSaveTextListTask task,
			Corpus corpus,
			FiniteExtentIterator subcorpusFileExtents
	) {
		this.task = task;
		this.corpus = corpus;
		this.subcorpusFileExtents = subcorpusFileExtents;
		textList = new ArrayList<>();
	}

	/**
	 * Iterates over each token in the subcorpus extent and calculates values
	 * for each of the {@link TextMeasure}s for each file. Then combines them
	 * with the text attributes of each file into instances of {@link
	 * TextDatum} and writes all of them to the text list file of the task
	 * that was passed to the constructor.
	 *
	 * @throws HandledException
	 * 		If the task was cancelled while processing tokens or writing to the
	 * 		file.
	 * @throws InvalidStringContentException
	 * 		If an error relating to the text content of the corpus occurs
	 *        while processing tokens.
	 * @throws IOException
	 * 		If an error occurs while reading the corpus index.
	 */
	public void computeTextList() throws HandledException, InvalidStringContentException, IOException {
		List<String> attributeNames;
		try {
			processTokens();
			attributeNames = getAttributeNames();
		} catch (UncheckedInterruptedException e) {
			// An interruption caused by cancelling becomes a HandledException; otherwise it is
			// rethrown.
			task.throwHandledExceptionIfCancelled();
			throw e;
		}

		task.updateStatusLabel(I18n.getMessage("computeTextList.writingToFile"));
		task.updateProgressBar(-1);

		task.writeToFile(textList, attributeNames);
	}

	private void processTokens() throws InvalidStringContentException, IOException {
		task.updateStatusLabel(I18n.getMessage("computeTextList.processingTokens"));
		task.updateProgressBar(0);

		processTokens(this::processToken);
		// processToken only flushes a file when the next one starts, so the last file is flushed
		// here.
		finishCurrentFile();
	}

	private void processTokens(BiConsumer<Token, CorpusPosition> counter)
			throws InvalidStringContentException, IOException {
		IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
		List<IndexDocumentExtent> docExtents = indexSearcher
				.convertFileExtentsToDocExtents(subcorpusFileExtents, false);
		// Sorting by corpus position makes file ids ascend, which processToken relies on, and puts
		// extents of one document next to each other.
		docExtents = CollectionUtil.asSortedList(docExtents, Comparator.comparing(
				docExtent -> docExtent.asCorpusExtent(indexSearcher)
		));

		int previousDocId = -1;
		List<IndexDocumentExtent> extentsForDoc = new ArrayList<>();

		for (int i = 0; i < docExtents.size(); i++) {
			InterruptionChecker.throwUncheckedExceptionIfInterrupted();

			IndexDocumentExtent extent = docExtents.get(i);

			// Consecutive extents sharing a start document are gathered so each document is loaded
			// and counted once.
			if (previousDocId == -1) {
				previousDocId = extent.getStartDocId();
			} else if (extent.getStartDocId() != previousDocId) {
				processTokensForDocument(indexSearcher, previousDocId, extentsForDoc, counter);

				previousDocId = extent.getStartDocId();
				extentsForDoc = new ArrayList<>();

				// Progress is the share of extents handled so far.
				task.updateProgressBar((double) i / docExtents.size());
			}

			extentsForDoc.add(extent);
		}
		// With no extents nothing is counted and the text list stays empty.
		if (previousDocId != -1) {
			processTokensForDocument(indexSearcher, previousDocId, extentsForDoc, counter);
		}
	}

	private void processTokensForDocument(
			IndexSearcher indexSearcher,
			int docId,
			List<IndexDocumentExtent> extentsForDoc,
			BiConsumer<Token, CorpusPosition> counter
	) throws InvalidStringContentException, IOException {
		Document document = indexSearcher.loadDocument(docId);
		nextFileName = document.get("fileName");

		IndexDetails indexDetails = indexSearcher.getIndexDetails();
		int fileId = indexDetails.getFileIdForDoc(docId);
		// Attributes are read only for a file other than the current one, from that file's first
		// document, which holds its text element.
		if (fileId != currentFileId) {
			int firstDocId = indexDetails.getDocIdsForFile(fileId).get(0);
			Document firstDocument;
			if (firstDocId == docId) {
				firstDocument = document;
			} else {
				firstDocument = indexSearcher.loadDocument(firstDocId);
			}
			// Stored text is decoded as UTF-8.
			nextFileAttributes = extractTextAttributes(new String(DocumentUtil.getText(firstDocument),
					StandardCharsets.UTF_8));
		}

		new TokenCounter(
				document,
				extentsForDoc,
				0,
				indexSearcher,
				docId
		).count(counter);
	}

	private void processToken(Token token, CorpusPosition position) {
		// A larger item id marks a new file; this holds only because tokens arrive in ascending
		// file order.
		if (position.getItemId() > currentFileId) {
			finishCurrentFile();
			currentFileId = position.getItemId();
			currentFileName = nextFileName;
			currentFileLength = 0;
			currentFileAttributes = nextFileAttributes;
			// Calculators keep state, so each file gets a fresh set in TEXT_MEASURES order.
			calculators = CollectionUtil.map(TextMeasure.TEXT_MEASURES, TextMeasure::createCalculator);
		}
		currentFileLength++;

		calculators.forEach(calculator -> calculator.processNextToken(token, position));
	}

	private void finishCurrentFile() {
		// -1 means no token has been seen yet, so there is no file to add.
		if (currentFileId != -1) {
			textList.add(new TextDatum(
					currentFileId,
					currentFileName,
					currentFileLength,
					CollectionUtil.map(calculators, TextMeasureCalculator::end),
					currentFileAttributes
			));
		}
	}

	private Map<String, String> extractTextAttributes(String text) throws InvalidStringContentException {
		// The opening tag of a text, wtext or stext element with quoted attributes.
		String textElementOpening = RegexUtil.getSoleMatch(
				text,
				"<[ws]?text(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>"
		);

		// Only double-quoted values are captured; a repeated name keeps its last value, and source
		// order is kept.
		Matcher attributeMatcher = Pattern.compile("\\s(\\S+)\\s*=\\s*\"([^\"]*)\"").matcher(textElementOpening);
		Map<String, String> attributeMap = new LinkedHashMap<>();
		while (attributeMatcher.find()) {
			attributeMap.put(attributeMatcher.group(1), attributeMatcher.group(2));
		}
		return attributeMap;
	}

	private List<String> getAttributeNames() {
		// Union of all files' attribute names, sorted ignoring case, e.g. "author", "Date",
		// "genre".
		Set<String> attributeNameSet = new HashSet<>();
		textList.forEach(textDatum -> attributeNameSet.addAll(textDatum.attributes().keySet()));
		return attributeNameSet.stream()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList();
	}
}
