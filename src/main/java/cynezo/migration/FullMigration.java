package cynezo.migration;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.Alert;

import cynezo.Constants;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import milalio.VersionComparator;
import cynezo.util.file.TsvUtil;

public class FullMigration {
	
	private static final String INITIAL_VERSION = "1.0.0";
	private static final String V1_0_1 = "1.0.1";
	private static final String V3_0_0 = "3.0.0";
	private static final String V5_0_3 = "5.0.3";
	
	private static final String MIGRATION_INFO_FILENAME = "migration-info.tsv";
	private static final String CYNEZO_VERSION_KEY = "cynezoVersion";
	private static final File MIGRATION_INFO_FILE = new File(Constants.INSTALLATION_DIR, MIGRATION_INFO_FILENAME);
	private static final String INVALID_VERSION_STRING = "invalid version";

	private static String lastUsedVersion;
	static {
		if (MIGRATION_INFO_FILE.exists()) {
			String versionValue = TsvUtil.readValue(MIGRATION_INFO_FILE, CYNEZO_VERSION_KEY);
			lastUsedVersion = (versionValue == null) ? INVALID_VERSION_STRING : versionValue;
		} else if (new File(Constants.INSTALLATION_DIR, "preferences.json").exists()) { // not PreferencesManager's, whose loading writes the file
			lastUsedVersion = INITIAL_VERSION;
		} else {
			lastUsedVersion = null;
		}
	}
	
	public static boolean migrateIfNecessary() {
		boolean doContinue = true;
		
		if (lastUsedVersion == null) {
			// Assume nothing to migrate to, but still create migration info file so future migrations can happen.
			doContinue = createMigrationInfoFile();
		} else if (lastUsedVersion.equals(INVALID_VERSION_STRING)) {
			Alerter.showAndWait(
					Alert.AlertType.ERROR,
					BindingUtil.concatObservably(
							I18n.getMessageProperty("migration.noVersion"),
							"\n\t",
							I18n.getMessageProperty("error.path", MIGRATION_INFO_FILE.getAbsolutePath())
					)
			);
			doContinue = false;
		} else if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, "6.0.2") > 0) {
			Alerter.showAndWait(
					Alert.AlertType.ERROR,
					I18n.getMessageProperty("migration.laterVersion", lastUsedVersion, "6.0.2")
			);
			doContinue = false;
		} else if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, "6.0.2") < 0) {
			try {
				migrate();
			} catch (Throwable e) {
				e.printStackTrace();
				Alerter.showAndWait(
						Alert.AlertType.ERROR,
						BindingUtil.concatObservably(
								I18n.getMessageProperty("migration.failed", lastUsedVersion, "6.0.2"),
								"\n\t",
								I18n.getMessageProperty("error.type", e.getClass()),
								"\n\t",
								I18n.getMessageProperty("error.message", e.getMessage())
						)
				);
				doContinue = false;
			}
			if (doContinue) {
				doContinue = createMigrationInfoFile();
			}
		} else {
			assert lastUsedVersion.equals("6.0.2");
			doContinue = true;
		}
		
		return doContinue;
	}
	
	
	private static void migrate() throws IOException {
		migrateTo5_5_0IfNecessary();
	}

	private static void migrateTo5_5_0IfNecessary() throws IOException {
		if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, V5_0_3) <= 0) {
			migrateTo3_1_0IfNecessary();
			System.out.println("Migrating to v5.5.0");
			new MigrationTo5_5_0(Constants.INSTALLATION_DIR).migrate();
		}
	}

	private static void migrateTo3_1_0IfNecessary() throws IOException {
		if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, V3_0_0) <= 0) {
			migrateTo1_1_0IfNecessary();
			System.out.println("Migrating to v3.1.0");
			new MigrationTo3_1_0(Constants.INSTALLATION_DIR).migrate();
		}
	}

	private static void migrateTo1_1_0IfNecessary() throws IOException {
		if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, V1_0_1) <= 0) {
			migrateTo1_0_1IfNecessary();
			System.out.println("Migrating to v1.1.0");
			new MigrationTo1_1_0(Constants.INSTALLATION_DIR).migrate();
		}
	}

	private static void migrateTo1_0_1IfNecessary() throws IOException {
		if (VersionComparator.VERSION_COMPARATOR.compare(lastUsedVersion, INITIAL_VERSION) <= 0) {
			System.out.println("Migrating to v1.0.1");
			new MigrationTo1_0_1(Constants.INSTALLATION_DIR).migrate();
		}
	}
	
	/*
	 * Final step after migrating.
	 *
	 */
	private static boolean createMigrationInfoFile() {
		try {
			TsvUtil.writeFile(MIGRATION_INFO_FILE, CYNEZO_VERSION_KEY, "6.0.2");
			System.out.println("Migration to v6.0.2 complete.");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Alerter.showAndWait(
					Alert.AlertType.ERROR,
					BindingUtil.concatObservably(
							I18n.getMessageProperty("migration.couldNotCreateInfoFile"),
							"\n\t",
							I18n.getMessageProperty("error.type", e.getClass()),
							"\n\t",
							I18n.getMessageProperty("error.message", e.getMessage())
					)
			);
			return false;
		}
	}

}
