/*
 * Inserts a percentAssociation.R entry, with a default minimum filter of 5.0, right after the
 * zScore.R entry in preferences.json, locating that entry by regex. If the file does not exist,
 * nothing is done.
 */
package cynezo.migration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/*
 * Migration to version 5.5.0:
 * - adds percentAssociation.R to the preferences after zScore.R
 *
 */
public class MigrationTo5_5_0 {

	private final File preferencesFile;

	public MigrationTo5_5_0(File installationDir) {
		preferencesFile = new File(installationDir, "preferences.json");
	}

	public void migrate() throws IOException {
		if (preferencesFile.exists()) {
			String preferencesContent = Files.readString(preferencesFile.toPath(), StandardCharsets.UTF_8);
			// The pattern matches only a zScore.R entry labelled Z-score, with min 10.0 and max
			// Infinity, that is preceded by "},". If the text differs, nothing is inserted and the
			// file is written back unchanged.
			preferencesContent = preferencesContent.replaceAll(
					"(},\\s*\\{\\s*\"filename\"\\s*:\\s*\"zScore.R\",\\s*\"label\"\\s*:\\s*\"Z-score\",\\s*\"defaultFilter\"\\s*:\\s*\\{\\s*\"min\"\\s*:\\s*10.0,\\s*\"max\"\\s*:\\s*\"Infinity\"\\s*}\\s*})",
					"$1, {\n"
							+ "        \"filename\" : \"percentAssociation.R\",\n"
							+ "        \"label\" : \"% Association\",\n"
							+ "        \"defaultFilter\" : {\n"
							+ "          \"min\" : 5.0,\n"
							+ "          \"max\" : \"Infinity\"\n"
							+ "        }\n"
							+ "      }"
			);
			Files.write(preferencesFile.toPath(), preferencesContent.getBytes(StandardCharsets.UTF_8));
		}
	}

}
