/*
 * Extracts context windows from one stored index document. The constructor reads the document's
 * raw text bytes, file name and series number once. getWindows then parses those bytes as UTF-8
 * XML with a SAX parser. Its handler, SaxWindowCollector, gathers windows around the given
 * document extents using the supplied radius, searcher, document ID and corpus position.
 */
package cynezo.ir.search.windowextraction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cynezo.ir.DocumentUtil;
import cynezo.ir.SaxUtils;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WindowsExtractor {

	/**
	 * Raw document text as bytes, decoded as UTF-8 only when getWindows parses it.
	 */
	private final byte[] text;
	private final List<IndexDocumentExtent> docExtents;
	private final int windowRadius;
	private final IndexSearcher indexSearcher;
	private final int docId;
	private final CorpusPosition filePosition;
	private final String fileName;
	private final int numberInDocumentSeries;

	public WindowsExtractor(Document document,
							List<IndexDocumentExtent> docExtents,
							int windowRadius,
							IndexSearcher indexSearcher,
							int docId,
							CorpusPosition filePosition) {
		this.text = DocumentUtil.getText(document);
		this.docExtents = docExtents;
		this.windowRadius = windowRadius;
		this.indexSearcher = indexSearcher;
		this.docId = docId;
		this.filePosition = filePosition;
		this.fileName = document.get("fileName");
		this.numberInDocumentSeries = DocumentUtil.getNumberInSeries(document);
	}

	/**
	 * Each call builds a fresh parser and handler, so repeated calls parse the text again and
	 * return a new list. Any parse, read or parser configuration failure is rethrown as an
	 * IllegalArgumentException carrying the document ID.
	 */
	public List<ContextWindow> getWindows() {
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(text);
			 Reader textReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			SAXParserFactory factory = SaxUtils.createParserFactory();
			SAXParser saxParser = factory.newSAXParser();
			SaxWindowCollector xmlHandler = new SaxWindowCollector(docExtents, windowRadius, indexSearcher, docId,
					fileName, numberInDocumentSeries, filePosition);
			// parse drives the handler callbacks synchronously, so the handler's collected windows
			// are complete once this call returns.
			saxParser.parse(new InputSource(textReader), xmlHandler);
			return xmlHandler.getWindows();
		} catch (SAXException | IOException | ParserConfigurationException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Could not extract windows from document with ID " + docId + ".", e);
		}
	}

}
