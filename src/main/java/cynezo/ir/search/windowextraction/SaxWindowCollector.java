/*
 * Cuts context windows out of one document while a SAX parser streams it. Each given extent
 * becomes a window made of its node tokens plus up to windowRadius tokens on either side, and the
 * elements enclosing the node are kept as attribute values. Word tags mark token boundaries, so a
 * token is completed when the next word begins or the text ends, and tokensRead counts completed
 * tokens. Tokens are buffered in lastTokens only while some window is open, and a window is saved
 * once its right context is complete. Context missing at either edge is borrowed from neighbouring
 * documents in the series through StartAndEndExtractor.
 */
package cynezo.ir.search.windowextraction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.ir.SaxUtils;
import cynezo.ir.search.ContextWindow;
import cynezo.ir.search.Token;
import cynezo.ir.search.TokenBuilder;
import cynezo.ir.search.indexsearch.CorpusPosition;
import cynezo.ir.search.indexsearch.IndexDocumentExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.util.collection.CollectionUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Nothing is reset in startDocument, so one instance serves one parse, and getWindows is read
 * after that parse.
 */
public class SaxWindowCollector extends DefaultHandler {

    /**
     * Extents whose windows have not been saved yet. startDocument relies on them being in
     * ascending start order.
     */
    private final List<ExtentWithContainers> unfinishedExtents;

    private final int windowRadius;

    private final IndexSearcher indexSearcher;

    private final int docId;

    private final String fileName;
    private final int numberInDocumentSeries;
    private final CorpusPosition filePosition;

    /**
     * Extents keyed by start token and by exclusive end token (start + length). Several extents
     * can share a key, hence the lists.
     */
    private final Map<Integer, List<ExtentWithContainers>> extentsByStart;
    private final Map<Integer, List<ExtentWithContainers>> extentsByEnd;

    // Windows with their document extents, so that we can sort the windows into document order.
    private final List<Pair<IndexDocumentExtent, ContextWindow>> windowsWithExtents;

    /**
     * The tokens covered by the extents that have not yet been finished.
     * Tokens are added in {@link #finishToken}.
     */
    private List<Token> lastTokens = new ArrayList<>();

    /**
     * Collects the markup and text of the token being read, and is replaced after each completed
     * token.
     */
    private TokenBuilder currentTokenBuilder = new TokenBuilder();

    private boolean inWord = false;
    private boolean inPunctuation = false;

    /**
     * Indicates that the relevant portion of the document is complete,
     * so further events should be ignored.
     */
    private boolean documentCutoffReached = false;

    /**
     * Number of tokens completed so far: token i is completed when this becomes i + 1. Overflow
     * tokens from later documents are added at the end.
     */
    private int tokensRead = 0;

    /**
     * Number of windows whose range covers the token being read. Content is recorded only while
     * this is positive.
     */
    private int windowsCurrentlyIn = 0;

    /**
     * Extents whose node tokens are being read, so that closing elements can be struck from their
     * container lists. Zero-length extents never join.
     */
    private final List<ExtentWithContainers> extentsCurrentlyIn = new ArrayList<>();

    // Currently open elements, other than word tags and the cuton/cutoff markers
    private final ContainerList elementsCurrentlyIn = new ContainerList();

    /**
     * Material before the first word tag belongs to token 0, so the first word tag neither
     * advances tokensRead nor completes a token.
     */
    private boolean begunFirstToken = false;

    public SaxWindowCollector(List<IndexDocumentExtent> docExtents,
                              int windowRadius,
                              IndexSearcher indexSearcher,
                              int docId,
                              String fileName,
                              int numberInDocumentSeries,
                              CorpusPosition filePosition) {
        if (docExtents.isEmpty()) {
            throw new IllegalArgumentException("SaxWindowCollector should not be called with empty list of extents.");
        }

        this.unfinishedExtents = CollectionUtil.map(docExtents, ExtentWithContainers::new);

        this.windowRadius = windowRadius;
        this.indexSearcher = indexSearcher;
        this.docId = docId;
        this.fileName = fileName;
        this.numberInDocumentSeries = numberInDocumentSeries;
        this.filePosition = filePosition;

        this.windowsWithExtents = new ArrayList<>(docExtents.size());

        // Set up extentsByStart and extentsByEnd from given extents
        this.extentsByStart = new HashMap<>();
        this.extentsByEnd = new HashMap<>();

        populateExtentsByStartAndEnd();
    }


    @Override
    public void startDocument() {
        // Tokens included as context at the start of the document

        // extents are passed in token order
        int minTokenNumberNeeded = unfinishedExtents.get(0).getStartTokenNumber() - windowRadius;
        // A negative value means the first window needs left context from earlier documents. Those
        // tokens go into lastTokens, which makes lastTokensStart in saveWindows negative. Example:
        // radius 3 and first start 1 give -2, so two tokens are fetched.
        if (minTokenNumberNeeded < 0) {
            List<Token> prevDocTokens = StartAndEndExtractor.getTokensBeforeDocument(indexSearcher,
                    docId,
                    numberInDocumentSeries,
                    -minTokenNumberNeeded);
            lastTokens.addAll(prevDocTokens);
        }

        // Might not have enough context tokens to make up the window radius, but should still make a window
        for (ExtentWithContainers docExtent : unfinishedExtents) {
            // Windows starting at or before token 0 are open from the beginning. finishToken only
            // opens windows with start == tokensRead + windowRadius for tokensRead ≥ 1, so start
            // == windowRadius is counted here and never twice. The break relies on ascending start
            // order.
            if (docExtent.getStartTokenNumber() <= windowRadius) {
                windowsCurrentlyIn++;
            } else {
                break;
            }
        }

        // Finish prior document's windows in case 0 radius
        List<ExtentWithContainers> extentsToFinish = getExtentsToFinish();
        // With tokensRead 0, this matches only an extent whose end is -windowRadius, that is, a
        // zero-length extent at token 0 with radius 0.
        this.saveWindows(extentsToFinish);
        unfinishedExtents.removeAll(extentsToFinish);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        assert !documentCutoffReached;

        if (SaxUtils.isWordTag(qName)) {
            inWord = true;

            // A new word tag closes the previous token. tokensRead is advanced first so that
            // enterExtents matches extents starting at this word's index.
            if (begunFirstToken) {
                tokensRead++;
            }
            enterExtents();
            // finishToken must run before openElement below, so that the word tag lands in the
            // fresh builder and a window opened by finishToken already includes it.
            if (begunFirstToken) {
                finishToken();
            }
            begunFirstToken = true;
        } else if (qName.equals("documentCutoff")) {
            documentCutoffReached = true;
        } else if (qName.equals("documentCuton")) {
            currentTokenBuilder = new TokenBuilder();
        } else {
            if (SaxUtils.isPunctuationTag(qName)) {
                inPunctuation = true;
            }
            elementsCurrentlyIn.addContainer(qName, attributes);
        }
        // The cuton and cutoff markers are never written into tokens.
        if (windowsCurrentlyIn > 0 && !List.of("documentCuton", "documentCutoff").contains(qName)) {
            currentTokenBuilder.openElement(qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // After the cutoff, only the cutoff's own end is handled, and that completes the last
        // token.
        if (qName.equals("documentCuton") || documentCutoffReached && !qName.equals("documentCutoff")) {
            return;
        }
        if (!documentCutoffReached && windowsCurrentlyIn > 0) {
            currentTokenBuilder.closeElement(qName);
        }
        if (SaxUtils.isWordTag(qName)) {
            inWord = false;
            // tokensRead still equals this word's index here, so the extents that end with this
            // word are exited.
            exitExtents();
        } else if (SaxUtils.isTextTag(uri, qName) || qName.equals("documentCutoff")) {
            // The end of the text, or the cutoff, completes the final token.
            tokensRead++;
            finishToken();
            if (!unfinishedExtents.isEmpty()) {
                // Still in extents for which the end is not yet known

                // If tokens read goes past end, then we need to get the next tokens in file and then remove
                // containers for elements that are closed before tokensRead
                int maxEnd = 0;
                // maxEnd is the furthest token any open window needs. Example: start 8, length 2,
                // radius 3 and tokensRead 10 give maxEnd 13, so 3 tokens are fetched from the
                // following documents.
                for (ExtentWithContainers extent : unfinishedExtents) {
                    maxEnd = Math.max(maxEnd, extent.getStartTokenNumber() + extent.getLength() + windowRadius);
                }

                Pair<List<Token>, LinkedHashMap<Integer, List<String>>> overflowTokensAndElementsClosed =
                        StartAndEndExtractor.getTokensAfterDocument(
                                indexSearcher,
                                docId,
                                numberInDocumentSeries,
                                maxEnd - tokensRead
                        );
                List<Token> overflowTokens = overflowTokensAndElementsClosed.getKey();

                // This must run before tokensRead grows, because it measures each extent's
                // overflow from the end of this document.
                removeContainersForUnfinishedExtents(overflowTokensAndElementsClosed.getValue());

                lastTokens.addAll(overflowTokens);
                tokensRead += overflowTokens.size();
                // Every remaining window is saved now. If fewer tokens came back than asked for,
                // right contexts are cut at the end of lastTokens.
                saveWindows(unfinishedExtents);
            }
        } else {
            if (SaxUtils.isPunctuationTag(qName)) {
                inPunctuation = false;
            }
            // Takes the innermost open element with this name. Every Container is distinct, so
            // only that element is struck from each open extent, which leaves just the elements
            // that enclose a whole extent.
            Container container = elementsCurrentlyIn.removeContainer(qName);
            // any containers from extents that end before this tag will be managed when are getting next tokens for extents
            // that go beyond our tokensCollected
            for (ExtentWithContainers extent : extentsCurrentlyIn) {
                extent.getContainerList().remove(container);
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        // Text outside every window is not kept, and neither is anything after the cutoff.
        if (windowsCurrentlyIn > 0 && !documentCutoffReached) {
            String tokenText = new String(chars, start, length);
            if (inWord) {
                currentTokenBuilder.appendWordContent(tokenText);
            } else if (inPunctuation) {
                currentTokenBuilder.appendPunctuationContent(tokenText);
            } else {
                currentTokenBuilder.appendOtherContent(tokenText);
            }
        }
    }

    public List<ContextWindow> getWindows() {
        // Windows are saved in completion order, which differs from start order when lengths
        // differ. Sorting by extent restores document order.
        return windowsWithExtents.stream()
                .sorted(Comparator.comparing(Pair::getKey))
                .map(Pair::getValue)
                .collect(Collectors.toList());
    }

    /* ----------------------------- PRIVATE METHODS ---------------------------------- */


    // Extent management (called as tokens are finished):

    private void populateExtentsByStartAndEnd() {
        for (ExtentWithContainers extent : unfinishedExtents) {
            if (extent.getStartDocId() != docId) {
                throw new IllegalStateException("SaxWindowCollector should only be given extents with the relevant doc ID.");
            }

            List<ExtentWithContainers> extentsStartingHere = extentsByStart.computeIfAbsent(
                    extent.getStartTokenNumber(),
                    start -> new ArrayList<>()
            );
            extentsStartingHere.add(extent);

            // The end key is exclusive: an extent at 4 with length 2 covers tokens 4 and 5 and is
            // stored under 6.
            List<ExtentWithContainers> extentsEndingHere = extentsByEnd.computeIfAbsent(
                    extent.getStartTokenNumber() + extent.getLength(),
                    end -> new ArrayList<>()
            );
            extentsEndingHere.add(extent);
        }
    }


    private void finishToken() {
        // Outside every window the buffer is emptied, so lastTokens always holds the contiguous
        // tokens ending just before tokensRead. saveWindows relies on this.
        if (windowsCurrentlyIn > 0) {
            lastTokens.add(currentTokenBuilder.build());
            currentTokenBuilder = new TokenBuilder();
        } else {
            if (!lastTokens.isEmpty()) {
                lastTokens = new ArrayList<>();
            }
        }

        List<ExtentWithContainers> extentsToFinish = getExtentsToFinish();
        saveWindows(extentsToFinish);
        unfinishedExtents.removeAll(extentsToFinish);

        // Finished windows are removed and newly started ones counted in, in one step, after the
        // token is stored.
        windowsCurrentlyIn += getExtentsToBegin().size() - extentsToFinish.size();
    }


    private List<ExtentWithContainers> getExtentsToFinish() {
        // The right context is complete once windowRadius tokens past the exclusive end have been
        // read. Example: start 5, length 1, radius 2 ends at 6 and is finished when tokensRead
        // reaches 8.
        return extentsByEnd.getOrDefault(tokensRead - windowRadius, List.of());
    }

    private void removeContainersForUnfinishedExtents(LinkedHashMap<Integer, List<String>> containersByClosingPosition) {
        for (ExtentWithContainers extent : unfinishedExtents) {

            // Number of this extent's node tokens beyond the document. Entries whose closing
            // position is below this count are removed by name from its containers.
            int extentOverflow = extent.getStartTokenNumber() + extent.getLength() - tokensRead;

            // remove containers for elements that have been closed according to overflowTokensAndElementsClosed
            containersByClosingPosition.entrySet().stream()
                    .filter(entry -> entry.getKey() < extentOverflow) // keep entries where the closing position is less than the extent overflow
                    .forEach(entry -> {
                        extent.getContainerList().removeContainers(entry.getValue());
                    });
        }
    }

    private void saveWindows(List<ExtentWithContainers> extents) {
        // Document index of lastTokens.get(0). Example: start 5, length 1, radius 2 leaves tokens
        // 3 to 7 held at tokensRead 8. lastTokensStart is then 3 and the node index is 2, giving
        // left context 0..2, node 2..3 and right context 3..5.
        int lastTokensStart = tokensRead - lastTokens.size();
        for (ExtentWithContainers extent : extents) {
            // Max with zero in case the left radius goes beyond the first token read.
            // Need to only chop off start if it is positive,
            // because could have an extent starting at token number 0, when leftExtentRadius is 10 for example.
            int nodeStartIndex = extent.getStartTokenNumber() - lastTokensStart;
            int nodeEndIndex = nodeStartIndex + extent.getLength();


            List<Token> leftContext = lastTokens.subList(
                    Math.max(0, nodeStartIndex - windowRadius),
                    nodeStartIndex
            );
            List<Token> node = lastTokens.subList(
                    nodeStartIndex,
                    nodeEndIndex
            );
            // Min with size in case rightRadius goes beyond the last token read.
            List<Token> rightContext = lastTokens.subList(
                    nodeEndIndex,
                    Math.min(lastTokens.size(), nodeEndIndex + windowRadius)
            );

            // Keys join the element and attribute names with a space. Values follow container
            // order, outermost first, so nested elements carrying the same attribute add several
            // values.
            Map<String, List<String>> attributeValues = new HashMap<>();
            for (Container container : extent.getContainerList()) {
                String qName = container.elementName();
                Attributes attributes = container.attributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attributeName = attributes.getQName(i);
                    String attributeValue = attributes.getValue(i);

                    List<String> values = attributeValues.computeIfAbsent(
                            qName + " " + attributeName,
                            name -> new ArrayList<>()
                    );

                    values.add(attributeValue);
                }
            }

            // The node's corpus position is the file's starting token plus the extent's start
            // within this document.
            CorpusPosition nodeFilePosition = new CorpusPosition(
                    filePosition.getItemId(),
                    filePosition.getTokenNumber() + extent.getStartTokenNumber()
            );

            ContextWindow window = new ContextWindow(nodeFilePosition, fileName, leftContext, node, rightContext, attributeValues);
            windowsWithExtents.add(new Pair<>(extent.getExtent(), window));
        }
    }

    private List<ExtentWithContainers> getExtentsToBegin() {
        // A window opens windowRadius tokens before its node, so it is counted in when tokensRead
        // reaches start - windowRadius.
        return extentsByStart.getOrDefault(tokensRead + windowRadius, List.of());
    }


    // Extent element container ops:

    private void enterExtents() {
        List<ExtentWithContainers> extentsToEnter = getExtentsToEnter();
        for (ExtentWithContainers extentToEnter : extentsToEnter) {
            // Snapshot of the elements open when the node's first word begins, outermost first.
            // Elements that close later are struck while the extent stays in extentsCurrentlyIn.
            extentToEnter.getContainerList().addAll(elementsCurrentlyIn);
        }

        List<ExtentWithContainers> extentsToEnterAndStayIn = CollectionUtil.filter(
                extentsToEnter,
                extent -> extent.getLength() > 0
        );
        extentsCurrentlyIn.addAll(extentsToEnterAndStayIn);
    }

    private List<ExtentWithContainers> getExtentsToEnter() {
        return extentsByStart.getOrDefault(tokensRead, List.of());
    }

    private void exitExtents() {
        List<ExtentWithContainers> extentsToExit = getExtentsToExit();
        extentsCurrentlyIn.removeAll(extentsToExit);
    }

    private List<ExtentWithContainers> getExtentsToExit() {
        // Called at a word's end, when tokensRead equals that word's index, so + 1 is the
        // exclusive end.
        return extentsByEnd.getOrDefault(tokensRead + 1, List.of());
    }

    private static class ExtentWithContainers {
        private final IndexDocumentExtent extent;
        private final ContainerList containerList = new ContainerList();

        public ExtentWithContainers(IndexDocumentExtent extent) {
            this.extent = extent;
        }

        public IndexDocumentExtent getExtent() {
            return extent;
        }

        public int getStartDocId() {
            return extent.getStartDocId();
        }

        public int getStartTokenNumber() {
            return extent.getStartTokenNumber();
        }

        public int getLength() {
            return extent.getLength();
        }

        public ContainerList getContainerList() {
            return containerList;
        }
    }

    // TODO - stack is probably a better data structure for this.
    private static class ContainerList extends ArrayList<Container> {

        public void addContainer(String qName, Attributes attributes) {
            this.add(new Container(qName, attributes));
        }

        /**
         * Removes and returns the latest open element with this name, or returns null if there is
         * none.
         */
        public Container removeContainer(String qName) {
            // Search from the most recently opened element
            for (int i = this.size() - 1; i >= 0; i--) {
                if (this.get(i).elementName().equals(qName)) {
                    return this.remove(i);
                }
            }
            return null;
        }

        public void removeContainers(Collection<String> qNames) {
            for (String qName : qNames) {
                this.removeContainer(qName);
            }
        }
    }

    /**
     * The id from a shared counter makes each Container unequal to every other, so same-named
     * elements with equal attributes are told apart on removal.
     */
    private record Container(int id, String elementName, Attributes attributes) {

        private static final AtomicInteger nextId = new AtomicInteger();

        /**
         * Attributes are copied because a SAX parser may reuse its Attributes object after
         * startElement returns.
         */
        private Container(String elementName, Attributes attributes) {
            this(
                    nextId.getAndIncrement(),
                    elementName,
                    new AttributesImpl(attributes)
            );
        }
    }
}
