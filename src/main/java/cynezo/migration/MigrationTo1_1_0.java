/*
 * Adds "type" entries for date and integer attributes to subcorpus-overlay.json in the BNC1994 and
 * BNC2014 corpus directories, when those directories exist. The JSON is edited as text with regex
 * replacements rather than being parsed. For each updated corpus, the cynezoVersion entry in that
 * corpus's metadata.tsv is also changed from 1.0.0 to 1.1.0.
 */
package cynezo.migration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;

/*
 * Migration to version 1.1.0:
 * - adds attribute types to the subcorpus configuration files of BNC1994 and BNC2014
 *
 */
public class MigrationTo1_1_0 {
	
	private static final String CORPORA_DIR_NAME = "corpora";
	private static final String BNC1994_DIR_NAME = "BNC1994";
	private static final String BNC2014_DIR_NAME = "BNC2014";
	private static final String METADATA_FILENAME = "metadata.tsv";
	private static final String CONFIG_FILENAME = "subcorpus-overlay.json";

	private final File installationDir;

	public MigrationTo1_1_0(File installationDir) {
		this.installationDir = installationDir;
	}

	public void migrate() throws IOException {
		addAttributeTypesToBncConfigFiles();
	}

	private void addAttributeTypesToBncConfigFiles() throws IOException {
		File corporaDir = new File(installationDir, CORPORA_DIR_NAME);
		if (!corporaDir.isDirectory()) {
			throw new FileNotFoundException("Expected " + corporaDir.getAbsolutePath() + " to be a directory.");
		}
		
		// Each replacement re-emits the matched name or label through "$0" and inserts a type line
		// right after it. When the match already ends in a comma, the type line follows it and
		// ends with its own comma; otherwise a comma is added before the type line. replaceFirst
		// changes only the first occurrence.
		updateIndexIfExists(new File(corporaDir, BNC1994_DIR_NAME), (config) -> {
			return config.replaceFirst("\"name\": \"date\",", "$0\n\t\t\t\t\t\"type\": \"DATE\",")
					.replaceFirst("\"name\": \"words\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"name\": \"age\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"label\": \"paragraph number\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"label\": \"sentence number\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"");
		});
		
		updateIndexIfExists(new File(corporaDir, BNC2014_DIR_NAME), (config) -> {
			return config.replaceFirst("\"label\": \"spoken: number of speakers\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"name\": \"date\",", "$0\n\t\t\t\t\t\"type\": \"DATE\",")
					.replaceAll("\"name\": \"words\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"name\": \"age\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"label\": \"utterance number\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"label\": \"publication date\"", "$0,\n\t\t\t\t\t\"type\": \"DATE\"")
					.replaceFirst("\"label\": \"paragraph number\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"")
					.replaceFirst("\"label\": \"sentence number\"", "$0,\n\t\t\t\t\t\"type\": \"INTEGER\"");
		});
	}
	
	/**
	 * Only the directory's existence is checked. A missing config or metadata file inside it makes
	 * Files.readString throw, which aborts the whole migration.
	 */
	private void updateIndexIfExists(File indexDir, Function<String, String> configReplacements) throws IOException {
		if (indexDir.exists()) {
			File configFile = new File(indexDir, CONFIG_FILENAME);
			String configFileContent = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
			configFileContent = configReplacements.apply(configFileContent);
			Files.write(configFile.toPath(), configFileContent.getBytes(StandardCharsets.UTF_8));
			updateCynezoVersionInMetadata(indexDir);
		}
	}

	private void updateCynezoVersionInMetadata(File indexDir) throws IOException {
		File metadataFile = new File(indexDir, METADATA_FILENAME);
		String metadata = Files.readString(metadataFile.toPath(), StandardCharsets.UTF_8);
		// Only the exact text "cynezoVersion\t1.0.0" is replaced, so metadata holding any other
		// version is left unchanged.
		metadata = metadata.replace("cynezoVersion\t1.0.0", "cynezoVersion\t1.1.0");
		Files.write(metadataFile.toPath(), metadata.getBytes(StandardCharsets.UTF_8));
	}

}
