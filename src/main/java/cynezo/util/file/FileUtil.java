package cynezo.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import cynezo.util.RegexUtil;

/**
 * Utility class for file operations.
 */
public class FileUtil {

	private static final int DEFAULT_TRUNCATION_LENGTH = 80;

	/**
	 * Returns a file from the specified directory and proposed file name with slashes removed from the file name,
	 * truncated to a maximum of 80 characters, and with a unique number appended to the file name if necessary to
	 * produce a file not in the filesystem.
	 *
	 * @param directory		The directory within which to create the file.
	 * @param proposedFilename	The proposed filename. The proposed file name will be used in the result file but
	 * 		slashes ("/" and "\") will be removed.
	 * @return The resulting file.
	 */
	public static File cleanTruncateAndNumber(File directory, String proposedFilename) {
		return cleanTruncateAndNumber(directory, proposedFilename, DEFAULT_TRUNCATION_LENGTH);
	}

	/**
	 * Returns a file from the specified directory and proposed file name with slashes removed from the file name,
	 * truncated to the maximum length specified, and with a unique number appended to the file name if necessary to
	 * produce a file not in the filesystem.
	 *
	 * @param directory		The directory within which to create the file.
	 * @param proposedFilename	The proposed filename. The proposed file name will be used in the result file but
	 * 		slashes ("/" and "\") will be removed.
	 * @param maxLength		The maximum length of file name.
	 * @return The resulting file.
	 */
	public static File cleanTruncateAndNumber(File directory, String proposedFilename, int maxLength) {
		// Slashes are removed before building the File. Otherwise getName below would keep only
		// the last path segment, or the name would point into a subdirectory.
		final File proposedFile = new File(directory, proposedFilename.replaceAll("[/\\\\]", ""));
		return cleanTruncateAndNumber(proposedFile, maxLength);
	}

	/**
	 * Returns a file from the specified proposed file. The proposed file name will be truncated
	 * to a maximum of {@value #DEFAULT_TRUNCATION_LENGTH} characters, and with a unique number appended to the file
	 * name if necessary to produce a file not in the filesystem.
	 *
	 * @param proposedFile	The proposed file. Illegal characters are removed from its name.
	 * @return The resulting file.
	 */
	public static File cleanTruncateAndNumber(File proposedFile) {
		return cleanTruncateAndNumber(proposedFile, DEFAULT_TRUNCATION_LENGTH);
	}

	/**
	 * Returns a file from the specified proposed file. The proposed file name will be truncated
	 * to the maximum length specified, and with a unique number appended to the file name if necessary to
	 * produce a file not in the filesystem.
	 *
	 * @param proposedFile	The proposed file. Illegal characters are removed from its name.
	 * @param maxLength		The maximum length of file name.
	 * @return The resulting file.
	 */
	public static File cleanTruncateAndNumber(File proposedFile, int maxLength) {
		// Numbering is added after truncation, so a numbered name can exceed maxLength by the
		// "(n)" suffix. A null parent leaves the name relative.
		return addNumberToFilenameIfAlreadyExists(new File(
				proposedFile.getParentFile(),
				cleanAndTruncate(proposedFile.getName(), maxLength)));
	}

	/**
	 * While the file exists in the filesystem, increment an incrementer appended to the filename until it produces a
	 * file not in the filesystem.
	 * @param proposedFile The proposed file.
	 * @return The (new) file.
	 */
	public static File addNumberToFilenameIfAlreadyExists(File proposedFile)
	{
		if (!proposedFile.exists()) {
			return proposedFile;
		}

		final String proposedFilename = proposedFile.getName();
		// The extension starts at the last dot: "a.tar.gz" keeps ".gz". For ".bashrc" the base is
		// empty and the result is "(1).bashrc".
		final int indexOfFileExtension = getIndexOfFileExtension(proposedFilename);
		final String fileExtension = proposedFilename.substring(indexOfFileExtension);
		String filenameWithoutExtension = proposedFilename.substring(0, indexOfFileExtension);

		int i = 0;
		// A name already ending in "(n)" continues from n. If "report(3).txt" exists, the next
		// tried is "report(4).txt", not "report(3)(1).txt". Digits beyond int range make parseInt
		// throw.
		if (RegexUtil.endMatches(filenameWithoutExtension, "\\([0-9]+\\)")) {
			int indexOfOpeningParenthesis = filenameWithoutExtension.lastIndexOf('(');
			String filenameIndex = filenameWithoutExtension.substring(
					indexOfOpeningParenthesis + 1,
					filenameWithoutExtension.length() - 1);
			i = Integer.parseInt(filenameIndex);
			filenameWithoutExtension = filenameWithoutExtension.substring(0, indexOfOpeningParenthesis);
		}

		// The proposed file exists, so at least one number is tried. The file is only looked up,
		// never created.
		do {
			i++;
			proposedFile = new File(proposedFile.getParentFile(), filenameWithoutExtension + "(" + i + ")"
					+ fileExtension);
		} while (proposedFile.exists());

		return proposedFile;
	}

	/**
	 * Returns the specified string with illegal filename characters in Windows and most Linux and Solaris filesystems
	 * removed, and truncated so that the filename will fit on a filesystem.
	 * @param filename	The filename to clean and truncate.
	 * @return The resulting filename.
	 */
	public static String cleanAndTruncate(String filename, int maxLength) {
		String cleanedFilename = removeIllegalCharacters(filename);
		return truncateFilename(cleanedFilename, maxLength);
	}

	/**
	 * Removes illegal filename characters in Windows and most Linux and Solaris filesystems.
	 * @param filename	The filename to remove illegal characters from.
	 * @return The resulting filename.
	 */
	public static String removeIllegalCharacters(String filename) {
		return filename.replaceAll("[<>:\"/\\\\|\\?*]", "");
	}

	/**
	 * Truncates the specified filename to a maximum of {@code maxLength} characters with the
	 * extension (if it exists) preserved.
	 * @param filename	The filename to truncate.
	 * @return The resulting filename.
	 */
	public static String truncateFilename(String filename, int maxLength) {
		final int indexOfFileExtension = getIndexOfFileExtension(filename);
		final String fileExtensionWithDot = filename.substring(indexOfFileExtension);

		final String truncatedFilename;
		// When the extension with its dot alone reaches maxLength, a plain prefix cut is taken and
		// the extension may be lost. Otherwise the base is shortened. With maxLength 80, a
		// 100-character base plus ".txt" becomes 76 characters plus ".txt".
		if (fileExtensionWithDot.length() >= maxLength) {
			truncatedFilename = filename.substring(0, Math.min(filename.length(), maxLength));
		} else {
			final int endIndex = Math.min(maxLength - fileExtensionWithDot.length(), indexOfFileExtension);
			truncatedFilename = filename.substring(0, endIndex) + fileExtensionWithDot;
		}

		return truncatedFilename;
	}

	public static Optional<String> getFileExtension(String filename) {
		int index = getIndexOfFileExtension(filename);
		// Only a missing dot gives empty. A trailing dot gives Optional of "".
		if (index == filename.length()) {
			return Optional.empty();
		}
		return Optional.of(filename.substring(index + 1));
	}

	public static boolean isContainedBy(File file, File potentialContainer) {
		if (file == null) {
			return false;
		} else if (potentialContainer.equals(file)) {
			return true;
		} else {
			return isContainedBy(file.getParentFile(), potentialContainer);
		}
	}

	public static void createSvgFileFromEmbeddedSvg(File file, String embeddedSvg) throws IOException {
		final String svgFileContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
				+ embeddedSvg.replace(
				"<svg ",
				"<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
		FileUtil.createTextFileFromString(file, svgFileContent);
	}

	public static void createTextFileFromString(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static void concatenateFiles(final File baseFile, final File fileToAppend) throws IOException {
		try (final FileInputStream inputStream = new FileInputStream(fileToAppend);
			 final FileOutputStream outputStream = new FileOutputStream(baseFile, true)) {
			final FileChannel inputChannel = inputStream.getChannel();
			final FileChannel outputChannel = outputStream.getChannel();
			// Writing starts at the current end of baseFile. The input's size is the byte count
			// requested.
			outputChannel.transferFrom(inputChannel, outputChannel.size(), inputChannel.size());
		}
	}

	private static int getIndexOfFileExtension(String filename) {
		int indexOfFileExtension = filename.lastIndexOf(".");
		if (indexOfFileExtension == -1) {
			// With no dot the index is the length. The extension then becomes "" and the base the
			// whole name.
			indexOfFileExtension = filename.length();
		}
		return indexOfFileExtension;
	}

}
