/*
 * Converts every corpus's tab-separated term list files (terms-*.tsv) into binary 1-gram files and
 * deletes the text originals. For each corpus directory that has a metadata.tsv, it counts the
 * lines of each term list and derives a new file name from the old one. The name change renames
 * the prefix, re-encodes the numeric hash suffix in Base64 and appends the term count. It then
 * writes a text header line followed by one binary record per term, and deletes the old file. A
 * failure on one file is logged and that file is skipped, so the remaining files are still
 * migrated.
 */
package cynezo.migration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/*
 * Migration to version 3.1.0:
 * - Converts term list files from text to binary format
 * 
 * UI migration:
 * - Term list file names have changed 
 * 
 */
public class MigrationTo3_1_0 {

	private static final String CORPORA_DIR_NAME = "corpora";
	private static final String METADATA_FILENAME = "metadata.tsv";
	private static final String TOKEN_TAGS_FILENAME = "token-tags.json";
	/**
	 * Text header written once at the start of each new file, before the binary records.
	 */
	private static final byte[] HEADER_LINE_BYTES =
			("Position 1\tFrequency\tRange\tRange %\tARF (average reduced frequency)\tCV (coefficient of variation)"
			+ "\tJuilland's D\tDP (deviation of proportions)\n").getBytes(StandardCharsets.UTF_8);
	private static final byte TAB_BYTE = "\t".getBytes(StandardCharsets.UTF_8)[0];

	private final File corporaDir;

	public MigrationTo3_1_0(File installationDir) {
		this.corporaDir = new File(installationDir, CORPORA_DIR_NAME);
	}

	public void migrate() throws IOException {
		reformatTermListFiles();
	}

	private void reformatTermListFiles() throws IOException {
		if (!corporaDir.isDirectory()) {
			throw new FileNotFoundException("Expected " + corporaDir.getAbsolutePath() + " to be a directory.");
		}

		String[] fileNames = corporaDir.list();
		if (fileNames == null) {
			throw new IOException("Contents of " + corporaDir.getAbsolutePath() + " came back null.");
		}

		for (String fileName : fileNames) {
			File indexDir = new File(corporaDir, fileName);
			if (!indexDir.isDirectory()) {
				continue;
			}
			File metadataFile = new File(indexDir, METADATA_FILENAME);
			if (!metadataFile.exists()) {
				continue;
			}

			List<File> termListFiles = Arrays.stream(indexDir.list())
					.filter(filename -> filename.startsWith("terms-") && filename.endsWith(".tsv"))
					.map(filename -> new File(indexDir, filename))
					.toList();
			for (File termListFile : termListFiles) {
				try {
					// Counts newline bytes, so the result equals the number of terms when every
					// line, the last included, ends in a newline.
					int termCount = getLineCount(termListFile);
					File newFile = new File(indexDir, getNewFilename(termListFile, termCount));
					try (FileOutputStream outputStream = new FileOutputStream(newFile);
						 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
						bufferedOutputStream.write(HEADER_LINE_BYTES);
						writeDataFrom(termListFile, bufferedOutputStream);
					}
					// The old file is deleted only after the new one has been fully written and
					// closed; any earlier exception skips this deletion.
					Files.delete(termListFile.toPath());
				} catch (Throwable e) {
					System.err.println(
							"Skipping term list file " + termListFile.getAbsolutePath()
									+ " because there was an error migrating it to version 3.1.0:"
					);
					e.printStackTrace();
				}
			}
		}
	}

	private int getLineCount(File file) throws IOException {
		int lineCount = 0;
		try (FileInputStream inputStream = new FileInputStream(file);
			 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
			int nextByte;
			do {
				nextByte = bufferedInputStream.read();
				if (nextByte == '\n') {
					++lineCount;
				}
			} while (nextByte != -1);
		}
		return lineCount;
	}

	/**
	 * Example: for "terms-pos-123.tsv" the hash is -123, because the dash before the digits is
	 * read as a minus sign. The prefix becomes "1-grams", and the last 8 characters ("-123" plus
	 * ".tsv") are cut, leaving "1-grams-pos". The four big-endian bytes of -123 are Base64-encoded
	 * and the first five characters are kept. With 50 terms the result is "1-grams-pos-", those
	 * five characters, then "-50-1-50.bin".
	 */
	private String getNewFilename(File oldFile, int termCount) throws InvalidHashException {
		String oldFilename = oldFile.getName();
		// Change token tag to 1-grams
		String newFilenameWithOldHash = oldFilename.replaceAll("^terms", "1-grams");
		// Change hash to 4 bytes signed int => compressed with Base64
		int oldHash = getHash(oldFilename, new File(oldFile.getParentFile(), TOKEN_TAGS_FILENAME));
		String newFilenameWithoutEnding = newFilenameWithOldHash.substring(
				0,
				newFilenameWithOldHash.length() - (("" + oldHash).length() + ".tsv".length())
		);
		byte[] hashBytes = {
				(byte) (oldHash >> 24),
				(byte) (oldHash >> 16),
				(byte) (oldHash >> 8),
				(byte) oldHash
		};
		String newHashString = Base64.getUrlEncoder().encodeToString(hashBytes).substring(0, 5);
		// Add windows scheme
		return newFilenameWithoutEnding + "-" + newHashString + "-" + termCount + "-1-" + termCount + ".bin";
	}

	/**
	 * Finds where the hash starts by locating a known token tag name in the file name. Tag names
	 * come from token-tags.json via a regex, plus "word (lowercase)". Each is stripped of
	 * characters illegal in file names and cut to 10 characters. Longer names are tried first so
	 * they win over shorter names that also match. Without a tags file, or when anything here
	 * throws, it falls back to reading the trailing number alone.
	 */
	private int getHash(String oldFilename, File tokenTagsFile) throws InvalidHashException {
		int hash;
		if (!tokenTagsFile.isFile()) {
			return getHash(oldFilename);
		}
		
		try {
			String json = Files.readString(tokenTagsFile.toPath(), StandardCharsets.UTF_8);
			List<String> truncatedTokenTagNames = new ArrayList<>(getMatches(json, "(?<=\"name\" : \")(\\\\\\\\|\\\\\"|[^\"])+(?=\")"));
			truncatedTokenTagNames.add("word (lowercase)");
			truncatedTokenTagNames = truncatedTokenTagNames.stream()
					.map(this::removeIllegalCharacters)
					.map(str -> str.substring(0, Math.min(str.length(), 10)))
					.sorted(Comparator.comparingInt(String::length).reversed())
					.toList();

			// getFirstMatchStartPosition returns Integer.MIN_VALUE when nothing matches, and
			// adding the name length keeps the sum negative, so the filter drops it. If no name
			// matches, hashStart is null and the substring call throws, sending control to the
			// fallback in the catch.
			Integer hashStart = truncatedTokenTagNames.stream()
					.map(str -> getFirstMatchStartPosition(
							oldFilename,
							"-" + Pattern.quote(str) + "-?[1-9][0-9]*\\.tsv$"
					) + str.length() + 1)
					.filter(i -> i >= 0)
					.findFirst()
					.orElse(null);
			hash = Integer.parseInt(oldFilename.substring(hashStart, oldFilename.length() - ".tsv".length()));
		} catch (Throwable e) {
			hash = getHash(oldFilename);
		}
		return hash;
	}

	private List<String> getMatches(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(str)
				.results()
				.map(MatchResult::group)
				.toList();
	}

	private String removeIllegalCharacters(String filename) {
		return filename.replaceAll("[<>:\"/\\\\|?*]", "");
	}

	private int getFirstMatchStartPosition(String str, String regex) {
		Pattern pattern = Pattern.compile(regex);
		int startPosition = Integer.MIN_VALUE;
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			startPosition = matcher.start();
		}
		return startPosition;
	}

	/**
	 * Example: the regex removes "-123.tsv" from "terms-pos-123.tsv", leaving "terms-pos", so the
	 * hash string is "-123" and parses to -123. If the regex matches nothing, Math.max makes the
	 * substring empty and InvalidHashException is thrown. A string that will not parse, such as
	 * one too large for int, loses leading characters one at a time until it parses or becomes
	 * empty.
	 */
	private int getHash(String oldFilename) throws InvalidHashException {
		String oldFilenameWithoutEnding = oldFilename.replaceAll("-?[1-9][0-9]*\\.tsv$", "");
		String oldHashString = oldFilename.substring(
				oldFilenameWithoutEnding.length(),
				Math.max(
						oldFilenameWithoutEnding.length(),
						oldFilename.length() - ".tsv".length()
				)
		);
		Integer oldHash = null;
		while (oldHash == null) {
			if (oldHashString.isEmpty()) {
				throw new InvalidHashException();
			}
			try {
				oldHash = Integer.parseInt(oldHashString);
			} catch (NumberFormatException e) {
				oldHashString = oldHashString.substring(1);
			}
		}

		return oldHash;
	}

	private static class InvalidHashException extends Exception {
	}

	/**
	 * Each text line becomes the term in UTF-8, a tab byte, and 48 big-endian bytes. These are
	 * ints from columns 1 and 3, then doubles from columns 4, 2, 5, 6 and 7, which is 4 + 4 + 5 ×
	 * 8 = 48, exactly the six-double buffer size.
	 */
	private void writeDataFrom(File inputFile, OutputStream outputStream) throws IOException {
		try (Stream<String> lines = Files.lines(inputFile.toPath(), StandardCharsets.UTF_8)) {
			lines.forEachOrdered(line -> {
				// The limit of -1 keeps trailing empty fields. A line with fewer than eight fields
				// or a non-numeric value throws, and the caller's catch then skips the whole file.
				String[] values = line.split("\t", -1);
				try {
					outputStream.write(values[0].getBytes(StandardCharsets.UTF_8));
					outputStream.write(TAB_BYTE);
					ByteBuffer byteBuffer = ByteBuffer.allocate(6 * Double.BYTES);
					byteBuffer.putInt(Integer.parseInt(values[1]));
					byteBuffer.putInt(Integer.parseInt(values[3]));
					byteBuffer.putDouble(Double.parseDouble(values[4]));
					byteBuffer.putDouble(Double.parseDouble(values[2]));
					byteBuffer.putDouble(Double.parseDouble(values[5]));
					byteBuffer.putDouble(Double.parseDouble(values[6]));
					byteBuffer.putDouble(Double.parseDouble(values[7]));
					outputStream.write(byteBuffer.array());
				} catch (IOException e) {
					// The lambda cannot throw a checked exception, so the IOException is wrapped;
					// the caller's catch of Throwable still handles it.
					throw new UncheckedIOException(e);
				}
			});
		}
	}
}
