/*
 * Checks SpacyManager in two ways. The setup installs Miniconda, spaCy and PyMUSAS once into a
 * static temp folder through the local download server. The first test installs one spaCy model
 * and one PyMUSAS model and then deletes the spaCy model. The second test points the preferences
 * at a fake installation of shell scripts whose python prints a prepared report, and checks how
 * SpacyManager parses it. Each test sets its installation folder through useMiniconda and then
 * calls reload, because SpacyManager reads the installation's state on reload, so the two tests do
 * not depend on their order.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.Fx;
import cynezo.preferences.MinicondaPreferences;
import cynezo.preferences.PreferencesManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Taggers installed and deleted through SpacyManager, and its reading of spacy-info.py's report. */
class SpacyManagerTest {
    /**
     * Shared by both tests: the real installation lives in miniconda and the fake one in fake.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void installMinicondaSpacyAndPymusas() throws Exception {
        StandInServer.start();
        Fx.startProgram(); // the progress dialogs belong to its window
        // runAndGetResult returns true when the install succeeded.
        assertTrue(new InstallMinicondaAndSpacyTask(dir.resolve("miniconda").toFile()).runAndGetResult());
        assertTrue(new InstallPymusasTask().runAndGetResult());
        // Collects the dialogs the install tasks left open.
        Fx.dialogs();
    }

    @Test
    void modelsFromTheListsAreInstalledAndDeleted() throws Exception {
        useMiniconda(dir.resolve("miniconda"));
        SpacyManager.reload();
        // false asks for the spaCy model list and true for the PyMUSAS list.
        List<DownloadableSpacyModel> spacyModels = new GetDownloadableModelsTask(false).runAndGetResult();
        List<DownloadableSpacyModel> pymusasModels = new GetDownloadableModelsTask(true).runAndGetResult();
        assertEquals("en_core_web_sm-3.8.0", spacyModels.get(0).fullName);
        assertTrue(new InstallSpacyModelTask(spacyModels.get(0), false, false).runAndGetResult());
        assertTrue(new InstallSpacyModelTask(pymusasModels.get(0), true, false).runAndGetResult());
        // all in the environment that SpacyManager creates and activates
        Path sitePackages = Files.list(dir.resolve("miniconda/envs/cynezo/lib")).findFirst().orElseThrow().resolve("site-packages");
        // Each package and model must be a folder in the environment's site-packages.
        assertTrue(Stream.of("spacy", "pymusas", "en_core_web_sm", "en_dual_none_contextual").allMatch(name -> Files.isDirectory(sitePackages.resolve(name))));
        // Installed models are listed only after reload, and each kind is listed separately.
        assertEquals(List.of(new SpacyModel("en_core_web_sm", "3.8.0")), SpacyManager.getSpacyModels());
        assertEquals(List.of(new SpacyModel("en_dual_none_contextual", "0.3.3")), SpacyManager.getPymusasModels());

        // Deletes on the FX thread; the reload that follows makes the deletion visible in the
        // lists.
        Fx.run(() -> SpacyManager.deleteModel(SpacyManager.getSpacyModel("en_core_web_sm")));
        SpacyManager.reload();
        assertEquals(List.of(), SpacyManager.getSpacyModels());
        assertEquals(List.of(new SpacyModel("en_dual_none_contextual", "0.3.3")), SpacyManager.getPymusasModels());
    }

    /** A fake installation whose python prints a report as spacy-info.py does. */
    @Test
    void theReportOfSpacyInfoIsReadIntoVersionsAndModels() throws Exception {
        Path fake = dir.resolve("fake");
        // condabin/conda and bin/conda are empty placeholders, bin/activate prepends bin to PATH,
        // and bin/python prints the report file, so whatever calls python reads the report.
        Files.createDirectories(fake.resolve("condabin"));
        Files.createDirectories(fake.resolve("bin"));
        Files.writeString(fake.resolve("condabin/conda"), "");
        Files.writeString(fake.resolve("bin/activate"), "PATH=\"" + fake.resolve("bin") + ":$PATH\"\n");
        Files.writeString(fake.resolve("bin/conda"), "#!/bin/sh\n");
        Files.writeString(fake.resolve("bin/python"), "#!/bin/sh\ncat \"" + fake.resolve("report") + "\"\n");
        fake.resolve("bin/conda").toFile().setExecutable(true);
        fake.resolve("bin/python").toFile().setExecutable(true);
        useMiniconda(fake);

        // Report layout: spaCy's version, then PyMUSAS's version or null, then one line per model
        // with its name and version; 3.8.7 gives the major and minor version 3.8, and null means
        // PyMUSAS is not installed.
        Files.writeString(fake.resolve("report"), "3.8.7\nnull\nen_core_web_sm 3.8.0\n");
        SpacyManager.reload();
        assertEquals("3.8", SpacyManager.getMajorMinorSpacyVersion());
        assertFalse(SpacyManager.isPymusasInstalled());
        assertEquals(List.of(new SpacyModel("en_core_web_sm", "3.8.0")), SpacyManager.getSpacyModels());

        // PyMUSAS of spaCy's major and minor version: the models are told apart by the ending of their names
        Files.writeString(fake.resolve("report"), "3.8.7\n3.8.1\nen_core_web_sm 3.8.0\nen_dual_none_contextual 3.8.2\nde_core_news_trf 3.8.1\n");
        SpacyManager.reload();
        assertEquals("3.8.1", SpacyManager.getPymusasVersion());
        // The spaCy models keep the order of the report, with the PyMUSAS model left out.
        assertEquals(List.of(new SpacyModel("en_core_web_sm", "3.8.0"), new SpacyModel("de_core_news_trf", "3.8.1")), SpacyManager.getSpacyModels());
        assertEquals(List.of(new SpacyModel("en_dual_none_contextual", "3.8.2")), SpacyManager.getPymusasModels());
    }

    /**
     * Reads the stored Miniconda preferences, changes only the installation folder and stores them
     * back.
     */
    private static void useMiniconda(Path installationDir) {
        MinicondaPreferences miniconda = PreferencesManager.getMiniconda();
        miniconda.setInstallationDir(installationDir.toFile());
        PreferencesManager.setMiniconda(miniconda);
    }
}
