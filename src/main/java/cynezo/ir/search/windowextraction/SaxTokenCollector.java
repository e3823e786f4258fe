package cynezo.ir.search.windowextraction;

import java.util.ArrayList;
import java.util.List;

import cynezo.ir.SaxUtils;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SaxHandler that collects all the tokens of a document and then stops doing
 * any work when it has reached documentCutoff.
 */
public class SaxTokenCollector extends DefaultHandler {
    // OUTPUTS
    private final List<Token> tokens = new ArrayList<>();

    // Builds the token currently being read
    private TokenBuilder currentTokenBuilder = new TokenBuilder();
    // Is true if we are currently inside a tag whose whole content consists of
    // words or punctuation, respectivelly
    private boolean inWord = false;
    private boolean inPunctuation = false;
    // Is set to true when the first word-like element is reached
    private boolean begunFirstWord = false;
    private boolean documentCutoffReached = false;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        assert !documentCutoffReached;
        if (qName.equals("documentCuton")) {
            // Content gathered before the cut-on is discarded.
            currentTokenBuilder = new TokenBuilder();
        } else if (qName.equals("documentCutoff")) {
            documentCutoffReached = true;
            // The cut-off finishes the last token. Later end tags and characters are ignored, and
            // no later start tag may occur.
            tokens.add(currentTokenBuilder.build());
            currentTokenBuilder = new TokenBuilder();
        } else {
            // When we start a word element, it is the end of the previous token
            if (SaxUtils.isWordTag(qName)) {
                inWord = true;
                // The first word start finishes no token, so any content before it joins the first
                // token.
                if (begunFirstWord) {
                    tokens.add(currentTokenBuilder.build());
                    currentTokenBuilder = new TokenBuilder();
                }
                begunFirstWord = true;
            } else if (SaxUtils.isPunctuationTag(qName))
                inPunctuation = true;
            // Cut-on and cut-off never reach the builder, as only other elements get here.
            currentTokenBuilder.openElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Ignore the cut-on tag and anything after the cut-off
        if (documentCutoffReached || qName.equals("documentCuton"))
            return;
        // Reached only between the cut-on and the cut-off.
        currentTokenBuilder.closeElement(qName);
        if (SaxUtils.isWordTag(qName))
            inWord = false;
        else if (SaxUtils.isPunctuationTag(qName))
            inPunctuation = false;
    }

    // Appends character data to the current token
    @Override
    public void characters(char[] chars, int start, int length) {
        if (documentCutoffReached)
            return;
        String tokenText = new String(chars, start, length);
        if (inWord)
            currentTokenBuilder.appendWordContent(tokenText);
        else if (inPunctuation)
            currentTokenBuilder.appendPunctuationContent(tokenText);
        else
            currentTokenBuilder.appendOtherContent(tokenText);
    }

    public List<Token> getTokens() {
        // This is the live list; it is complete only after the parse has reached the cut-off.
        return tokens;
    }
}
