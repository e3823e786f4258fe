package cynezo.ir.search.windowextraction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.util.Pair;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cynezo.ir.DocumentUtil;
import cynezo.ir.SaxUtils;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.IndexSearcher;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads tokens from neighbouring documents of a series; series members are taken to have
 * consecutive doc IDs.
 */
public class StartAndEndExtractor {

    /**
     * Gets the first numberOfTokens tokens from the documents following the given document in its series,
     * together with the elements closed among them.
     *
     * @param indexSearcher          An IndexSearcher
     * @param docId                  Document after which the tokens are needed
     * @param numberInDocumentSeries Document series membership of the document after which the tokens
     *                               are needed.
     * @param numberOfTokens         The number of tokens to get
     * @return The first numberOfTokens tokens after the document, and the elements closed by token position
     */
    public static Pair<List<Token>, LinkedHashMap<Integer, List<String>>> getTokensAfterDocument(
            IndexSearcher indexSearcher,
            int docId,
            int numberInDocumentSeries,
            int numberOfTokens) {

        if (numberInDocumentSeries == -1 || numberInDocumentSeries == -2) {
            // Document containing extent not part of series or last document in series-> no 'next' document to get tokens after
            return new Pair<>(new ArrayList<>(), new LinkedHashMap<>());
        }

        int nextDocId = docId + 1;
        Document nextDocument;
        try {
            // A load failure becomes IllegalArgumentException after the stack trace is printed.
            nextDocument = indexSearcher.loadDocument(nextDocId);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    "Document "
                            + docId
                            + "is "
                            + numberInDocumentSeries
                            + " in its series, but document "
                            + nextDocId
                            + " cannot be loaded."
            );
        }

        Pair<List<Token>, LinkedHashMap<Integer, List<String>>> tokensAndElementsClosed = getFirstTokens(nextDocument, numberOfTokens);
        List<Token> tokensAfter = tokensAndElementsClosed.getKey();
        LinkedHashMap<Integer, List<String>> elementsClosed = tokensAndElementsClosed.getValue();

        int tokensInFirstDoc = tokensAfter.size();
        // Recursion walks along the series until enough tokens are gathered or a document without
        // successor is reached, so the result may be shorter than numberOfTokens.
        if (tokensInFirstDoc < numberOfTokens) {
            // Not enough tokens left in nextDocument - get more from next document.
            int tokensLeftToGet = numberOfTokens - tokensInFirstDoc;

            int nextNumberInDocumentSeries = DocumentUtil.getNumberInSeries(nextDocument);

            Pair<List<Token>, LinkedHashMap<Integer, List<String>>> remainingTokensAndElementsClosed =
                    getTokensAfterDocument(
                            indexSearcher,
                            nextDocId,
                            nextNumberInDocumentSeries,
                            tokensLeftToGet);
            LinkedHashMap<Integer, List<String>> remainingElementsClosed = remainingTokensAndElementsClosed.getValue();

            tokensAfter.addAll(remainingTokensAndElementsClosed.getKey());

            remainingElementsClosed.forEach((key, value) -> {
                // Positions from the later document are shifted by tokensInFirstDoc - 1: with 3
                // tokens from the first document, key 2 becomes 4. Key 0 lands on the first
                // document's last position and is merged into an existing list there instead of
                // replacing it.
                if (key == 0 && elementsClosed.get(tokensInFirstDoc - 1) != null) {
                    elementsClosed.get(tokensInFirstDoc - 1).addAll(value);
                } else {
                    elementsClosed.put(key + tokensInFirstDoc -1, value);
                }

            });

        }
        // tokensAfter and elementsClosed are the lists inside this pair, so the additions above
        // are returned with it.
        return tokensAndElementsClosed;
    }

    /**
     * Returns the last numberOfTokens tokens of the document before the one with the given docId
     * (or of earlier documents in its series if it cannot provide enough tokens).
     *
     * @param indexSearcher An IndexSearcher
     * @param docId Document to get tokens before
     * @param numberInDocumentSeries The position of the document in its document series
     * @param numberOfTokens The number of tokens to get
     * @return The last numberOfTokens tokens before the document
     */
    public static List<Token> getTokensBeforeDocument(
            IndexSearcher indexSearcher,
            int docId,
            int numberInDocumentSeries,
            int numberOfTokens) {

        if (numberInDocumentSeries == 0 || numberInDocumentSeries == -2) {
            // Document containing extent is first in series -> no 'previous' document to get tokens from.
            return new ArrayList<>();
        }

        int previousDocId = docId - 1;
        Document previousDocument;
        try {
            previousDocument = indexSearcher.loadDocument(previousDocId);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    "Document "
                            + docId
                            + "is "
                            + numberInDocumentSeries
                            + " in its series, but document "
                            + previousDocId
                            + " cannot be loaded"
            );
        }

        List<Token> tokensBefore = getFinalTokens(previousDocument, numberOfTokens);

        int tokensInLastDoc = tokensBefore.size();
        // As in getTokensAfterDocument, the walk may end with fewer tokens than asked for.
        if (tokensInLastDoc < numberOfTokens) {
            // Not enough tokens left in previousDocument - get more from the document before that.
            int tokensLeftToGet = numberOfTokens - tokensInLastDoc;

            int previousNumberInDocumentSeries = DocumentUtil.getNumberInSeries(previousDocument);

            // Earlier tokens go to the front so the list stays in document order.
            tokensBefore.addAll(
                    0,
                    getTokensBeforeDocument(
                            indexSearcher,
                            previousDocId,
                            previousNumberInDocumentSeries,
                            tokensLeftToGet
            ));
        }
        return tokensBefore;
    }

    /**
     * Gets the first numberOfTokens tokens of a document.
     *
     * @param document A document including a text
     * @param numberOfTokens The number of tokens to extract
     * @return The first numberOfTokens tokens in the document
     */
    private static Pair<List<Token>, LinkedHashMap<Integer, List<String>>> getFirstTokens(Document document, int numberOfTokens) {
        byte[] text = DocumentUtil.getText(document);

        // The handler may end the parse early with ParsingBreakException; what it gathered is
        // still returned below.
        SaxInitialTokensCollector xmlHandler = new SaxInitialTokensCollector(numberOfTokens);
        try (
                ByteArrayInputStream inputStream = new ByteArrayInputStream(text);
                Reader textReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)
        ) {
            SAXParserFactory factory = SaxUtils.createParserFactory();
            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse(new InputSource(textReader), xmlHandler);
        } catch (SaxInitialTokensCollector.ParsingBreakException e) {
            // Parsing continues outside the function - this is just a quick way of terminating it.
        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not extract tokens from document: " + e.getMessage());
        }
        return new Pair<>(xmlHandler.getTokens(), xmlHandler.getElementsClosed());
    }

    /**
     * Gets the final numberOfTokens tokens in a document.
     * (Currently gets all document tokens and takes the final numberOfTokens of them.
     * If we want to do this more efficiently, we could cut off the parse with an exception, like we do in getFirstTokens.
     * We would need to count how many xml element word tags we have found as documents get big
     * to know how much of the document we need to parse to find the final numberOfTokens tokens as xml tags
     * don't necessarily represent how many tokens they will contain.)
     * TODO - optimise
     *
     * @param document A document including a text
     * @param numberOfTokens The number of tokens to extract
     * @return The final numberOfTokens tokens in the document
     */
    private static List<Token> getFinalTokens(Document document, int numberOfTokens) {

        List<Token> allTokens = getTokens(document);
        // The returned view is backed by allTokens; getTokensBeforeDocument inserts at its front,
        // which also writes to allTokens.
        return allTokens.subList(
                // Logically, this should only ever be allTokens.size() - numberOfTokens, but setting the minimum
                // to 0 makes sure we don't index any negative numbers even if have a coding error
                // and numberOfTokens is too big.
                Math.max(0, allTokens.size() - numberOfTokens),
                allTokens.size()
        );
    }

    private static List<Token> getTokens(Document document) {

        byte[] text = DocumentUtil.getText(document);
        try (
                ByteArrayInputStream inputStream = new ByteArrayInputStream(text);
                Reader textReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)
        ) {
            SAXParserFactory factory = SaxUtils.createParserFactory();
            SAXParser saxParser = factory.newSAXParser();

            SaxTokenCollector xmlHandler = new SaxTokenCollector();
            saxParser.parse(new InputSource(textReader), xmlHandler);

            return xmlHandler.getTokens();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not extract tokens from document: " + e.getMessage());
        }
    }
}
