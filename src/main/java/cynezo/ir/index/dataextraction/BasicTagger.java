/*
 * Splits text at matches of TxtTokenCollector's separator pattern. The text between separators
 * becomes a w element when it contains a letter, digit, nonspacing mark or modifier symbol, and is
 * otherwise copied as is. Inside each separator, punctuation matches become c elements and the
 * remaining characters are copied. Every piece is XML-escaped and appended in input order.
 */
package cynezo.ir.index.dataextraction;

import java.util.regex.Matcher;

import cynezo.util.Escaper;

/**
 * Very basic class for simple XML tagging: word candidates are wrapped in {@code <w>} and punctuation in
 * {@code <c>}. Multiword tokens are not identified.
 */
public class BasicTagger {

    /**
     * XML-tags the specified text.
     */
    public static String tag(String text) {
        StringBuilder taggedText = new StringBuilder();
        Matcher separatorMatcher = TxtTokenCollector.WORD_CANDIDATE_SEPARATOR_REGEX.matcher(text);
        int charIndex = 0;
        while (separatorMatcher.find()) {
            // When the separator starts the text, no token precedes it. Adjacent separators yield
            // an empty candidate, which fails the character check and adds nothing.
            if (separatorMatcher.start() != 0) {
                String tokenCandidate = text.substring(charIndex, separatorMatcher.start());
                if (tokenCandidate.matches("[\\s\\S]*[\\p{L}\\p{N}\\p{Mn}\\p{Sk}][\\s\\S]*")) {
                    taggedText.append("<w>").append(Escaper.escapeBasicXmlCharacters(tokenCandidate)).append("</w>");
                } else {
                    taggedText.append(Escaper.escapeBasicXmlCharacters(tokenCandidate));
                }
            }
            // charIndex moves to the separator start so that the gaps between punctuation marks
            // are cut from the full text.
            charIndex = separatorMatcher.start();
            Matcher punctuationMatcher = TxtTokenCollector.PUNCTUATION_REGEX.matcher(separatorMatcher.group());
            while (punctuationMatcher.find()) {
                // Punctuation offsets are relative to the separator group, so the separator start
                // is added. For example, with ", " at index 10: the gap 10..10 is empty, "," is
                // wrapped, and charIndex becomes 11.
                taggedText.append(Escaper.escapeBasicXmlCharacters(text.substring(charIndex, separatorMatcher.start() + punctuationMatcher.start()))).append("<c>").append(Escaper.escapeBasicXmlCharacters(punctuationMatcher.group())).append("</c>");
                charIndex = separatorMatcher.start() + punctuationMatcher.end();
            }
            // Copies whatever follows the last punctuation mark inside the separator, such as the
            // trailing space.
            taggedText.append(Escaper.escapeBasicXmlCharacters(text.substring(charIndex, separatorMatcher.end())));
            charIndex = separatorMatcher.end();
        }
        taggedText.append(Escaper.escapeBasicXmlCharacters(text.substring(charIndex)));
        return taggedText.toString();
    }

}
