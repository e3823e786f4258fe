/*
 * Recreates an installation data folder that has preferences.json but no migration-info.tsv,
 * together with a corpus whose metadata names version 1.0.0. It runs
 * FullMigration.migrateIfNecessary and checks the preferences, the corpus colour and the version
 * recorded afterwards. The finally block deletes the preferences and empties the corpora folder,
 * because both live in the real installation folder.
 */
package cynezo.migration;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import cynezo.Constants;
import cynezo.util.file.TsvUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The data folder of an installation older than the migration info file (only preferences.json) is brought up to date at start. */
class FullMigrationTest {
    @Test
    void anOldDataFolderIsMigrated() throws Exception {
        File preferencesFile = new File(Constants.INSTALLATION_DIR, "preferences.json");
        File migrationInfoFile = new File(Constants.INSTALLATION_DIR, "migration-info.tsv");
        FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        // Without the info file, the installation counts as older than the migration info file.
        Files.deleteIfExists(migrationInfoFile.toPath());
        Files.writeString(preferencesFile.toPath(), "{\"graphColl\": {\"collocationMeasures\": [{\"filename\": \"mi.R\"}, "
                + "{\"filename\": \"zScore.R\", \"label\": \"Z-score\", \"defaultFilter\": {\"min\": 10.0, \"max\": \"Infinity\"}}]}}");
        File metadataFile = new File(Constants.CORPORA_DIR, "Old/metadata.tsv");
        metadataFile.getParentFile().mkdirs();
        Files.writeString(metadataFile.toPath(), "cynezoVersion\t1.0.0\nname\tOld\ncolor\trgba(10, 20, 30, 0.4)\n");
        try {
            assertTrue(FullMigration.migrateIfNecessary());

            String preferences = Files.readString(preferencesFile.toPath());
            // A limit of -1 keeps trailing empty strings, so the number of pieces minus one counts
            // every occurrence, even one at the end; exactly one is expected.
            assertEquals(1, preferences.split("percentAssociation.R", -1).length - 1, preferences);
            // The colour keeps its channels, but its alpha of 0.4 becomes 1.000.
            assertEquals("rgba(10, 20, 30, 1.000)", TsvUtil.readValue(metadataFile, "color"));
            assertEquals("6.0.2", TsvUtil.readValue(migrationInfoFile, "cynezoVersion"));
        } finally {
            Files.delete(preferencesFile.toPath());
            FileUtils.cleanDirectory(Constants.CORPORA_DIR);
        }
    }
}
