package cynezo.ir.search.tokencounting;

import java.util.List;
import java.util.function.BiConsumer;

import cynezo.ir.SaxUtils;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenBuilder;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.windowextraction.StartAndEndExtractor;
import cynezo.util.collection.CollectionUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that assembles Tokens from the stored text of a document and
 * passes each token lying within at least one of the given windows to a
 * BiConsumer, once per window that contains it, together with its corpus
 * position.
 * 
 * Windows reaching before the start or past the end of the document are
 * completed with tokens from the neighbouring documents of the series.
 */
public class SaxTokenCounter extends DefaultHandler {
    // INPUTS

    // Used to find the document's file position and tokens from neighbouring
    // documents
    private final IndexSearcher indexSearcher;

    // The doc ID of the current document
    private final int docId;

    // The number in the document series of the current document (part 1, part
    // 2, etc.)
    private final int numberInDocumentSeries;

    // Counter is the BiConsumer which does the counting
    private final BiConsumer<Token, CorpusPosition> counter;

    // The corpus postion (file ID and number of the initial token of the doc)
    private final CorpusPosition docFilePosition;

    // The windows (extents widened by the window radius on each side) that
    // have not been passed yet.
    // As they are document internal, token numbers might be negative, or exceed
    // the length of the document, etc.
    private List<IndexDocumentExtent> unfinishedWindows;
    // Builds the token currently being read
    private TokenBuilder currentTokenBuilder = new TokenBuilder();
    // Is true if we are currently inside a tag whose whole content consists of
    // words or punctuation, respectivelly
    private boolean inWord = false;
    private boolean inPunctuation = false;
    // Is set to true when the documentCutoff element starts
    private boolean documentCutoffReached = false;
    // The number of tokens we've read in so far, starting at 0 for the first
    private int tokensRead = 0;
    // The number of windows that contain the current token
    private int windowsCurrentlyIn;
    // There are special tasks for the first token
    private boolean begunFirstToken = false;

    public SaxTokenCounter(List<IndexDocumentExtent> docExtents, int windowRadius,
            IndexSearcher indexSearcher, int docId,
            BiConsumer<Token, CorpusPosition> counter, int numberInDocumentSeries) {
        // startDocument reads the first window, so an empty list could not be processed.
        if (docExtents.isEmpty())
            throw new IllegalArgumentException("SaxTokenCounter should not be called with empty list of extents.");
        this.indexSearcher = indexSearcher;
        this.docId = docId;
        this.numberInDocumentSeries = numberInDocumentSeries;
        this.counter = counter;
        // File position of token 0 of this document. countToken adds tokensRead to it.
        docFilePosition = indexSearcher.getFilePosition(docId, 0);
        // Widens each extent by windowRadius on both sides. For example, start 10, length 3 and
        // radius 5 give start 5 and length 13, covering tokens 5 to 17. The list must stay sorted
        // by start token, since startDocument and getWindowsCurrentlyIn rely on that order.
        unfinishedWindows = CollectionUtil.map(docExtents,
                docExtent -> new IndexDocumentExtent(
                        docExtent.getStartDocId(), docExtent.getStartTokenNumber() - windowRadius,
                        docExtent.getLength() + 2 * windowRadius));
    }

    // Runs at the start of the document, we load the missing tokens from
    // previous documents and count them
    @Override
    public void startDocument() {
        // The first window has the smallest start, because the list is sorted by start.
        int minTokenNumberNeeded = unfinishedWindows.get(0).getStartTokenNumber();
        if (minTokenNumberNeeded < 0) {
            List<Token> prevDocTokens = StartAndEndExtractor.getTokensBeforeDocument(indexSearcher,
                    docId, numberInDocumentSeries, -minTokenNumberNeeded);
            // Previous-document tokens get negative numbers. For example, 3 fetched tokens are
            // numbered -3, -2 and -1, so the document's own first token is 0.
            tokensRead = -prevDocTokens.size();
            // Must run before the loop so that the first fetched token is tested against the
            // windows.
            updateUnfinishedWindowsAndWindowsCurrentlyIn();
            for (Token token: prevDocTokens)
                finishToken(token);
        }
        // Recomputed for token 0. This is also the first computation when no earlier tokens were
        // needed.
        windowsCurrentlyIn = getWindowsCurrentlyIn();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        assert !documentCutoffReached;
        if (SaxUtils.isWordTag(qName)) {
            inWord = true;
            // When we start a word element, it is the end of the previous token
            if (begunFirstToken)
                finishToken(currentTokenBuilder.isEmpty() ? null : currentTokenBuilder.build());
            begunFirstToken = true;
        } else if (SaxUtils.isPunctuationTag(qName)) {
            inPunctuation = true;
        } else if (qName.equals("documentCutoff")) {
            documentCutoffReached = true;
        } else if (qName.equals("documentCuton")) {
            // Drops anything gathered before the cut-on.
            currentTokenBuilder = new TokenBuilder();
        }
        if (windowsCurrentlyIn > 0 && !List.of("documentCuton", "documentCutoff").contains(qName))
            currentTokenBuilder.openElement(qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Ignore the cut-on tag and anything after the cut-off
        if (qName.equals("documentCuton") || documentCutoffReached && !qName.equals("documentCutoff"))
            return;
        if (!documentCutoffReached && windowsCurrentlyIn > 0)
            currentTokenBuilder.closeElement(qName);
        // If applicable, mark that we are not now within a tag whose whole content
        // is a word or punctuation
        if (SaxUtils.isWordTag(qName))
            inWord = false;
        else if (SaxUtils.isPunctuationTag(qName))
            inPunctuation = false;
        // The end of the text or the cut-off ends the last token
        else if (SaxUtils.isTextTag(uri, qName) || qName.equals("documentCutoff")) {
            // Finishes the document's last token.
            finishToken(currentTokenBuilder.isEmpty() ? null : currentTokenBuilder.build());
            // If there are any windows that haven't been finished, we get their
            // tokens from the document(s) that follow so they can be counted
            if (!unfinishedWindows.isEmpty()) {
                // maxEnd is the exclusive end of the furthest window. For example, start 95 and
                // length 13 give 108, so with tokensRead at 100, 8 tokens are fetched. This is
                // always positive, because every remaining window ends after tokensRead.
                int maxEnd = 0;
                for (IndexDocumentExtent window: unfinishedWindows) {
                    maxEnd = Math.max(maxEnd, window.getStartTokenNumber() + window.getLength());
                }
                List<Token> overflowTokens = StartAndEndExtractor.getTokensAfterDocument(indexSearcher,
                        docId, numberInDocumentSeries, maxEnd - tokensRead).getKey();
                for (Token token : overflowTokens)
                    finishToken(token);
            }
        }
    }

    // Appends character data to the current token
    @Override
    public void characters(char[] chars, int start, int length) {
        if (windowsCurrentlyIn > 0 && !documentCutoffReached) { // First test prevent silly work, second prevents us appending characters after the last token
            String tokenText = new String(chars, start, length);
            if (inWord)
                currentTokenBuilder.appendWordContent(tokenText);
            else if (inPunctuation)
                currentTokenBuilder.appendPunctuationContent(tokenText);
            else
                currentTokenBuilder.appendOtherContent(tokenText);
        }
    }

    /**
     * Processes a token that has just ended:
     * (1) Pass the token to the counter if the token is within at least one window
     * (2) adjust windowsCurrentlyIn
     * @param token the finished token, or null if it was empty
     */
    private void finishToken(Token token) {
        if (windowsCurrentlyIn > 0) {
            // Inside a window a token must not be empty. Outside windows nothing is appended, so
            // the builder stays empty and needs no reset.
            assert token != null;
            countToken(token);
            currentTokenBuilder = new TokenBuilder();
        }
        // Incremented before the update, so the windows are evaluated for the next token.
        tokensRead ++;
        updateUnfinishedWindowsAndWindowsCurrentlyIn();
    }

    /**
     * @param token -- the token to count, once for each window it is in
     */
    private void countToken(Token token) {
        // For example, a document starting at token 500 with tokensRead at -2 gives 498. Overflow
        // tokens likewise land after the document's own tokens.
        CorpusPosition currentFilePosition = new CorpusPosition(
                docFilePosition.getItemId(), docFilePosition.getTokenNumber() + tokensRead);
        // Overlapping windows count the same token once each.
        for (int i=0; i<windowsCurrentlyIn; i++) {
            counter.accept(token, currentFilePosition);
        }
    }

    // (2) adjust windowsCurrentlyIn
    private void updateUnfinishedWindowsAndWindowsCurrentlyIn() {
        removeFinishedWindows();
        windowsCurrentlyIn = getWindowsCurrentlyIn();
    }
    // Remove finished extents from the list
    private void removeFinishedWindows() {
        // Ends are exclusive: a window is finished once tokensRead reaches start + length.
        unfinishedWindows = CollectionUtil.filter(unfinishedWindows,
                window -> tokensRead < window.getStartTokenNumber() + window.getLength());
    }

    // Get the number of windows we're currently in
    private int getWindowsCurrentlyIn() {
        int windowsCurrentlyIn = 0;
        for (IndexDocumentExtent window: unfinishedWindows) {
            // Valid only because the windows are sorted by start token.
            if (tokensRead < window.getStartTokenNumber())
                break; // We've passed all windows we might be in, so stop here
            if (tokensRead < window.getStartTokenNumber() + window.getLength())
                windowsCurrentlyIn ++;
        }
        return windowsCurrentlyIn;
    }
}
