package cynezo.corpus.textlist;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.util.Pair;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

/**
 * A file manager that gets the file storing the TSV data for a subcorpus's
 * text list.
 */
public record TextListFileManager(Corpus corpus, Subcorpus subcorpus) {
	/**
	 * One digest is shared by all instances; MessageDigest is not thread-safe, so each use is
	 * synchronized.
	 */
	private static final MessageDigest SHA3_INSTANCE;
	static {
		try {
			SHA3_INSTANCE = MessageDigest.getInstance("SHA3-256");
		} catch (NoSuchAlgorithmException e) {
			// Class initialisation fails if SHA3-256 is unavailable.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes all the text list files in the corpus index folder for the
	 * default subcorpus or a custom subcorpus.
	 *
	 * @param corpus The corpus containing the subcorpora.
	 * @throws IOException if an error occurs deleting a file.
	 */
	public static void deleteAll(Corpus corpus) throws IOException {
		// The default subcorpus is included.
		for (Subcorpus subcorpus : corpus.getSubcorporaIncludingDefault()) {
			new TextListFileManager(corpus, subcorpus).deleteFileIfExists();
		}
	}

	/**
	 * Checks if the file storing the TSV data for the subcorpus's text list
	 * exists.
	 */
	public boolean fileExists() {
		return getTextListFile().exists();
	}

	/**
	 * Computes and saves the text list for the subcorpus in a task in a new
	 * thread and runs arbitrary behaviour on completion.
	 * <p>
	 * Does not check whether the file already exists.
	 *
	 * @param onSuccess The behaviour to run on success.
	 */
	public void createFileAndThen(Runnable onSuccess) {
		Task.newInstance(() -> {
			// onSuccess runs on this new thread, not on the JavaFX application thread.
			boolean success = CommandInvoker.invoke(new ComputeTextListCommand(this));
			if (success) {
				onSuccess.run();
			}
		}).runInNewThread();
	}

	/**
	 * Deletes the file storing the TSV data for the subcorpus's text list if it
	 * exists.
	 */
	public void deleteFileIfExists() throws IOException {
		Files.deleteIfExists(getTextListFile().toPath());
	}

	/**
	 * Gets the computed text list for the subcorpus by reading from the TSV
	 * file and creating a {@link TextDatum} for each row. Also gets the names
	 * of the header cells for the text attributes.
	 *
	 * @return The text list and the names of the text attributes.
	 */
	public Pair<List<TextDatum>, List<String>> getTextListAndAttributeNames() throws IOException, InterruptedException {
		List<TextDatum> textList = new ArrayList<>();
		AtomicReference<List<String>> attributeNames = new AtomicReference<>();
		TsvUtil.processLines(getTextListFile(), values -> {
			// The first row is the header; every later row becomes a TextDatum.
			if (attributeNames.get() == null) {
				attributeNames.set(TextDatum.getAttributeNames(values));
			}
			else {
				textList.add(new TextDatum(values, attributeNames.get()));
			}
		});
		// For an empty file the attribute names are null and the list is empty.
		return new Pair<>(textList, attributeNames.get());
	}

	/**
	 * Gets the attribute names from the header row of the subcorpus's text
	 * list TSV file.
	 */
	public List<String> getAttributeNames() throws IOException {
		// Checked only with assertions enabled; otherwise a missing file fails in Files.lines and
		// an empty file in orElseThrow.
		assert fileExists();
		try (Stream<String> lines = Files.lines(getTextListFile().toPath(), StandardCharsets.UTF_8)) {
			String headerLine = lines.findFirst().orElseThrow();
			// Limit -1 keeps trailing empty cells so no column is dropped.
			String[] headerValues = headerLine.split("\t", -1);
			return TextDatum.getAttributeNames(headerValues);
		}
	}

	File getTextListFile() {
		String subcorpusNamePart = FileUtil.removeIllegalCharacters(subcorpus.getCanonicalName());
		// The name depends only on the hash code of the attribute values, so subcorpora with equal
		// hash codes and the same first 14 name characters share a file.
		byte[] identifyingBytes = Ints.toByteArray(subcorpus.getAttributeValues().hashCode());
		int hash;
		synchronized (SHA3_INSTANCE) {
			// The first four digest bytes become an int, which may be negative and so add a "-" to
			// the name.
			hash = Ints.fromByteArray(SHA3_INSTANCE.digest(identifyingBytes));
		}
		// E.g. name "MySubcorpusNameLong" and hash 12345 give "texts-MySubcorpusNam12345.tsv".
		String filename = "texts-" + subcorpusNamePart.substring(0, Math.min(subcorpusNamePart.length(), 14)) + hash + ".tsv";
		return new File(
				corpus.getIndexDir(),
				filename
		);
	}
}
