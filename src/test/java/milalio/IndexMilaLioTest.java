/*
 * Tests IndexMilaLio on a folder of archives. It builds a corpus named cats from one text file
 * with CommandLineKwic. It packs the corpus folder's files into cats.7z, runs IndexMilaLio on the
 * folder that holds the archive, and checks that the corpora-info.xml written there names the
 * archive, the corpus and a numeric minCynezoVersion.
 */
package milalio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.ir.CommandLineKwic;

import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexMilaLioTest {
    @TempDir
    Path dir;

    @Test
    void writesTheCatalogueOfTheArchivesCorpora() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat.");
        File corpus = dir.resolve("cats").toFile();
        CommandLineKwic.main(new String[]{"-index", dir.resolve("a.txt").toString(), corpus.toString()});
        Path archives = Files.createDirectory(dir.resolve("archives"));
        try (SevenZOutputFile archive = new SevenZOutputFile(archives.resolve("cats.7z").toFile())) {
            // Only the regular files directly inside the corpus folder are packed; subfolders are
            // left out.
            for (File file : corpus.listFiles(File::isFile)) {
                // Each entry is stored under "cats/", so the archive unpacks to a folder with the
                // corpus's name.
                archive.putArchiveEntry(archive.createArchiveEntry(file, "cats/" + file.getName()));
                archive.write(Files.readAllBytes(file.toPath()));
                archive.closeArchiveEntry();
            }
        }

        IndexMilaLio.main(new String[]{archives.toString()});

        String catalogue = Files.readString(archives.resolve("corpora-info.xml"));
        assertTrue(catalogue.contains("cats.7z"), catalogue);
        // (?s) lets . match line breaks, which matches() needs because it must cover the whole
        // multi-line file.
        assertTrue(catalogue.matches("(?s).*<name>cats</name>.*"), catalogue);
        assertTrue(catalogue.matches("(?s).*<minCynezoVersion>[0-9.]+</minCynezoVersion>.*"), catalogue);
    }
}
