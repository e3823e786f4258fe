/*
 * Turns one input file into token data for the index, doing all the work in the constructor. The
 * file constructors detect a MIME type from the file name and read the contents, and run then
 * normalizes the string and picks a route. XML gets TEI metadata copied onto text and utterance
 * elements, entity and empty-element cleanup, optional tagging or tokenization with markup lifted
 * off and put back, then a SAX pass. Other input is either tagged and wrapped in a <text> element
 * for the same SAX pass, or handed to a plain-text collector.
 */
package cynezo.ir.index.dataextraction;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Pair;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cynezo.corpus.AttributeValueTree;
import cynezo.ir.SaxUtils;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.Escaper;
import cynezo.util.RegexUtil;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.unbescape.html.HtmlEscape;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class converts a file into token data for indexing
 */
public class TokenExtractor {
    /**
     * Matches entity references other than the five XML predefines, numeric ones like &#233;
     * included; anything up to the next ';' without a space counts as the name.
     */
    private static final Pattern ENTITY_REGEX = Pattern.compile(
            "&(?!amp;|lt;|gt;|quot;|apos;)[^ ;]+;"
    );

    private final Optional<ProgressDialogTask<?>> progressDialogTask;
    private final int fileId;
    private final int tokenLimit;
    private final Optional<SpacyManager.TaggingProcess> taggingProcess;

    /**
     * Set by run on every route that completes, so it is non-null once construction succeeds.
     */
    private TokenCollector tokenCollector;

    public TokenExtractor(File file, int fileId, int tokenLimit, Optional<SpacyManager.TaggingProcess> taggingProcess) throws IOException, SAXException, UnrecognizedEncodingException, TikaException, InterruptedException, InvalidStringContentException {
        this(Optional.empty(), file, fileId, tokenLimit, taggingProcess);
    }

    /**
     * Detection, reading, tagging and parsing all happen here, so their failures surface from the
     * constructor.
     */
    public TokenExtractor(Optional<ProgressDialogTask<?>> progressDialogTask, File file, int fileId, int tokenLimit, Optional<SpacyManager.TaggingProcess> taggingProcess) throws IOException, SAXException, UnrecognizedEncodingException, TikaException, InterruptedException, InvalidStringContentException {
        this.progressDialogTask = progressDialogTask;
        this.fileId = fileId;
        this.tokenLimit = tokenLimit;
        this.taggingProcess = taggingProcess;

        Pair<String, String> mimetypeAndFileContents = getMimetypeAndFileContents(file);
        run(mimetypeAndFileContents.getKey(), mimetypeAndFileContents.getValue(), file.getName());
    }

    public TokenExtractor(Optional<ProgressDialogTask<?>> progressDialogTask, String mimetype, String fileContents, String fileName, int fileId, int tokenLimit, Optional<SpacyManager.TaggingProcess> taggingProcess) throws IOException, SAXException, InterruptedException, InvalidStringContentException {
        this.progressDialogTask = progressDialogTask;
        this.fileId = fileId;
        this.tokenLimit = tokenLimit;
        this.taggingProcess = taggingProcess;

        run(mimetype, fileContents, fileName);
    }

    /**
     * True only after the untagged non-XML route, the sole place a TxtTokenCollector is created.
     */
    public boolean isPlainText() {
        return tokenCollector instanceof TxtTokenCollector;
    }

    public List<String> getTokenStrings() {
        return tokenCollector.getTokenStrings();
    }

    public List<Map<String, String>> getTagStrings() {
        return tokenCollector.getTokenTagStrings();
    }

    public String getPunctuationString() {
        return tokenCollector.getPunctuationString();
    }

    public Map<String, String> getPunctuationTagStrings() {
        return tokenCollector.getPunctuationTagStrings();
    }

    public String getElementString() {
        return tokenCollector.getElementString();
    }

    public Map<String, String> getElementAttributeStrings() {
        return tokenCollector.getElementAttributeStrings();
    }

    public AttributeValueTree getAttributeValues() {
        return tokenCollector.getAttributeValues();
    }

    public Set<Pair<String, String>> getAttributeValueGraphEdges() {
        return tokenCollector.getAttributeValueGraphEdges();
    }

    public Set<String> getCliticWords() {
        return tokenCollector.getCliticWords();
    }

    public int getTokenCount() {
        return tokenCollector.getTokenCount();
    }

    public int getWordCount() {
        return tokenCollector.getWordCount();
    }

    public List<Pair<Integer, Integer>> getPunctuationNumbers() {
        return tokenCollector.getPunctuationNumbers();
    }

    public List<String> getTexts() {
        return tokenCollector.getTexts();
    }

    private Pair<String, String> getMimetypeAndFileContents(File file) throws UnrecognizedEncodingException, IOException, TikaException {
        updateStatus(I18n.getMessage("tokenExtractor.detectingFileType"));
        Tika tika = new Tika();
        // A limit of -1 lets parseToString return the whole extracted text rather than truncating
        // it.
        tika.setMaxStringLength(-1);
        // Detection uses only the file name, so the name alone decides between the XML, plain-text
        // and other routes.
        String mimetype = tika.detect(file.getName());

        // XML and plain text are read raw through TxtUtil so markup reaches run intact; other
        // types are reduced to Tika's extracted text.
        updateStatus(I18n.getMessage("tokenExtractor.readingFile"));
        // Attempt to force the correct character encoding
        String fileContents = List.of("application/xml", "text/plain").contains(mimetype) ? TxtUtil.readString(file) : tika.parseToString(file);
        return new Pair<>(mimetype, fileContents);
    }

    /**
     * Leading whitespace and the byte order mark are stripped so markup starts the string; this
     * cleanup applies to non-XML input as well.
     */
    private void run(String mimetype, String fileContents, String fileName) throws IOException, InterruptedException, SAXException, InvalidStringContentException {
        // Replace CRLF with LF (as a precaution)
        fileContents = fileContents.replaceAll("\r\n", "\n");

        // Remove leading whitespace and the byte order mark
        fileContents = fileContents.replaceAll("\\A[\uFEFF\\s]+", "");

        // Remove characters not allowed by XML specification
        fileContents = SaxUtils.removeIllegalXmlCharacters(fileContents);

        // Convert XML to the CyneZo format
        if (mimetype.equals("application/xml")) {
            try {
                updateStatus(I18n.getMessage("tokenExtractor.reformattingMetadata"));

                fileContents = TeiToCyneZo.convert(fileContents);

                updateStatus(I18n.getMessage("tokenExtractor.removingElements"));

                // Remove any w and c tags which are self-closing, empty, or containing only whitespace
                fileContents = removeEmptyCAndWElements(fileContents);

                // Tag the file if requested, otherwise tokenize it if it doesn't come with <w> tags
                if (taggingProcess.isPresent()) {
                    // The tagger sees text without markup; the same XmlDresser instance then puts
                    // the markup back around the tagged output.
                    updateStatus(I18n.getMessage("tokenExtractor.removingXmlForTagging"));
                    XmlDresser xmlDresser = new XmlDresser();
                    fileContents = xmlDresser.undress(fileContents);

                    updateStatus(I18n.getMessage("tokenExtractor.tagging"));
                    fileContents = taggingProcess.get().tagText(fileContents);

                    updateStatus(I18n.getMessage("tokenExtractor.reinsertingXml"));
                    fileContents = xmlDresser.redress(fileContents);
                } else if (!RegexUtil.containsMatch(fileContents, "<w[\\s>]")) { // File needs tokenization
                    // Reached only when no <w element exists at all; a file with any <w> tag is
                    // taken as already tokenized and goes straight to collection.
                    updateStatus(I18n.getMessage("tokenExtractor.removingXmlForTokenization"));
                    XmlDresser xmlDresser = new XmlDresser();
                    fileContents = xmlDresser.undress(fileContents);

                    updateStatus(I18n.getMessage("tokenExtractor.tokenization"));
                    fileContents = BasicTagger.tag(fileContents);

                    updateStatus(I18n.getMessage("tokenExtractor.reinsertingXml"));
                    fileContents = xmlDresser.redress(fileContents);
                }

                collectXmlTokens(fileContents, fileId, tokenLimit);
            } catch (ParserConfigurationException e) {
                // ParserConfigurationException is not among run's declared exceptions, so it is
                // wrapped unchecked.
                throw new RuntimeException(e);
            }
        } else {
            if (taggingProcess.isPresent()) {
                try {
                    updateStatus(I18n.getMessage("tokenExtractor.tagging"));
                    String taggedText = taggingProcess.get().tagText(fileContents);
                    // The tagged output is wrapped in one <text> root carrying the escaped file
                    // name, giving the SAX parser the single root XML requires.
                    collectXmlTokens("<text filename=\"" + Escaper.escapeXmlAttributeValue(fileName) + "\">" + taggedText + "</text>", fileId, tokenLimit);
                } catch (ParserConfigurationException e) {
                    throw new RuntimeException(e);
                }
            } else {
                updateStatus(I18n.getMessage("tokenExtractor.collectingData"));
                tokenCollector = new TxtTokenCollector(fileContents, fileName, fileId, tokenLimit);
            }
        }
    }

    /**
     * Rewrites entity references, turns separator characters into spaces, then deletes
     * self-closing <w>/<c> elements and replaces whitespace-only ones by that whitespace. Example:
     * <w pos="X"> </w> becomes one space and <c/> vanishes.
     */
    private String removeEmptyCAndWElements(String fileContents) {
        // Convert XML entities other than the predefined ones to their unescaped form
        Matcher matcher = ENTITY_REGEX.matcher(fileContents);
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;

        while (matcher.find()) {
            stringBuilder.append(fileContents, index, matcher.start());
            // An entity HtmlEscape does not know comes back unchanged and is kept; a known one
            // such as &nbsp; becomes its character run through Escaper, since XML parsers reject
            // undeclared named entities.
            String unescaped = HtmlEscape.unescapeHtml(matcher.group());
            stringBuilder.append(unescaped.equals(matcher.group()) ? unescaped : Escaper.escapeXmlAttributeValue(unescaped));
            index = matcher.end();
        }

        // \p{Z} covers Unicode space separators but not line breaks, so newlines survive while
        // tabs and form feeds are listed separately.
        stringBuilder.append(fileContents.substring(index));
        // Convert other special Unicode characters into regular spaces
        return stringBuilder.toString()
                .replace("\r\n", "\n")
                // Replace all Unicode separator characters, tabs and form feeds with spaces
                .replaceAll("\\p{Z}|[\t\f]", " ")
                .replaceAll("<[wc](?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*/\\s*>", "") // Remove self-closing elements
                .replaceAll("<([wc])(?:\\s+[^\"'<>/]+(?:\"[^\"]*\"|'[^']*'))*\\s*>(\\s*)</\\1>", "$2"); // Replace empty elements with just the inner whitespace
    }

    /**
     * A fresh SaxTokenCollector is stored before parsing and serves as the parser's handler, so
     * its data is complete once parse returns.
     */
    private void collectXmlTokens(String xml, int fileId, int tokenLimit) throws ParserConfigurationException, SAXException, IOException {
        updateStatus(I18n.getMessage("tokenExtractor.collectingData"));

        // Create the SAX parser
        SAXParserFactory factory = SaxUtils.createParserFactory();
        SAXParser saxParser = factory.newSAXParser();

        tokenCollector = new SaxTokenCollector(fileId, tokenLimit);
        try (StringReader stringReader = new StringReader(xml)) {
            saxParser.parse(
                    new InputSource(stringReader),
                    (SaxTokenCollector) tokenCollector
            );
        }
    }

    /**
     * Does nothing when no progress dialog was supplied.
     */
    private void updateStatus(String newStatus) {
        progressDialogTask.ifPresent(task -> task.updateStatusLabel(newStatus));
    }
}
