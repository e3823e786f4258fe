package cynezo.ir.search.tokencounting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cynezo.ir.DocumentUtil;
import cynezo.ir.SaxUtils;
import cynezo.ir.search.Token;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Counts the tokens of a document's stored text that lie within the windows
 * around the given extents. The text is parsed with a SAX parser using a
 * SaxTokenCounter, which passes each such token and its corpus position to the
 * BiConsumer callback.
 */
public class TokenCounter {
    // INPUTS
    /** Stored text of the corpus document */
    private final byte[] text;
    private final List<IndexDocumentExtent> docExtents;
    // TODO move window radius to docExtents
    private final int windowRadius;
    private final IndexSearcher indexSearcher;
    private final int docId;
    private final int numberInDocumentSeries;

    public TokenCounter(Document document, List<IndexDocumentExtent> docExtents,
            int windowRadius,
            IndexSearcher indexSearcher, int docId) {
        // Raw bytes of the stored text, decoded as UTF-8 in count.
        this.text = DocumentUtil.getText(document);
        this.docExtents = docExtents;
        this.windowRadius = windowRadius;
        this.indexSearcher = indexSearcher;
        this.docId = docId;
        this.numberInDocumentSeries = DocumentUtil.getNumberInSeries(document);
    }

    /**
     * @param counter callback receiving each counted token and its position
     */
    public void count(BiConsumer<Token, CorpusPosition> counter) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(text);
                // We can use an InputSource to parse at the same time as reading
                // But we use a Reader not to have to worry about conversion, inc exceptions
                Reader textReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);) {
            SAXParserFactory factory = SaxUtils.createParserFactory();
            SAXParser saxParser = factory.newSAXParser();
            // A new handler per call, since it holds the state of one parse. This lets count run
            // repeatedly. An empty docExtents makes this throw an IllegalArgumentException that
            // propagates unwrapped.
            var xmlHandler = new SaxTokenCounter(docExtents, windowRadius,
                    indexSearcher, docId, counter, numberInDocumentSeries);
            // The parsing is perform with the handler above and the Reader
            saxParser.parse(new InputSource(textReader), xmlHandler);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            e.printStackTrace();
            // Parser setup, parse and I/O failures all surface as an IllegalArgumentException with
            // the original cause.
            throw new IllegalArgumentException("Could not count tokens in document.", e);
        }
    }
}
