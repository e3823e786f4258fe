package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import static java.lang.Math.min;
import static java.util.stream.IntStream.range;
import static cynezo.ir.search.TokenSegmentType.OTHER;
import static cynezo.ir.search.TokenSegmentType.PUNCTUATION;
import static cynezo.ir.search.TokenSegmentType.PUNCTUATION_CLOSING_XML;
import static cynezo.ir.search.TokenSegmentType.PUNCTUATION_OPENING_XML;
import static cynezo.ir.search.TokenSegmentType.STRUCTURE_XML;
import static cynezo.ir.search.TokenSegmentType.STRUCTURE_XML_ATTRIBUTES;
import static cynezo.ir.search.TokenSegmentType.WORD;
import static cynezo.ir.search.TokenSegmentType.WORD_CLOSING_XML;
import static cynezo.ir.search.TokenSegmentType.WORD_OPENING_XML;
import static cynezo.util.collection.CollectionUtil.flatMap;
import static cynezo.util.collection.CollectionUtil.getFinal;
import static cynezo.util.collection.CollectionUtil.map;
import static cynezo.util.collection.CollectionUtil.setFinal;
import static cynezo.util.collection.CollectionUtil.setOf;
import static cynezo.util.collection.CollectionUtil.subListFrom;
import static cynezo.util.collection.CollectionUtil.toMutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javafx.util.Pair;

import cynezo.ir.search.TextLayer;
import cynezo.ir.search.TokenPiece;
import cynezo.ir.search.TokenSegment;
import cynezo.ir.search.TokenSegmentType;
import cynezo.util.StringUtil;

/**
 * Utility class to transform {@link TokenPiece}s into displayable strings for use by {@link TextToolConfig}.
 */
public class TokenPieceFormatter {

    /**
     * The names are regex alternatives. The (\s|>|$) that follows them in the pattern makes only
     * whole names match, so "<pre>" is not read as "p". Matching is case-sensitive.
     */
    private static final String DOUBLE_NEWLINE_ELEMENT_NAMES =
            "p" +
            "|u" +
            "|e" +
            "|body|div|main|section|article|aside|header|footer|nav" +
            "|blockquote|pre" +
            "|details|fieldset" +
            "|picture|figure" +
            "|form|dl|hr|iframe|menu|ol|ul|table" +
            "|heading|head|title";

    private static final String SINGLE_NEWLINE_ELEMENT_NAMES =
            "br|li|dt|dd" +
            "|h1|h2|h3|h4|h5|h6" +
            "|img|video|audio|embed" +
            "|address" +
            "|legend|summary" +
            "|thead|tbody|tr|th|td|tfoot" +
            "|caption|figcaption";

    // Group 1: "/" if closing
    // Group 2: element is a double newline element
    // Group 3: element is a single newline element
    // Group 4: element not recognised
    private static final Pattern ELEMENT_OPENING_OR_CLOSING_PATTERN = Pattern.compile(
            "<(/)?(?:(" + DOUBLE_NEWLINE_ELEMENT_NAMES + ")|(" + SINGLE_NEWLINE_ELEMENT_NAMES + ")|([^\\s<>]+))(\\s|>|$)"
    );

    /**
     * Gets the strings to be written left to right to display a {@link TokenPiece},
     * each paired with the {@link TokenSegmentType} of the segment it comes from.
     * Newlines are inserted around block-level XML elements.
     *
     * @param tokenPiece    The token piece to display.
     * @param textLayer     Layer used to turn each segment into a string.
     * @param censorTokens  Whether words and punctuation should be replaced by dashes.
     * @param isStartOfText Whether leading whitespace should be removed from the returned sequence.
     */
    public static List<Pair<String, TokenSegmentType>> getDisplayStrings(TokenPiece tokenPiece, TextLayer textLayer, boolean censorTokens, boolean isStartOfText) {
        // Split structure XML segments, insert newlines for some XML elements
        List<TokenSegment> prettySegments =
                insertNewlines(flatMap(tokenPiece.segments(), TokenPieceFormatter::splitStructureXmlTags));

        // When censoring, words and punctuation become dashes and their XML is dropped
        List<String> displayStrings = map(prettySegments, segment ->
                (censorTokens && segment.type() == WORD) ?
                        "—" :
                        (censorTokens && segment.type() == PUNCTUATION) ?
                                "-" :
                                (censorTokens && List.of(WORD_OPENING_XML, WORD_CLOSING_XML, PUNCTUATION_OPENING_XML, PUNCTUATION_CLOSING_XML).contains(segment.type())) ?
                                        "" :
                                        segment.toString(textLayer, tokenPiece.wordAttributes())
        );

        // Entries are trimmed or emptied but never removed, so index i still lines up with
        // prettySegments below.
        removeExcessWhitespace(displayStrings, isStartOfText);

        return range(0, displayStrings.size())
                .mapToObj(i -> new Pair<>(displayStrings.get(i), prettySegments.get(i).type()))
                .toList();
    }

    /**
     * Splits a structure XML segment at every "<". For example,
     * TokenSegment("<u><hi rend=\"color:#0;background-color:#ffff00;\">)
     * will be split into
     * TokenSegment("<u>")
     * TokenSegment("<hi rend=\"color:#0;background-color:#ffff00;\">").
     */
    private static List<TokenSegment> splitStructureXmlTags(TokenSegment segment) {
        if (segment.type() != STRUCTURE_XML) {
            return List.of(segment);
        } else {
            return map(
                    // The lookahead keeps each "<" at the start of its piece
                    Arrays.asList(segment.str().split("(?=<)")),
                    str -> new TokenSegment(str, STRUCTURE_XML, segment.elementName())
            );
        }
    }

    /**
     * Inserts newlines before opening a block-scale XML element, and after the closing tag of such an element.
     * Consecutive newline segments are merged into one of at most two newlines.
     */
    private static List<TokenSegment> insertNewlines(List<TokenSegment> segments) {
        // For example, "</p><p>" gets "\n\n" after the closing tag and "\n\n" before the opening
        // tag. These end up next to each other and are merged below.
        List<TokenSegment> newSegments = new NewlineInserter(segments).run();

        List<TokenSegment> newlineMergedSegments = new ArrayList<>();

        newSegments.forEach(segment -> {
            if (!newlineMergedSegments.isEmpty() && getFinal(newlineMergedSegments).str().startsWith("\n") && segment.str().startsWith("\n")) {
                assert setOf(getFinal(newlineMergedSegments).type(), segment.type(), OTHER).size() == 1;

                // Take the length of the longer of the two segments and use no more than two newlines to fill it
                var totalLength = Math.max(getFinal(newlineMergedSegments).str().length(), segment.str().length());
                String joinedSegmentString = "\n".repeat(min(2, totalLength));

                setFinal(newlineMergedSegments, new TokenSegment(joinedSegmentString, OTHER));
            } else {
                newlineMergedSegments.add(segment);
            }
        });

        return newlineMergedSegments;
    }

    /**
     * Removes whitespace lying between two newlines, and leading whitespace at the start of a text,
     * in the concatenated string.
     */
    private static void removeExcessWhitespace(List<String> displayStrings, boolean isStartOfText) {
        var fullString = String.join("", displayStrings);

        List<Integer> stringStarts = StringUtil.getStartPositions(displayStrings);

        // Matches are collected on the joined string and then applied from last to first. Cutting
        // later text never shifts the earlier positions stored in stringStarts, so they are not
        // recomputed.
        List<MatchResult> matchesToRemove = Pattern.compile(
                "(?<=\n)\\s+(?=\n)" +
                (isStartOfText ? "|^\\s+" : "")
        )
                .matcher(fullString).results().collect(toMutableList()); // Collect all matches before removal
        Collections.reverse(matchesToRemove);
        for (var matchResult : matchesToRemove) {
            // This is the last string starting at or before the match start. For example, with
            // ["a\n", " ", "\nb"], the starts are [0, 2, 3] and the match 2..3 falls in string 1.
            var startStringIndex = (int) (stringStarts.stream().takeWhile(i -> i <= matchResult.start()).count() - 1);
            var indexIntoStartString = matchResult.start() - stringStarts.get(startStringIndex);

            // "<" rather than "<=" means a match that ends exactly where a string begins belongs
            // to the string before it.
            var endStringIndex = (int) (stringStarts.stream().takeWhile(i -> i < matchResult.end()).count() - 1);
            var indexIntoEndString = matchResult.end() - stringStarts.get(endStringIndex);

            // Read before the next step changes it, because the start and end strings can be the
            // same entry.
            var endString = displayStrings.get(endStringIndex);
            displayStrings.set(startStringIndex, displayStrings.get(startStringIndex).substring(0, indexIntoStartString));
            displayStrings.set(endStringIndex, (startStringIndex == endStringIndex ? displayStrings.get(endStringIndex) : "") + endString.substring(indexIntoEndString));

            // Strings fully inside the match are emptied but kept, to preserve the index
            // alignment.
            for (int i = startStringIndex + 1; i < endStringIndex; ++i) {
                displayStrings.set(i, "");
            }
        }
    }

    /**
     * newlinesToAdd is the pending count, at most 2. newlinesIndex is where that count will be
     * inserted, or -1 when nothing is pending. Segments before lastInsertionIndex have already
     * been copied.
     */
    private static class NewlineInserter {

        public List<TokenSegment> segments;
        public List<TokenSegment> newSegments;
        {
            newSegments = new ArrayList<>();
        }

        public int newlinesToAdd = 0;
        public int newlinesIndex = -1;
        public int lastInsertionIndex = 0;

        public NewlineInserter(List<TokenSegment> segments) {
            this.segments = segments;
        }

        public List<TokenSegment> run() {
            boolean isOpeningStreak = true;
            for (int i = 0; i < segments.size(); ++i) {
                var segment = segments.get(i);
                if (segment.type() == STRUCTURE_XML) {
                    var matcher = ELEMENT_OPENING_OR_CLOSING_PATTERN.matcher(segment.str());
                    if (matcher.find()) {
                        boolean isOpening = matcher.group(1) == null;
                        // Switching between opening and closing tags flushes the pending newlines,
                        // so a closing run and the following opening run each get their own
                        // newline segment.
                        if (isOpening != isOpeningStreak) {
                            addNewlines();
                        }
                        isOpeningStreak = isOpening;

                        // Unrecognised elements add no newlines, but they still set the streak
                        // direction. A double-newline element adds 2 and a single-newline element
                        // adds 1, capped at 2 in total.
                        if (matcher.group(4) == null) {
                            newlinesToAdd = min(2, newlinesToAdd + (matcher.group(2) == null ? 1 : 2));
                            // In an opening run, newlines go before the first tag that asks for
                            // them. In a closing run, they go after the latest such tag.
                            newlinesIndex = isOpeningStreak ? (newlinesIndex == -1) ? i : newlinesIndex : i + 1;
                        }
                    }
                } else if (List.of(STRUCTURE_XML_ATTRIBUTES, OTHER).contains(segment.type())) {
                    // After a closing run, attribute and other segments stay before the pending
                    // newlines.
                    if (newlinesIndex != -1 && ! isOpeningStreak) {
                        newlinesIndex = i + 1;
                    }
                } else {
                    // Words, punctuation and their XML end any run and flush its newlines.
                    addNewlines();
                }
            }

            // The final flush and copy make sure trailing newlines and the remaining segments are
            // not lost.
            addNewlines();
            newSegments.addAll(subListFrom(segments, lastInsertionIndex));

            return newSegments;
        }

        private void addNewlines() {
            if (newlinesIndex != -1) {
                newSegments.addAll(segments.subList(lastInsertionIndex, newlinesIndex));
                newSegments.add(new TokenSegment("\n".repeat(newlinesToAdd), OTHER));
                lastInsertionIndex = newlinesIndex;
            }
            newlinesToAdd = 0;
            newlinesIndex = -1;
        }

    }

}
