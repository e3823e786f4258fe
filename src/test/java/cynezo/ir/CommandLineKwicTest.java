/*
 * Runs CommandLineKwic through its main method with standard output captured, and checks the KWIC
 * lines printed for plain, XML and TEI texts. Three argument forms are used: files, index folder,
 * query and context size to index and search in one call; "-index" with files and index folder;
 * and "-search" with query, context size and index folder.
 */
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
        // System.out is global, so it is put back in the finally block; a failing run would
        // otherwise leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            CommandLineKwic.main(args);
        } finally {
            System.setOut(out);
        }
        // Each line is trimmed and its whitespace runs folded, and empty lines and progress lines
        // starting "Indexing" are dropped. Sorting makes the result independent of padding and hit
        // order, e.g. "  A cat   and a dog   b" becomes "A cat and a dog b".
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

        // Each line ends with the name of its file, without the extension. With 3 words of
        // context, b.txt gives "A" on the left, "cat" as the node and "and a dog" on the right.
        assertEquals(List.of("A cat and a dog b", "The cat sat on the a"),
                run(dir.resolve("a.txt").toString(), dir.resolve("b.txt").toString(), index, "cat", "3"));
        // This searches the index built by the call above without indexing again; d.* matches
        // "dog" once in each file.
        assertEquals(List.of("and a dog met in b", "mat. The dog ate the a"),
                run("-search", "[word=\"d.*\"]", "2", index));
        // the last word of a text with no line break after it, its full stop split off
        assertEquals(1, run("-search", "bone", "1", index).size());
    }

    /**
     * Windows of two tokens, neither of them "the": "cat sat" in a.txt, "a dog" and "dog ran" in
     * b.txt, and none in c.txt, which holds only "the the". That makes 3 lines, two of them alike.
     */
    @Test
    void aSequenceOfNegatedWordsIsFoundInTextsThatHoldTheExcludedWord() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "the cat sat");
        Files.writeString(dir.resolve("b.txt"), "a dog ran");
        Files.writeString(dir.resolve("c.txt"), "the the");
        String index = dir.resolve("index").toString();
        run("-index", dir.resolve("a.txt").toString(), dir.resolve("b.txt").toString(), dir.resolve("c.txt").toString(), index);

        assertEquals(List.of("a dog ran b", "a dog ran b", "the cat sat a"), run("-search", "[word!=\"the\"] [word!=\"the\"]", "1", index));
    }

    @Test
    void xmlAndTeiTextsKeepTheirTagsAndCharacters() throws Exception {
        // a word holding another element, and a character reference to a "<"
        Path words = Files.writeString(dir.resolve("w.xml"), "<text><w pos=\"NN\">a<hi rend=\"x\">b</hi></w> <w pos=\"VB\">x&#60;y</w></text>");
        // a speaker described in the header, and an empty utterance of theirs
        Path tei = Files.writeString(dir.resolve("u.xml"), "<TEI><teiHeader><fileDesc><titleStmt><title>T</title></titleStmt></fileDesc>"
                + "<profileDesc><particDesc><person xml:id=\"A\"><sex>m</sex></person></particDesc></profileDesc></teiHeader>"
                + "<text><body><u who=\"#A\">hello there</u><u who=\"#A\"/><u who=\"#A\">bye now</u></body></text></TEI>");
        String index = dir.resolve("index").toString();
        run("-index", words.toString(), tei.toString(), index);

        // The NN word's text joins "a" with the nested "b" to give "ab", and the &#60; reference
        // comes out as "<" in the next word.
        assertEquals(List.of("ab x<y w"), run("-search", "[pos=\"NN\"]", "1", index));
        // The empty utterance between the other two adds no tokens, so the 2 words on the left of
        // "bye" are "hello there".
        assertEquals(List.of("hello there bye now u"), run("-search", "bye", "2", index));
    }
}
