package cynezo.ir.search.windowextraction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import cynezo.ir.SaxUtils;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SaxHandler that collects the initial n tokens of a document and then stops
 * the parse by throwing a ParsingBreakException.
 * 
 * It also records the elements closed without having been opened since the
 * documentCuton, keyed by the number of the token in which they are closed.
 */
public class SaxInitialTokensCollector extends DefaultHandler {
    // INPUTS
    private final int numberOfTokens;

    // OUTPUTS
    private final List<Token> tokens;
    /**
     * Names of elements opened since the cut-on and not yet closed.
     */
    private final List<String> elementsOpened;
    /**
     * Keys are the 1-based numbers of the token being built at the close. Insertion order keeps
     * them ascending.
     */
    private final LinkedHashMap<Integer, List<String>> elementsClosed;

    /**
     * An exception used solely to inform the SaxInitialTokensCollector to stop
     * parsing.
     */
    public static class ParsingBreakException extends SAXException {
    }

    // Builds the token currently being read
    private TokenBuilder currentTokenBuilder = new TokenBuilder();
    // Is true if we are currently inside a tag whose whole content consists of
    // words or punctuation, respectivelly
    private boolean inWord = false;
    private boolean inPunctuation = false;
    // Is set to true when the first word-like element is reached
    private boolean begunFirstWord = false;
    private boolean documentCutonReached = false;
    private boolean documentCutoffReached = false;

    public SaxInitialTokensCollector(int numberOfTokens) {
        this.numberOfTokens = numberOfTokens;
        this.tokens = new ArrayList<>(numberOfTokens);
        this.elementsOpened = new ArrayList<>(numberOfTokens);
        elementsClosed = new LinkedHashMap<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        assert !documentCutoffReached;
        // Element starts before the cut-on are neither recorded nor opened in tokens.
        if (qName.equals("documentCuton")) {
            documentCutonReached = true;
        } else if (qName.equals("documentCutoff")) {
            documentCutoffReached = true;
            // The cut-off ends the last token without a break exception, so a short document
            // yields fewer than numberOfTokens tokens.
            tokens.add(currentTokenBuilder.build());
        } else if (documentCutonReached) {
            // When we start a word element, it is the end of the previous token
            if (SaxUtils.isWordTag(qName)) {
                inWord = true;
                // The first word start finishes no token.
                if (begunFirstWord) {
                    tokens.add(currentTokenBuilder.build());
                    currentTokenBuilder = new TokenBuilder();
                    // The caller must catch ParsingBreakException, because it is thrown as soon as
                    // numberOfTokens tokens are collected.
                    if (tokens.size() == numberOfTokens) {
                        // We are done with the parsing
                        throw new ParsingBreakException();
                    }
                }
                begunFirstWord = true;
                elementsOpened.add(qName);
            } else {
                if (SaxUtils.isPunctuationTag(qName))
                    inPunctuation = true;
                elementsOpened.add(qName);
            }
            currentTokenBuilder.openElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Every end tag must follow the cut-on start tag.
        assert documentCutonReached;
        // Ignore the cut-on tag and anything after the cut-off
        if (documentCutoffReached || qName.equals("documentCuton"))
            return;
        currentTokenBuilder.closeElement(qName);
        if (SaxUtils.isWordTag(qName))
            inWord = false;
        else if (SaxUtils.isPunctuationTag(qName))
            inPunctuation = false;
        // Removes one matching open. If there is none, the element was opened before the cut-on.
        if (!elementsOpened.remove(qName)) {
            // For example, with 2 tokens finished, closes are stored under key 3.
            elementsClosed.computeIfAbsent(tokens.size() + 1, x -> new ArrayList<>()).add(qName);
        }
        // The end of the text finishes the last token.
        if (SaxUtils.isTextTag(uri, qName))
            tokens.add(currentTokenBuilder.build());
    }

    // Appends character data to the current token
    @Override
    public void characters(char[] chars, int start, int length) {
        String tokenText = new String(chars, start, length);
        if (inWord)
            currentTokenBuilder.appendWordContent(tokenText);
        else if (inPunctuation)
            currentTokenBuilder.appendPunctuationContent(tokenText);
        else
            currentTokenBuilder.appendOtherContent(tokenText);
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public LinkedHashMap<Integer, List<String>> getElementsClosed() {
        return elementsClosed;
    }
}
