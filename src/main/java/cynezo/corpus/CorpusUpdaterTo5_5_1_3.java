/*
 * Upgrades a corpus directory whose metadata version is older than 5.5.1.3. The Lucene index is
 * first upgraded in place to Lucene 9. It is then rewritten, sorted by file id and position within
 * each file, into a staging directory along with a copy of the metadata whose docIds entry is
 * recomputed from the new index. The staging directory then replaces the corpus directory, and the
 * result is checked against two numeric doc-values fields added during sorting. Each step checks
 * for interruption and reports status through the supplied consumer.
 */
package cynezo.corpus;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.value.ObservableValue;
import javafx.util.Pair;

import cynezo.ir.index.IndexUtil;
import cynezo.ir.index.IntSortField;
import cynezo.ir.index.WithNumericDocValuesCodecReader;
import cynezo.ir.index.lucene.AnalyzerChooser;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.DirectoryUtil;
import cynezo.util.InterruptionChecker;
import cynezo.util.ObservableMessageException;
import milalio.VersionComparator;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.DirectoryCrawler;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SlowCodecReaderWrapper;
import org.apache.lucene.index.SortingCodecReader;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Sort;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.ThreadInterruptedException;
import org.trypticon.luceneupgrader.IndexUpgrader;
import org.trypticon.luceneupgrader.InfoStream;
import org.trypticon.luceneupgrader.LuceneVersion;

public class CorpusUpdaterTo5_5_1_3
{
	/**
	 * Written as cynezoVersion into the new metadata, and any corpus whose version compares below
	 * it is upgraded.
	 */
	public static final String SORTED_INDEX_VERSION = "5.5.1.3";

	/**
	 * The metadata file will be updated during the process.
	 */
	public static void update(File corpusDir, Consumer<String> statusUpdater) throws ObservableMessageException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		String cynezoVersion = TsvUtil.readValue(new File(corpusDir, "metadata.tsv"), "cynezoVersion");

		InterruptionChecker.throwExceptionIfInterrupted();

		// Only older corpora are processed, so a corpus already at or above this version returns
		// without changes.
		if(VersionComparator.VERSION_COMPARATOR.compare(cynezoVersion, SORTED_INDEX_VERSION) < 0)
		{
			// This upgrade rewrites corpusDir/lucene in place before any staging directory exists,
			// so a failure here has no staging directory to clean up.
			try
			{
				statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.updatingToLucene9"));
				updateLuceneVersionOfIndex(corpusDir);
			}
			catch(InterruptedException e)
			{
				throw e;
			}
			catch(Throwable e)
			{
				throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.updatingLuceneVersionFailed"), e);
			}

			// Both mappings are read from the old metadata and index numbering, so they must be
			// built before sorting renumbers the documents.
			List<List<Integer>> docIdsPerFile = readDocIdsPerFile(corpusDir);
			List<Integer> fileIdPerDoc = computeFileIdPerDoc(docIdsPerFile);

			InterruptionChecker.throwExceptionIfInterrupted();

			// The new index and metadata are built in this staging directory, and the original
			// corpus stays as it is until the move step.
			File tempDir = FileUtil.addNumberToFilenameIfAlreadyExists(corpusDir);
			try
			{
				try
				{
					statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.sortingIndexDocuments"));
					sortIndex(corpusDir, tempDir, docIdsPerFile, fileIdPerDoc);
				}
				catch(ClosedByInterruptException | ThreadInterruptedException e) // The exception thrown by NIO when the thread is interrupted then wrapped by Lucene
				{
					throw new InterruptedException(ExceptionUtils.getStackTrace(e));
				}
				catch(ObservableMessageException | InterruptedException e)
				{
					throw e;
				}
				catch(Throwable e)
				{
					throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.sortingFailed"), e);
				}

				try
				{
					statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.updatingMetadata"));
					writeNewMetadata(corpusDir, tempDir);
				}
				catch(ObservableMessageException|InterruptedException e)
				{
					throw e;
				}
				catch(Throwable e)
				{
					throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.updatingMetadataFailed"), e);
				}

				try
				{
					statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.movingFiles"));
					replaceOldDirWithTempDir(corpusDir, tempDir);
				}
				catch(ObservableMessageException|InterruptedException e)
				{
					throw e;
				}
				catch(Throwable e)
				{
					throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.movingFilesFailed"), e);
				}

				statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.verifying"));
				checkSortingWorked(corpusDir);
			}
			catch(Throwable e)
			{
				if(tempDir.exists())
				{
					statusUpdater.accept(I18n.getMessage("updateCorpusTo5.5.1.3.aborting"));
					DirectoryUtil.deleteDirWithErrorAlert(tempDir);
				}

				throw e;
			}
		}
	}

	private static void updateLuceneVersionOfIndex(File dir) throws IOException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		new IndexUpgrader(new File(dir, "lucene").toPath(), new InfoStream()
		{
			@Override
			public void message(String component, String message)
			{
				System.out.println(component + ": " + message);
			}

			@Override
			public boolean isEnabled(String component)
			{
				return true;
			}
		}).upgradeTo(LuceneVersion.VERSION_9);
	}

	/**
	 * The docIds value must exist, and a missing key is reported as invalid metadata rather than
	 * read as an empty corpus.
	 */
	private static List<List<Integer>> readDocIdsPerFile(File corpusDir) throws ObservableMessageException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		String docIds = TsvUtil.readValue(new File(corpusDir, "metadata.tsv"), "docIds");
		if(docIds == null)
		{
			throw new ObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.invalidMetadata"));
		}

		return parseDocIds(docIds);
	}

	/**
	 * Semicolons separate files and spaces separate document ids within a file, so "0 1;2" gives
	 * [[0, 1], [2]]. An empty segment fails Integer.parseInt with a NumberFormatException.
	 */
	private static List<List<Integer>> parseDocIds(String docIdsString)
	{
		if(docIdsString == null)
		{
			return List.of();
		}

		return Arrays
				.stream(docIdsString.split(";"))
				.map(strPerFile -> Arrays
						.stream(strPerFile.split(" "))
						.map(Integer::parseInt)
						.collect(Collectors.toList()))
				.collect(Collectors.toList());
	}

	/**
	 * Inverts docIdsPerFile into a list indexed by document id. For [[0, 1], [2]] it gives [0, 0,
	 * 1]. The ids must cover 0 to total-1, or an index error occurs or null entries are left.
	 */
	private static List<Integer> computeFileIdPerDoc(List<List<Integer>> docIdsPerFile) throws InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();
		int numberOfDocs = 0;
		for(List<Integer> docIds : docIdsPerFile)
		{
			numberOfDocs += docIds.size();
		}

		InterruptionChecker.throwExceptionIfInterrupted();
		Integer[] result = new Integer[numberOfDocs];
		for(int fileId = 0; fileId < docIdsPerFile.size(); fileId++)
		{
			for(int docId: docIdsPerFile.get(fileId))
			{
				result[docId] = fileId;
			}
		}

		return Arrays.asList(result);
	}

	/**
	 * Precondition: the old index has exactly one segment, because the doc values are computed
	 * from that leaf's document ids.
	 */
	private static void sortIndex(File corpusDir, File tempDir, List<List<Integer>> docIdsPerFile, List<Integer> fileIdPerDoc) throws IOException, InterruptedException, ObservableMessageException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		// Gives a document's position in its file's series, with -2 for a file's only document and
		// -1 for the last of several. For [[0, 1], [2]], doc 0 gives 0, doc 1 gives -1 and doc 2
		// gives -2. The indexOf call searches the whole series on each lookup.
		Function<Integer, Integer> numberInSeriesComputer = docId ->
		{
			List<Integer> series = docIdsPerFile.get(fileIdPerDoc.get(docId));

			int index = series.indexOf(docId);
			assert index >= 0;

			if(series.size() == 1)
			{
				return -2;
			}
			else if(index == series.size() - 1)
			{
				return -1;
			}

			return index;
		};

		// The second key's comparator maps negative markers to Integer.MAX_VALUE, so the last or
		// only document of each file sorts after that file's positions 0, 1 and so on. Each file
		// has at most one negative value, so ties do not arise.
		Sort indexSort = new Sort(
				new IntSortField("fileId", fileIdPerDoc::get),
				new IntSortField("numberInSeries", numberInSeriesComputer,
						Comparator.comparingInt(i -> i < 0 ? Integer.MAX_VALUE : i)));

		// With commit on close disabled, an exception before the explicit commit leaves nothing
		// committed in the staging index.
		IndexWriterConfig indexWriterConfig =
				new IndexWriterConfig(new AnalyzerChooser())
						.setCommitOnClose(false)
						.setIndexSort(indexSort);

		try(Directory newLuceneIndexDir = FSDirectory.open(new File(tempDir, "lucene").toPath());
			Directory oldLuceneIndexDir = FSDirectory.open(new File(corpusDir, "lucene").toPath());
			IndexWriter indexWriter = new IndexWriter(newLuceneIndexDir, indexWriterConfig);
			DirectoryReader indexReader = DirectoryReader.open(oldLuceneIndexDir))
		{
			if(indexReader.leaves().size() != 1)
			{
				throw new ObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.multiSegmentIndex"));
			}
			LeafReader originalReader = indexReader.leaves().get(0).reader();
			// Adds the two keys as numeric doc values computed from the original document ids.
			// They are needed for the index sort and are stored in the new index for
			// checkSortingWorked.
			WithNumericDocValuesCodecReader augmentedReader = new WithNumericDocValuesCodecReader(SlowCodecReaderWrapper.wrap(originalReader),
					new Pair<>("fileId", (Function<Integer, Long>)docId -> (long)fileIdPerDoc.get(docId)),
					new Pair<>("numberInSeries", (Function<Integer, Long>)docId -> (long)numberInSeriesComputer.apply(docId)));

			CodecReader sortingReader = SortingCodecReader.wrap(augmentedReader, indexSort);
			assert sortingReader.toString().startsWith("SortingCodecReader(");
			indexWriter.addIndexes(sortingReader);
			InterruptionChecker.throwExceptionIfInterrupted();

			// Merging down to one segment keeps the index in the single-leaf form that later
			// readers take from leaves().get(0).
			indexWriter.forceMerge(1);
			InterruptionChecker.throwExceptionIfInterrupted();

			indexWriter.commit();
		}
	}

	/**
	 * This copies the other metadata.
	 */
	private static void writeNewMetadata(File oldDir, File tempDir) throws IOException, ObservableMessageException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		File oldMetadataFile = new File(oldDir, "metadata.tsv");
		File metadataFile = new File(tempDir, "metadata.tsv");
		Files.copy(oldMetadataFile, metadataFile);

		TsvUtil.setValue(metadataFile, "cynezoVersion", SORTED_INDEX_VERSION);

		int numberOfTexts;
		try
		{
			numberOfTexts = Integer.parseInt(TsvUtil.readValue(metadataFile, "numberOfFiles"));
		}
		catch(Throwable e)
		{
			throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.invalidMetadata"), e);
		}

		// Recomputed from the sorted index in tempDir, because the old docIds refer to the
		// pre-sort numbering.
		List<List<Integer>> docIdsPerFile = IndexUtil.findDocIdsPerFile(tempDir, numberOfTexts);

		InterruptionChecker.throwExceptionIfInterrupted();
		TsvUtil.setValue(metadataFile, "docIds", getDocIdsString(docIdsPerFile));
	}

	/**
	 * Inverse of parseDocIds: [[0, 1], [2]] becomes "0 1;2".
	 */
	private static String getDocIdsString(List<List<Integer>> docIdsPerFile)
	{
		return docIdsPerFile
				.stream()
				.map(docIds -> docIds
						.stream()
						.map(String::valueOf)
						.collect(Collectors.joining(" ")))
				.collect(Collectors.joining(";"));
	}

	/**
	 * Old top-level files missing from tempDir are carried over, the old directory is deleted, and
	 * then tempDir is renamed onto the corpus path.
	 */
	private static void replaceOldDirWithTempDir(File corpusDir, File tempDir) throws IOException, ObservableMessageException, InterruptedException
	{
		emptyDirIntoAnother(corpusDir, tempDir);

		InterruptionChecker.throwExceptionIfInterrupted();
		Files.move(tempDir, corpusDir);
	}

	/**
	 * Moves the top-level files of one directory into another, unless they already exist there,
	 * then deletes the first directory.
	 */
	private static void emptyDirIntoAnother(File dirToEmpty, File dirToReceive) throws ObservableMessageException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();
		for(File file : DirectoryCrawler.getSurfaceFiles(dirToEmpty))
		{
			InterruptionChecker.throwExceptionIfInterrupted();

			File newFile = new File(dirToReceive, file.getName());
			// Directories such as the old lucene index are not moved, and files already in the
			// receiving directory, like the new metadata.tsv, take precedence, so the originals
			// are deleted with the directory.
			if(!file.isDirectory() && !newFile.exists())
			{
				try
				{
					Files.move(file, newFile);
				}
				catch(IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
		}

		InterruptionChecker.throwExceptionIfInterrupted();
		try
		{
			DirectoryUtil.deleteDir(dirToEmpty);
		}
		catch(Throwable e)
		{
			throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.deletingDirFailed", dirToEmpty.getAbsolutePath()), e);
		}
	}

	private static void checkSortingWorked(File dir) throws ObservableMessageException, InterruptedException
	{
		InterruptionChecker.throwExceptionIfInterrupted();

		try
		{
			int numberOfFiles = new IndexDetails(dir).getNumberOfFiles();

			// Both the ordering check and the doc-values check must pass, and an IOException from
			// reading is reported separately as an unchecked index.
			if(!IndexUtil.isSorted(dir, numberOfFiles) || !areNewFieldsCorrect(dir, numberOfFiles))
			{
				throw new ObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.newIndexNotSorted"));
			}
		}
		catch(IOException e)
		{
			throw getObservableMessageException(I18n.getMessageProperty("updateCorpusTo5.5.1.3.newIndexCouldNotBeChecked"), e);
		}
	}

	/**
	 * Compares the per-file document lists derived by IndexUtil with those rebuilt from the fileId
	 * and numberInSeries fields. Any exception other than an interruption is printed and counts as
	 * a mismatch.
	 */
	private static boolean areNewFieldsCorrect(File indexDir, int filesIndexed) throws InterruptedException
	{
		try
		{
			return IndexUtil.findDocIdsPerFile(indexDir, filesIndexed).equals(findDocIdsPerFileAccordingToNumericValuesFields(indexDir, filesIndexed));
		}
		catch(ClosedByInterruptException e)
		{
			throw new InterruptedException(ExceptionUtils.getStackTrace(e));
		}

		catch (InterruptedException e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Walks documents in id order and rebuilds each file's series from the markers. Suppose the
	 * sorted documents 0, 1 and 2 have fileIds 0, 0 and 1 and numbers 0, -1 and -2. The result is
	 * [[0, 1], [2]]. Files with no documents keep a null entry.
	 */
	private static List<List<Integer>> findDocIdsPerFileAccordingToNumericValuesFields(File indexDir, int filesIndexed) throws IOException
	{
		try(Directory luceneDir = FSDirectory.open(new File(indexDir, "lucene").toPath());
			DirectoryReader indexReader = DirectoryReader.open(luceneDir))
		{
			List<List<Integer>> docIdsPerFile = IntStream.range(0, filesIndexed).mapToObj(i -> (List<Integer>)null).collect(Collectors.toList());
			LeafReader leafReader = indexReader.leaves().get(0).reader();
			NumericDocValues fileIds = leafReader.getNumericDocValues("fileId");
			NumericDocValues numbersInSeries = leafReader.getNumericDocValues("numberInSeries");

			// Both iterators are advanced together, so each document must carry both fields, which
			// the docID comparison enforces.
			int docId = fileIds.nextDoc();
			numbersInSeries.nextDoc();

			while(docId != DocIdSetIterator.NO_MORE_DOCS)
			{
				if(docId != numbersInSeries.docID())
				{
					throw new IllegalStateException("The fileId and numberInSeries fields don't have the same documents.");
				}

				int fileId = Math.toIntExact(fileIds.longValue());

				long numberInSeries = numbersInSeries.longValue();

				List<Integer> docIds = docIdsPerFile.get(fileId);
				if(numberInSeries == -2)
				{
					if(docIds != null)
					{
						throw new IllegalStateException("fileId " + fileId + " already has documents " + CollectionUtil.getDisplayString(docIds) + ", but " + docId + " should be the only one.");
					}
					docIdsPerFile.set(fileId, List.of(docId));
				}
				else if(numberInSeries == -1)
				{
					docIds.add(docId);
					// The last document closes the series, and the copy freezes it.
					docIdsPerFile.set(fileId, List.copyOf(docIds));
				}
				else if(numberInSeries == 0)
				{
					if(docIds != null)
					{
						throw new IllegalStateException("fileId " + fileId + " already has documents " + CollectionUtil.getDisplayString(docIds) + ", but " + docId + " should be the first one.");
					}
					docIdsPerFile.set(fileId, CollectionUtil.listOf(docId));
				}
				else
				{
					docIds.add(docId);

					// A position of k must be the k-th element, so a gap or reordering in the
					// series is caught here.
					if(numberInSeries != docIds.size() - 1)
					{
						throw new IllegalStateException("The document series for fileId " + fileId + " begins with " + CollectionUtil.getDisplayString(docIds) + ", but " + docId + " should have index " + numberInSeries + ".");
					}
				}

				docId = fileIds.nextDoc();
				numbersInSeries.nextDoc();
			}

			return docIdsPerFile;
		}
	}

	/**
	 * Builds an observable message with the heading, then the exception's class and message on
	 * tab-indented lines, and keeps the exception as the cause.
	 */
	private static ObservableMessageException getObservableMessageException(ObservableValue<String> heading, Throwable e)
	{
		return new ObservableMessageException(BindingUtil.concatObservably(heading, "\n\t", I18n.getMessageProperty("error.type", e.getClass()), "\n\t", I18n.getMessageProperty("error.message", e.getMessage())), e);
	}
}
