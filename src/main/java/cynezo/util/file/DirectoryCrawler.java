package cynezo.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for listing the files in a directory.
 */
public class DirectoryCrawler {

	/**
	 * Returns the files and directories directly inside the directory (not those in its subdirectories), sorted by
	 * path; an empty list if the directory cannot be listed.
	 *
	 * @param directory	The directory to list.
	 * @return The files and directories directly inside the directory.
	 */
	public static List<File> getSurfaceFiles(File directory) {
		final File[] files = directory.listFiles();
		// listFiles gives null if the path is not a directory or cannot be read. Callers get an
		// empty, modifiable list instead.
		if (files == null) {
			return new ArrayList<>();
		}
		// File sorts by path name, so the case rules depend on the system.
		Arrays.sort(files);
		// Copied because Arrays.asList is fixed-size.
		return new ArrayList<>(Arrays.asList(files));
	}

	/**
	 * Returns all the files (not directories) inside the directory and, recursively, its subdirectories.
	 *
	 * @param directory	The directory to crawl.
	 * @return The files inside the directory, at any depth.
	 */
	public static List<File> getAllFiles(File directory) {
		final List<File> allFiles = new ArrayList<>();
		for (File file : getSurfaceFiles(directory)) {
			if (file.isDirectory()) {
				// Depth-first, so a subdirectory's files appear at the subdirectory's place in the
				// sorted listing.
				allFiles.addAll(getAllFiles(file));
			} else {
				allFiles.add(file);
			}
		}
		return allFiles;
	}
}
