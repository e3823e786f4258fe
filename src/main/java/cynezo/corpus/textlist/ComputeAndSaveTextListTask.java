/*
 * Runs as an application-modal progress-dialog task that builds a per-file text list for a
 * subcorpus and saves it as a TSV. execute calls computeAndWriteTextList, which first resolves the
 * subcorpus's file extents, using every corpus file when the subcorpus has none. It then passes
 * them to TextListComputer, which processes the tokens and calls back into writeToFile.
 * Cancellation is checked between stages, and any other failure is reported in an error alert.
 */
package cynezo.corpus.textlist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.corpus.Subcorpus;
import cynezo.ir.index.dataextraction.InvalidStringContentException;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.FiniteExtentIterator;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.HandledException;
import cynezo.util.collection.CollectionUtil;

/**
 * Class that computes and writes to a TSV the text list for a {@link
 * cynezo.corpus.Subcorpus}. It displays a progress dialog in the UI.
 */
public class ComputeAndSaveTextListTask extends ProgressDialogTask<Boolean> {
	private final File textListFile;
	private final Corpus corpus;
	private final Subcorpus subcorpus;

	/**
	 * @param textListFileManager
	 * 		The file manager that defines the subcorpus to be processed and
	 *        the file to which to write the data.
	 */
	public ComputeAndSaveTextListTask(TextListFileManager textListFileManager) {
		super(
				I18n.getMessage("computeTextList.heading"),
				textListFileManager.subcorpus().getInternationalName(),
				Modality.APPLICATION_MODAL
		);
		this.textListFile = textListFileManager.getTextListFile();
		this.corpus = textListFileManager.corpus();
		this.subcorpus = textListFileManager.subcorpus();
	}

	@Override
	protected Boolean execute() {
		try {
			computeAndWriteTextList();
		} catch (HandledException e) {
			// A HandledException yields false with no alert, so the caller reports only that the
			// task did not complete.
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			// The alert is scheduled with Platform.runLater so it is shown on the JavaFX
			// application thread, listing the exception type, message and index directory.
			Platform.runLater(() -> Alerter.showAndWait(
					Alert.AlertType.ERROR,
					BindingUtil.concatObservably(
							I18n.getMessageProperty("computeTextList.error"),
							"\n\t",
							I18n.getMessageProperty("error.type", e.getClass()),
							"\n\t",
							I18n.getMessageProperty("error.message", e.getMessage()),
							"\n\t",
							I18n.getMessageProperty("error.indexDirectory", corpus.getIndexDir().getAbsolutePath())
					)
			));
			return false;
		}
		return true;
	}

	private void computeAndWriteTextList()
			throws IOException, HandledException, InterruptedException,
			InvalidStringContentException {
		FiniteExtentIterator subcorpusFileExtents = computeSubcorpusExtents();
		throwHandledExceptionIfCancelled();

		new TextListComputer(this, corpus, subcorpusFileExtents).computeTextList();
	}

	private FiniteExtentIterator computeSubcorpusExtents() throws IOException, InterruptedException, HandledException {
		updateStatusLabel(I18n.getMessage("computeTextList.subcorpusBoundaries"));
		updateProgressBar(-1.0);

		try {
			subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());
		} catch (InterruptedException e) {
			// An interruption caused by cancellation becomes a HandledException; otherwise the
			// InterruptedException is rethrown.
			throwHandledExceptionIfCancelled();
			throw e;
		}

		// Null file extents from the subcorpus mean the text list covers the whole corpus.
		return subcorpus.getFileExtents() == null ? getCorpusFileExtents() : subcorpus.getFileExtents();
	}

	/**
	 * Creates a {@link FiniteExtentIterator} describing the whole corpus.
	 */
	private FiniteExtentIterator getCorpusFileExtents() throws HandledException {
		IndexDetails indexDetails = corpus.getIndexDetails();
		List<CorpusExtent> corpusFileExtents = new ArrayList<>();

		int numberOfFiles = indexDetails.getNumberOfFiles();
		for (int fileId = 0; fileId < numberOfFiles; fileId++) {
			// Progress is the share of files built so far, e.g. file 25 of 100 gives 0.25.
			updateProgressBar((double) fileId / numberOfFiles);
			throwHandledExceptionIfCancelled();

			// A file of 10 tokens gets the bounds -1 and 11.
			corpusFileExtents.add(new CorpusExtent(
					fileId,
					-1,
					indexDetails.getTokenCountForFile(fileId) + 1
			));
		}
		updateProgressBar(-1.0);

		return new FiniteExtentIterator(corpusFileExtents);
	}

	/**
	 * Called back by TextListComputer once all files are processed; the header line comes first,
	 * then one row per file sorted by file name ignoring case.
	 */
	void writeToFile(List<TextDatum> textList, List<String> attributeNames)
			throws IOException, HandledException {
		throwHandledExceptionIfCancelled();

		List<String> fileLines = CollectionUtil.listOf(TextDatum.getTsvHeader(attributeNames));
		textList.stream()
				.sorted(Comparator.comparing(TextDatum::fileName, String.CASE_INSENSITIVE_ORDER))
				.forEachOrdered(textDatum -> fileLines.add(textDatum.toTsvString(attributeNames)));

		// Checked again after the lines are built so that a cancelled task does not write the
		// file.
		throwHandledExceptionIfCancelled();

		// Files.write encodes as UTF-8 and replaces any existing text list file.
		Files.write(textListFile.toPath(), fileLines);
	}
}
