/*
 * Builds one index from two text files and one XML file with s elements, shared by every test in
 * the class. The tests then check four things about QueryParser: which query class each syntax
 * produces, how many hits each form finds in that index, which suggestions are offered at a cursor
 * position, and that unfinished queries throw. The expected hit counts are worked out by hand from
 * the three texts.
 */
package cynezo.ir.search.indexsearch.query.agl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cynezo.ir.CommandLineKwic;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.AlternationQuery;
import cynezo.ir.search.indexsearch.query.ElementQuery;
import cynezo.ir.search.indexsearch.query.PunctuationQuery;
import cynezo.ir.search.indexsearch.query.RepetitionQuery;
import cynezo.ir.search.indexsearch.query.SequenceQuery;
import cynezo.ir.search.indexsearch.query.TokenQuery;
import cynezo.ir.search.indexsearch.query.WithinQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryParserTest {
    @TempDir
    static Path dir;
    static File index;
    final QueryParser parser = new QueryParser();

    @BeforeAll
    static void makeIndex() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "The cat sat on the mat. The dog ate the bone.");
        Files.writeString(dir.resolve("b.txt"), "A cat and a dog met in the park.");
        Files.writeString(dir.resolve("c.xml"), "<text type=\"fiction\"><s>The cat sleeps.</s><s>A bird sings, the cat sleeps.</s></text>");
        index = dir.resolve("index").toFile();
        // The index is built through the command-line entry point, the same way as in
        // CommandLineKwicTest.
        CommandLineKwic.main(new String[]{"-index", dir.resolve("a.txt").toString(), dir.resolve("b.txt").toString(),
                dir.resolve("c.xml").toString(), index.toString()});
    }

    @Test
    void queriesBecomeTheirQueryObjects() {
        assertInstanceOf(TokenQuery.class, parser.parse("cat"));
        assertInstanceOf(TokenQuery.class, parser.parse("[word=\"c.*\"]"));
        assertInstanceOf(AlternationQuery.class, parser.parse("[word=\"c.*\" | word=\"d.*\"]"));
        assertInstanceOf(SequenceQuery.class, parser.parse("the cat"));
        assertInstanceOf(RepetitionQuery.class, parser.parse("cat{1,2}"));
        assertInstanceOf(AlternationQuery.class, parser.parse("cat | dog"));
        assertInstanceOf(WithinQuery.class, parser.parse("cat {within} <s/>"));
        assertInstanceOf(ElementQuery.class, parser.parse("<s>"));
        assertInstanceOf(PunctuationQuery.class, parser.parse("/,/"));
    }

    @Test
    void queriesOfEachFormFindTheirHits() throws Exception {
        Map<String, Integer> hits = new LinkedHashMap<>();
        // "The" and "the" both count, so the total is 4 in a.txt, 1 in b.txt and 2 in c.xml.
        hits.put("the", 7);
        // "cat" appears once in each text file and twice in c.xml.
        hits.put("ca*", 4);
        hits.put("[word=\"d.*\"]", 2);
        hits.put("[word=\"sings\" | word=\"sat\"]", 2);
        hits.put("the [word=\"c.*\"]", 3);
        // The optional word gives hits of both lengths: the 4 bare "cat" hits plus the 2 "cat
        // sleeps" hits in c.xml.
        hits.put("cat sleeps?", 6);
        // No two "a" tokens are adjacent in any text.
        hits.put("a{2}", 0);
        hits.put("cat | dog", 6);
        // Only the 2 cats in c.xml lie inside s elements; the negated form finds the other 2, in
        // the text files.
        hits.put("cat {within} <s/>", 2);
        hits.put("cat {!within} <s/>", 2);
        // Only the first s element starts with "the"; the second starts with "A".
        hits.put("<s> the", 1);
        hits.put("sings /,/", 1);
        hits.put("a :cat", 1);
        try (IndexSearcher searcher = new IndexSearcher(index)) {
            hits.forEach((query, expected) -> {
                // Assertion errors and other exceptions thrown inside the lambda are wrapped with
                // the query as their message, so a failure names the query that caused it.
                try {
                    assertEquals(expected, searcher.search(parser.parse(query)).fileExtents.size(), query);
                } catch (Exception e) {
                    throw new AssertionError(query, e);
                }
            });
        }
    }

    @Test
    void suggestionsFollowThePosition() {
        // An empty query at position 0 gets this exact list in this order.
        assertEquals(List.of("lancaster", "/X/", "[]", "<X />", "<X>", "</X>", "(X)", ":"), suggested("", 0));
        assertEquals("NOUN", suggested("NO", 2).get(0));
        // containsAll is used because more suggestions than these may follow a word and a space.
        assertTrue(suggested("cat ", 4).containsAll(List.of("|", "{within} X", "{!containing} X", "{X,Y}", "?")));
        assertEquals(List.of("\"X\""), suggested("[word=", 6));
        assertEquals(List.of("within", "containing", "!"), suggested("cat {", 5));
    }

    List<String> suggested(String query, int position) {
        // The third argument is an empty set; only the suggested texts are compared.
        return parser.getSuggestions(query, position, Set.of()).stream().map(QuerySuggestion::suggestedText).toList();
    }

    @Test
    void aMalformedQueryIsReported() {
        // Each query is unfinished: a missing value, a missing operand after {within}, an unclosed
        // parenthesis and a trailing "|".
        for (String query : new String[]{"[word=", "cat {within}", "(cat", "cat |"}) {
            assertThrows(RuntimeException.class, () -> parser.parse(query), query);
        }
    }
}
