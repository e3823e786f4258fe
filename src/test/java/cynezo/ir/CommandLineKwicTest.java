package cynezo.ir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommandLineKwicTest {
    @TempDir
    Path dir;

    /** Runs CommandLineKwic with the given arguments and returns the KWIC lines it prints, their spaces folded. */
    static List<String> run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            CommandLineKwic.main(args);
        } finally {
            System.setOut(out);
        }
        return Arrays.stream(printed.toString(StandardCharsets.UTF_8).split("\n"))
                .map(line -> line.trim().replaceAll("\\s+", " "))
                .filter(line -> !line.isEmpty() && !line.startsWith("Indexing"))
                .sorted()
                .toList();
    }

    static File writeTexts(Path dir) throws IOException {
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat. The dog ate the bone.");
        Files.writeString(dir.resolve("b.txt"), "A cat and a dog met in the park.");
        return dir.toFile();
    }

    @Test
    void indexesFilesAndPrintsTheLinesOfAQuery() throws Exception {
        writeTexts(dir);
        String index = dir.resolve("index").toString();

        assertEquals(List.of("A cat and a dog b", "The cat sat on the a"),
                run(dir.resolve("a.txt").toString(), dir.resolve("b.txt").toString(), index, "cat", "3"));
        assertEquals(List.of("and a dog met in b", "mat. The dog ate the a"),
                run("-search", "[word=\"d.*\"]", "2", index));
        // the last word of a text with no line break after it, its full stop split off
        assertEquals(1, run("-search", "bone", "1", index).size());
    }
}
