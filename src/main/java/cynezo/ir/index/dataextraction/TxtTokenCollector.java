/*
 * Turns the contents of a plain-text file into XML text elements and index strings in one pass
 * over the input. The constructor splits the text at whitespace runs, keeping any punctuation
 * touching them as separate characters. A candidate with a letter, digit, mark or modifier symbol
 * becomes a <w> word, punctuation becomes a <c> character, and anything else stays as escaped
 * text. Once tokenLimit words sit in one element, the next word starts a new element, so texts and
 * tokenStrings grow in step, one entry per chunk. All results are computed up front, and the
 * getters only return them.
 */
package cynezo.ir.index.dataextraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Pair;

import cynezo.corpus.AttributeValueTree;
import cynezo.util.Escaper;
import cynezo.util.collection.CollectionUtil;

public class TxtTokenCollector implements TokenCollector {
    public static final String TEXT_ELEMENT_NAME = "text";
    public static final String FILENAME_ATTRIBUTE_NAME = "filename";

    private static final String TEXT_CLOSING_ELEMENT = "</" + TEXT_ELEMENT_NAME + ">";

    /**
     * Marker that ends an element split at the token limit; CUTON_ELEMENT opens the element that
     * continues it.
     */
    private static final String CUTOFF_ELEMENT = "<documentCutoff/>";
    private static final String CUTON_ELEMENT = "<documentCuton/>";

    // Whitespace run together with any punctuation directly around it, or the end of the input
    public static final Pattern WORD_CANDIDATE_SEPARATOR_REGEX = Pattern.compile("\\p{P}*$|\\p{P}*([\\p{Z}\t\r\n\f])+\\p{P}*");

    public static final Pattern PUNCTUATION_REGEX = Pattern.compile("\\p{P}");

    /**
     * One complete text element per chunk, parallel to tokenStrings.
     */
    private final List<String> texts = new ArrayList<>();
    /**
     * Tab-joined words of each chunk.
     */
    private final List<String> tokenStrings = new ArrayList<>();
    /**
     * Index of the last word seen across all chunks; it stays -1 until the first word, so the word
     * count is tokenNumber + 1.
     */
    private int tokenNumber = -1;
    /**
     * Tab-joined entries of punctuation, a unit separator, then fileId:tokenNumber.position, where
     * position counts punctuation since the last word and starts at 1.
     */
    private final StringBuilder punctuationStringBuilder = new StringBuilder();
    private final String elementString;
    private final Map<String, String> elementAttributeStrings;
    /**
     * One pair per word index that is followed by punctuation (index -1 for punctuation before the
     * first word), holding that index and how many punctuation characters follow it.
     */
    private final List<Pair<Integer, Integer>> punctuationNumbers = new ArrayList<>();
    private final AttributeValueTree attributeValueTree;

    public TxtTokenCollector(String fileContents, String filename, @SuppressWarnings("SameParameterValue") int fileId, int tokenLimit) {
        // Line breaks become spaces, so every line end acts as an ordinary separator.
        fileContents = fileContents.replaceAll("\\r?\\n", " ");
        final String textOpeningElement = "<" + TEXT_ELEMENT_NAME + " " + FILENAME_ATTRIBUTE_NAME + "=\"" + Escaper.escapeXmlAttributeValue(filename) + "\">";
        StringBuilder currentText = new StringBuilder(textOpeningElement);
        StringBuilder currentTokenString = new StringBuilder();
        int tokensInCurrentString = 0;

        final Matcher separatorMatcher = WORD_CANDIDATE_SEPARATOR_REGEX.matcher(fileContents);
        // Start of the input not yet copied into currentText.
        int charIndex = 0;
        // Punctuation seen since the last word; only a word resets it, not a chunk boundary.
        int punctuationPosition = 0;
        while (separatorMatcher.find()) {
            // A separator at offset 0 has no candidate in front of it.
            if (separatorMatcher.start() != 0) {
                final String tokenCandidate = fileContents.substring(charIndex, separatorMatcher.start());
                // Only a candidate holding at least one letter, digit, combining mark or modifier
                // symbol counts as a word; any other candidate is copied as plain text.
                if (tokenCandidate.matches("[\\s\\S]*[\\p{L}\\p{N}\\p{Mn}\\p{Sk}][\\s\\S]*")) {
                    // The split happens only when a further word arrives, so no chunk is left
                    // without words; e.g. with tokenLimit 2 and three words, the third word opens
                    // the second element after a cutoff/cuton pair.
                    if (tokensInCurrentString == tokenLimit) {
                        currentText.append(CUTOFF_ELEMENT).append(TEXT_CLOSING_ELEMENT);
                        texts.add(currentText.toString());
                        currentText = new StringBuilder(textOpeningElement).append(CUTON_ELEMENT);
                        tokenStrings.add(currentTokenString.toString());
                        currentTokenString = new StringBuilder();
                        tokensInCurrentString = 0;
                    }
                    if (tokensInCurrentString > 0) {
                        currentTokenString.append("\t");
                    }
                    currentTokenString.append(tokenCandidate);
                    currentText.append("<w>")
                            .append(Escaper.escapeBasicXmlCharacters(tokenCandidate))
                            .append("</w>");
                    ++tokensInCurrentString;
                    ++tokenNumber;
                    punctuationPosition = 0;
                } else {
                    currentText.append(Escaper.escapeBasicXmlCharacters(tokenCandidate));
                }
            }
            // Punctuation offsets are taken relative to the separator start, so charIndex restarts
            // there.
            charIndex = separatorMatcher.start();
            // Each punctuation character in the separator becomes a <c> element, and the
            // whitespace before it is copied as text.
            for (final Matcher punctuationMatcher = PUNCTUATION_REGEX.matcher(separatorMatcher.group()); punctuationMatcher.find(); ) {
                currentText.append(Escaper.escapeBasicXmlCharacters(fileContents.substring(charIndex, separatorMatcher.start() + punctuationMatcher.start())))
                        .append("<c>")
                        .append(Escaper.escapeBasicXmlCharacters(punctuationMatcher.group()))
                        .append("</c>");

                if (punctuationStringBuilder.length() > 0) {
                    punctuationStringBuilder.append("\t");
                }
                ++punctuationPosition;
                punctuationStringBuilder.append(punctuationMatcher.group())
                        .append("\u001f")
                        .append(fileId).append(":").append(tokenNumber).append(".").append(punctuationPosition);
                // The first punctuation after a word adds a pair and later ones overwrite it, so
                // the pair ends up holding the total; e.g. "Hi!?" gives entries 0.1 and 0.2 and
                // the pair (0, 2).
                if (punctuationPosition == 1) {
                    punctuationNumbers.add(new Pair<>(tokenNumber, punctuationPosition));
                } else {
                    punctuationNumbers.set(punctuationNumbers.size() - 1, new Pair<>(tokenNumber, punctuationPosition));
                }
                charIndex = separatorMatcher.start() + punctuationMatcher.end();
            }
            // Whatever follows the last punctuation, such as trailing whitespace, is copied as
            // escaped text.
            currentText.append(Escaper.escapeBasicXmlCharacters(fileContents.substring(charIndex, separatorMatcher.end())));
            charIndex = separatorMatcher.end();
        }
        // An input without any word yields no text element and no token string; otherwise the open
        // chunk is closed with whatever follows the final separator.
        if (tokensInCurrentString > 0) {
            tokenStrings.add(currentTokenString.toString());
            currentText.append(Escaper.escapeBasicXmlCharacters(fileContents.substring(charIndex))).append(TEXT_CLOSING_ELEMENT);
            texts.add(currentText.toString());
        }

        // True when punctuation came before the first word, because such punctuation is recorded
        // under index -1.
        final boolean isPunctuationBeforeFirstToken = CollectionUtil.getFirstOrEmpty(punctuationNumbers, pair -> pair.getKey() == -1).map(Pair::getValue).orElse(0) > 0;
        // E.g. fileId 3, five words and two punctuation characters after the last word give
        // 3:-1.0.1+5.3_1; the last digit is 0 instead when punctuation precedes the first word.
        final String payload = "\u001f"
                + fileId + ":-1.0.1+" + (tokenNumber + 1) + "." + (punctuationPosition + 1) + "_" + (isPunctuationBeforeFirstToken ? 0 : 1);
        elementString = TEXT_ELEMENT_NAME + payload;
        elementAttributeStrings = Map.of(FILENAME_ATTRIBUTE_NAME, filename + payload);

        attributeValueTree = new AttributeValueTree();
        attributeValueTree.put(TEXT_ELEMENT_NAME, FILENAME_ATTRIBUTE_NAME, filename);
    }

    @Override
    public List<String> getTokenStrings() {
        return tokenStrings;
    }

    @Override
    public List<Map<String, String>> getTokenTagStrings() {
        // One empty tag map per chunk, because tokenStrings holds one entry per chunk rather than
        // per word.
        return CollectionUtil.map(tokenStrings, tokenString -> new HashMap<>());
    }

    @Override
    public String getPunctuationString() {
        return punctuationStringBuilder.toString();
    }

    @Override
    public Map<String, String> getPunctuationTagStrings() {
        // Plain text carries no punctuation tags; each call returns a fresh empty map.
        return new HashMap<>();
    }

    @Override
    public String getElementString() {
        return elementString;
    }

    @Override
    public Map<String, String> getElementAttributeStrings() {
        return elementAttributeStrings;
    }

    @Override
    public AttributeValueTree getAttributeValues() {
        return attributeValueTree;
    }

    @Override
    public Set<Pair<String, String>> getAttributeValueGraphEdges() {
        return Set.of();
    }

    @Override
    public Set<String> getCliticWords() {
        return Set.of();
    }

    @Override
    public int getTokenCount() {
        // tokenNumber is zero-based and stays -1 when no word was found, which gives 0.
        return tokenNumber + 1;
    }

    @Override
    public int getWordCount() {
        // Every token of plain text counts as a word, so the two counts coincide.
        return getTokenCount();
    }

    @Override
    public List<Pair<Integer, Integer>> getPunctuationNumbers() {
        return punctuationNumbers;
    }

    @Override
    public List<String> getTexts() {
        return texts;
    }
}
