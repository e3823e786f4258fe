/*
 * Rewrites the metadata.tsv of every corpus directory under corpora so that each color entry's
 * alpha component becomes 1.000, leaving the red, green and blue values unchanged.
 */
package cynezo.migration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/*
 * Migration to version 1.0.1:
 * - sets the alpha value of corpus colors in the metadata files to 1.000
 *
 */
public class MigrationTo1_0_1 {
	
	private static final String CORPORA_DIR_NAME = "corpora";
	private static final String METADATA_FILENAME = "metadata.tsv";
	
	private final File installationDir;

	public MigrationTo1_0_1(File installationDir) {
		this.installationDir = installationDir;
	}

	public void migrate() throws IOException {
		fixErroneousCorpusColors();
	}

	private void fixErroneousCorpusColors() throws IOException {
		File corporaDir = new File(installationDir, CORPORA_DIR_NAME);
		// A missing corpora directory aborts the migration with an exception, which FullMigration
		// reports as a failed migration.
		if (!corporaDir.isDirectory()) {
			throw new FileNotFoundException("Expected " + corporaDir.getAbsolutePath() + " to be a directory.");
		}
		String[] fileNames = corporaDir.list();
		if (fileNames != null) {
			for (String fileName : fileNames) {
				File potentialIndexDir = new File(corporaDir, fileName);
				// Entries that are plain files, or directories without metadata.tsv, are skipped.
				if (potentialIndexDir.isDirectory()) {
					File metadataFile = new File(potentialIndexDir, METADATA_FILENAME);
					if (metadataFile.exists()) {
						String metadata = Files.readString(metadataFile.toPath(), StandardCharsets.UTF_8);
						// Example: the line "color\trgba(10, 20, 30, 0.5)" becomes
						// "color\trgba(10, 20, 30, 1.000)".
						metadata = metadata.replaceAll("(\ncolor\trgba\\([0-9]+, [0-9]+, [0-9]+,) [^)]*\\)", "$1 1.000)");
						Files.write(metadataFile.toPath(), metadata.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		} else {
			throw new IOException("Contents of " + corporaDir.getAbsolutePath() + " came back null.");
		}
	}

}
