/*
 * Crawls the web level by level from a set of start URLs and indexes each fetched page or file
 * into a new corpus index. createCorpus opens an Indexer and loops over depths, and
 * scrapeAndGetNextLevelUrls fetches each URL of a level through scrapeUrl. That method turns HTML
 * into XML with webpageToXml, or other files into XML through Tika, then indexes the XML and
 * returns links for the next level. Failures go through skip, which fills urlsSkipped and
 * errorLogBuilder for the final alerts and log. finalizeIndex commits and registers the corpus,
 * and execute deletes the index directory whenever creation fails.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.webtab;

import com.google.common.net.InternetDomainName;

import indexmetadata.IndexUserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.ir.index.IndexWritingException;
import cynezo.ir.index.Indexer;
import cynezo.ui.node.SavableTextArea;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.CorpusCreationUtil;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.BindingUtil;
import cynezo.util.DirectoryUtil;
import cynezo.util.Escaper;
import cynezo.util.HandledException;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.lucene.util.ThreadInterruptedException;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ScrapeCorpusTask extends ProgressDialogTask<Boolean> {
    private final List<URL> initialUrls;
    private final File indexDir;
    private final IndexUserInfo indexUserInfo;
    private final int maxPages;
    private final int maxDepth;
    private final Pattern mimeTypeRegex;
    private final boolean followExternalLinks;
    private final boolean randomizeOrder;
    private final String contentCssSelector;
    private final String linksCssSelector;
    private final SpacyModel spacyModel;
    private final SpacyModel pymusasModel;
    /**
     * URLs attempted at any depth, whether they succeeded or were skipped; they are removed from
     * each next level so that no page is fetched twice.
     */
    private final Set<URL> urlsTried = new HashSet<>();
    /**
     * URLs given up on, in the order they failed; passed to the indexer on commit and listed in
     * the completion alerts.
     */
    private final List<URL> urlsSkipped = new ArrayList<>();
    /**
     * Accumulated skip messages with their causes and stack traces; stored with the index and
     * shown in the alerts.
     */
    private final StringBuilder errorLogBuilder = new StringBuilder();

    /**
     * Heading for the current URL or for finalizing, put in front of every status update; null
     * when no heading applies.
     */
    private String statusPrefix;

    public ScrapeCorpusTask(
            List<URL> initialUrls, File indexDir, IndexUserInfo indexUserInfo,
            int maxPages, int maxDepth, String mimeTypeRegex, boolean followExternalLinks, boolean randomizeOrder,
            String contentCssSelector, String linksCssSelector, SpacyModel spacyModel, SpacyModel pymusasModel
    ) {
        super(I18n.getMessage("webScraper.progress.heading"), indexUserInfo.name, Modality.NONE);

        this.initialUrls = initialUrls;
        this.indexDir = indexDir;
        this.indexUserInfo = indexUserInfo;
        this.maxPages = maxPages;
        this.maxDepth = maxDepth;
        // Compiled once here, so an invalid pattern fails in the constructor, before any crawling
        // starts.
        this.mimeTypeRegex = Pattern.compile(mimeTypeRegex);
        this.followExternalLinks = followExternalLinks;
        this.randomizeOrder = randomizeOrder;
        this.contentCssSelector = contentCssSelector;
        this.linksCssSelector = linksCssSelector;
        this.spacyModel = spacyModel;
        this.pymusasModel = pymusasModel;
    }

    @Override
    protected Boolean execute() {
        // Alerts are posted to the JavaFX application thread with Platform.runLater, and the
        // choice of alert depends on whether any URL was skipped.
        boolean corpusCreated = createCorpus();
        if (!corpusCreated) {
            // A failed build can leave a partial index behind, so its directory is removed.
            deleteIndexDir();
        } else if (urlsSkipped.isEmpty()) {
            Platform.runLater(() -> Alerter.showAndWait(
                    Alert.AlertType.INFORMATION, I18n.getMessageProperty("webScraper.completed")
            ));
        } else {
            Platform.runLater(this::alertCompletedWithUrlsSkipped);
        }
        return corpusCreated;
    }

    @Override
    public void updateStatusLabel(String newStatus) {
        // With prefix P and status S the label reads P, a colon, a line break and then S; with no
        // prefix it shows S alone.
        String fullStatus = (statusPrefix == null) ? newStatus : (statusPrefix + ":\n" + newStatus);
        super.updateStatusLabel(fullStatus);
    }

    /**
     * @return {@code true} if corpus was successfully created
     */
    private boolean createCorpus() {
        // Start creating indexer
        updateStatusLabel(I18n.getMessage("newCorpus.initializingIndexer"));
        updateProgressBar(-1.0);
        try {
            try (
                    Indexer indexer = new Indexer(this, indexDir, indexUserInfo, spacyModel, pymusasModel)
            ) {
                throwHandledExceptionIfCancelled();

                // Scrape
                indexer.setTokenLimit(1000);
                LinkedHashSet<URL> currentLevelUrls = new LinkedHashSet<>(initialUrls);
                int depth = 0;
                // Depth 0 is the start URLs. With maxDepth 2 the loop scrapes levels 0, 1 and 2,
                // and it stops earlier once maxPages files have been indexed.
                while (true) {
                    if (depth > maxDepth || indexer.getFilesIndexed() >= maxPages) {
                        break;
                    }
                    currentLevelUrls = scrapeAndGetNextLevelUrls(currentLevelUrls, indexer, depth);
                    throwHandledExceptionIfCancelled();
                    // Drops every URL already attempted, so a page linked from several levels or
                    // pages is fetched only once.
                    currentLevelUrls.removeAll(urlsTried);
                    depth++;
                }

                // Do final steps to complete index
                finalizeIndex(indexer);

                return true;
            } catch (InterruptedException e) {
                // An interrupt is treated as a cancellation only if the task was cancelled.
                // Otherwise it is rethrown, and the Throwable handler below reports it with the
                // index directory.
                throwHandledExceptionIfCancelled();
                throw e;
            }
        } catch (HandledException ignored) {
            // Already handled
        } catch (IOException e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("newCorpus.problemInitializingIndexer"), e);
        } catch (Throwable e) { // Plus all runtime exceptions
            alertErrorWithIndexDir(I18n.getMessage("webScraper.errorCreatingCorpus"), e);
        }
        // Every failure path ends here, so execute deletes the index directory.
        return false;
    }

    /**
     * Scrapes as many URLs of one level as the remaining page budget allows and returns all links
     * found, in discovery order and without duplicates.
     */
    private LinkedHashSet<URL> scrapeAndGetNextLevelUrls(
            Collection<URL> urlsToScrape, Indexer indexer, int depth
    ) throws HandledException {
        LinkedHashSet<URL> nextLevelUrls = new LinkedHashSet<>();
        // Shuffles a copy, so the caller's set keeps its order.
        if (randomizeOrder) {
            List<URL> shuffledUrlsToScrape = new ArrayList<>(urlsToScrape);
            Collections.shuffle(shuffledUrlsToScrape);
            urlsToScrape = shuffledUrlsToScrape;
        }
        // Budget example: 10 URLs with maxPages 20 and 15 files already indexed gives 5 attempts.
        // A zero or negative budget ends the loop before any fetch.
        int numberToAttempt = Math.min(urlsToScrape.size(), maxPages - indexer.getFilesIndexed());
        int i = 0;
        for (URL url : urlsToScrape) {
            throwHandledExceptionIfCancelled();
            if (i >= numberToAttempt) {
                break;
            }
            statusPrefix =
                    (
                            (depth == 0) ?
                                    I18n.getMessage("webScraper.scrapingInitialUrls") :
                                    I18n.getMessage("webScraper.scrapingAtDepth", depth)
                    ) + " " + I18n.getMessage(
                            "webScraper.urlNumber",
                            StatisticsFormatter.formatInteger(i + 1),
                            StatisticsFormatter.formatInteger(numberToAttempt)
                    )
            ;
            // numberToAttempt is positive here, because the check above breaks first when it is
            // not, so the division is safe.
            updateProgressBar((double) i / numberToAttempt);
            try {
                List<URL> linkUrls = scrapeUrl(url, indexer, depth);
                nextLevelUrls.addAll(linkUrls);
            } catch (Indexer.CannotIndexFileException e) {
                // If there was an error, increase the total number to attempt
                numberToAttempt = Math.min(numberToAttempt + 1, urlsToScrape.size());
            }
            throwHandledExceptionIfCancelled();
            // Reached only when not cancelled; successes and skips are both marked as tried.
            urlsTried.add(url);
            i++;
        }
        return nextLevelUrls;
    }

    /**
     * Downloads the URL and dispatches on its content type; every download failure becomes a skip,
     * so the crawl goes on.
     */
    private List<URL> scrapeUrl(URL url, Indexer indexer, int depth) throws HandledException,
            Indexer.CannotIndexFileException {
        throwHandledExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("webScraper.downloadingUrlFile"));
        // ignoreContentType lets non-HTML bodies through, and maxBodySize(0) removes jsoup's limit
        // on body size.
        Connection connection = Jsoup.connect(
                url.toExternalForm()
        ).ignoreContentType(true).maxBodySize(0);
        try {
            Connection.Response response = connection.execute();
            String mimeType = response.contentType();
            // matches() needs the whole Content-Type value to match, parameters included (for
            // example "text/html; charset=UTF-8"); a missing type is always skipped.
            if (mimeType == null || !mimeTypeRegex.matcher(mimeType).matches()) {
                throw skip(
                        url, I18n.getMessage("webScraper.urlSkipped.fileTypeNotEnabled"),
                        new RuntimeException(I18n.getMessage("webScraper.mimeTypeNotEnabled", mimeType))
                );
            }
            // HTML and XHTML types are parsed as pages and yield links; any other accepted type
            // goes to Tika and yields none.
            if (mimeType.matches("text/html.*|.*/.*xhtml.*")) { // Web page
                updateStatusLabel(I18n.getMessage("webScraper.parsingWebpage"));
                Document document = response.parse();
                return scrapeWebpage(url, document, indexer, depth);
            } else { // Other document
                return scrapeFile(url, response.bodyAsBytes(), indexer, depth);
            }
        } catch (HttpStatusException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.httpError"), e);
        } catch (SocketTimeoutException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.connectionTimedOut"), e);
        } catch (IOException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.errorRetrieving"), e);
        }
    }

    private List<URL> scrapeWebpage(URL url, Document document, Indexer indexer, int depth) throws HandledException,
            Indexer.CannotIndexFileException {
        // webpageToXml changes the document in place before links are read from it; links come
        // from href attributes, which it does not touch.
        String xml = webpageToXml(url, document, depth);
        index(url, xml, indexer);
        return getLinksInWebpage(url, document);
    }

    private List<URL> scrapeFile(URL url, byte[] fileBytes, Indexer indexer, int depth)
            throws Indexer.CannotIndexFileException, HandledException {
        String xml = fileBytesToXml(url, fileBytes, depth);
        index(url, xml, indexer);
        throwHandledExceptionIfCancelled();
        return List.of();
    }

    private String webpageToXml(URL url, Document document, int depth) throws HandledException,
            Indexer.CannotIndexFileException {
        throwHandledExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("webScraper.convertingToXml"));
        // Replace style and script content with an omission marker giving its character length
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml).prettyPrint(false);
        document.select("style, script").forEach(element -> {
            String omissionType = element.tagName() + " element content";
            int characterLength = element.wholeText().length();
            // For example, a script with 120 characters of content ends up holding only an
            // omission marker with characterLength 120.
            element.text("<omission type=\"" + omissionType + "\" characterLength=\"" + characterLength + "\" />");
        });
        throwHandledExceptionIfCancelled();
        // Make sure SVG namespaces are declared for the XML output
        document.select("svg").forEach(svg -> {
            if (!svg.hasAttr("xmlns")) {
                // XML output needs the SVG namespace declared even where the HTML leaves it out.
                svg.attr("xmlns", "http://www.w3.org/2000/svg");
            }
            // Declare the svg prefix, reusing an existing declaration if present
            String svgNamespace = svg.hasAttr("xmlns:svg") ? svg.attr("xmlns:svg") : svg.attr("xmlns");
            svg.attr("xmlns:svg", svgNamespace);
            if (!svg.hasAttr("xmlns:xlink")) {
                svg.attr("xmlns:xlink", "http://www.w3.org/1999/xlink");
            }
        });
        throwHandledExceptionIfCancelled();
        // Put SVG text elements in the svg namespace
        document.select("svg text").forEach(textElement -> textElement.tagName("svg:text"));

        throwHandledExceptionIfCancelled();
        Elements contentSelection = document.body().select(contentCssSelector);
        // Text nodes are attached to parent elements so these can result in duplication, so we remove elements
        // which are children of another element that matched the selection
        Set<Element> elementsToScrape = new LinkedHashSet<>(contentSelection);
        // Selecting ':root *' within the matches finds the descendants of each matched element;
        // removing them keeps only the outermost matches, so text is not exported twice.
        contentSelection.select(":root *").forEach(elementsToScrape::remove);
        throwHandledExceptionIfCancelled();
        if (elementsToScrape.isEmpty()) {
            // No cause is given, so the log entry has only the reason and no stack trace.
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.noMatchingContent"), null);
        }
        String urlString = url.toExternalForm();
        // The wrapper stores the escaped title, the URL and the crawl depth as attributes, and
        // declares the XHTML namespace for the copied elements.
        StringBuilder xmlBuilder = new StringBuilder(
                "<text title=\"" + Escaper.escapeXmlAttributeValue(document.title())
                        + "\" url=\"" + Escaper.escapeXmlAttributeValue(urlString)
                        + "\" crawlDepth=\"" + depth
                        + "\"><html xmlns=\"http://www.w3.org/1999/xhtml\">");
        for (Element element : elementsToScrape) {
            throwHandledExceptionIfCancelled();
            xmlBuilder.append(element.outerHtml());
        }
        xmlBuilder.append("</html></text>");
        return xmlBuilder.toString();
    }

    private String fileBytesToXml(URL url, byte[] fileBytes, int depth) throws Indexer.CannotIndexFileException,
            HandledException {
        throwHandledExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("webScraper.convertingToXml"));
        Tika tika = new Tika();
        // A value of -1 removes Tika's default cap on the length of extracted text, so large files
        // are not cut short.
        tika.setMaxStringLength(-1);
        Metadata metadata = new Metadata();
        try {
            String text = tika.parseToString(new ByteArrayInputStream(fileBytes), metadata);
            String title = metadata.get("dc:title");
            // Files without a dc:title in their metadata get the title NA.
            title = (title == null) ? "NA" : title;
            String urlString = url.toExternalForm();
            return "<text title=\"" + Escaper.escapeXmlAttributeValue(title)
                    + "\" url=\"" + Escaper.escapeXmlAttributeValue(urlString)
                    + "\" crawlDepth=\"" + depth + "\">" +
                    Escaper.escapeBasicXmlCharacters(text) +
                    "</text>";
        } catch (TikaException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.errorParsing"), e);
        } catch (IOException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.errorReading"), e);
        }
    }

    private void index(URL url, String xml, Indexer indexer) throws HandledException, Indexer.CannotIndexFileException {
        throwHandledExceptionIfCancelled();
        String urlString = url.toExternalForm();
        // Content-level failures become skips, while interrupts and index write errors abort the
        // whole scrape as HandledException.
        try {
            // Both web pages and files reach the indexer as application/xml, identified by the URL
            // string.
            indexer.index("application/xml", xml, urlString);
        } catch (Indexer.NoTokensInFileException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.noMatchingText"), e);
        } catch (Indexer.CannotIndexFileException e) {
            throw skip(url, I18n.getMessage("webScraper.urlSkipped.fileCouldNotBeProcessed"), e);
        } catch (InterruptedException | ClosedChannelException e) {
            // If the task was cancelled, this throws the cancellation instead of showing an alert.
            throwHandledExceptionIfCancelled();
            Alerter.showErrorAndWait(I18n.getMessageProperty("webScraper.indexingInterrupted", urlString), e);
            throw new HandledException(e);
        } catch (IndexWritingException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessage("webScraper.errorWritingToIndex", urlString), e);
            throw new HandledException(e);
        }
    }

    private List<URL> getLinksInWebpage(URL url, Document document) throws HandledException {
        throwHandledExceptionIfCancelled();
        updateStatusLabel(I18n.getMessage("webScraper.findingLinks"));
        // The site is either an InternetDomainName or a String, so a link matches only when both
        // hosts resolve to the same kind and value.
        Object domainName = getSite(url.getHost());
        return CollectionUtil.mapAndFilterOutNull(
                document.body().select(linksCssSelector).select("a[href]"),
                a -> {
                    try {
                        // Anchors are taken only inside elements matching linksCssSelector, and
                        // each href is resolved to an absolute URL and normalized.
                        URL linkUrl = WebTabView.getNormalizedUrl(a.absUrl("href"));
                        Object linkDomainName = getSite(linkUrl.getHost());
                        // Compares sites rather than hosts, so links between subdomains of one
                        // registrable domain count as internal.
                        if (followExternalLinks || linkDomainName.equals(domainName)) {
                            return linkUrl;
                        }
                    } catch (Throwable ignored) { // Error parsing URL or internet domain name
                    }
                    // Any link that cannot be parsed, or that is external while following is off,
                    // becomes null and is filtered out.
                    return null;
                }
        );
    }

    /** The site of a host: its domain under a public suffix, else (an IP address, localhost...) the host itself */
    private static Object getSite(String host) {
        try {
            // from rejects strings that are not domain names, such as IP addresses, and
            // topPrivateDomain rejects hosts under no public suffix.
            return InternetDomainName.from(host).topPrivateDomain();
        } catch (IllegalArgumentException | IllegalStateException e) {
            return host;
        }
    }

    /**
     * Records the URL and reason, plus the cause's message and stack trace when a cause is given.
     * It returns the exception rather than throwing it, so callers write throw skip(...).
     */
    private Indexer.CannotIndexFileException skip(URL url, String reason, Throwable e) {
        urlsSkipped.add(url);
        String returnMessage = I18n.getMessage("webScraper.urlSkipped", url.toExternalForm(), reason);
        errorLogBuilder.append("\n\n\n").append(returnMessage);
        if (e != null) {
            errorLogBuilder.append("\n")
                    .append(I18n.getMessage("error.message", e.getMessage()))
                    .append("\n").append(ExceptionUtils.getStackTrace(e));
        }
        return (e == null) ? new Indexer.CannotIndexFileException(returnMessage) : new Indexer.CannotIndexFileException(
                returnMessage, e
        );
    }

    private void finalizeIndex(Indexer indexer) throws HandledException {
        // With nothing indexed there is nothing to commit; the alert lists every skipped URL, and
        // the thrown exception makes createCorpus return false.
        if (indexer.getFilesIndexed() == 0) {
            PlatformUtil.runNowOrLater(this::alertAllUrlsSkipped);
            throw new HandledException(I18n.getMessage("webScraper.noUrlsCouldBeProcessed"));
        }
        statusPrefix = I18n.getMessage("newCorpus.finalizingIndex");
        try {
            throwHandledExceptionIfCancelled();
            updateProgressBar(-1.0);
            // Skipped URLs are passed as URIs along with the error log; a URL that is not a valid
            // URI escapes as a RuntimeException and is reported by createCorpus.
            indexer.commitAndClose(CollectionUtil.map(urlsSkipped, url -> {
                try {
                    return url.toURI();
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            }), errorLogBuilder.toString());
        } catch (InterruptedException | ThreadInterruptedException | ClosedByInterruptException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessage("newCorpus.finalizingIndexInterrupted"), e);
            throw new HandledException(e);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessage("newCorpus.indexCouldNotBeFinalized"), e);
            throw new HandledException(e);
        } finally {
            // Cleared whether the commit succeeds or fails, so later status updates stand alone.
            statusPrefix = null;
        }
        throwHandledExceptionIfCancelled();

        // Add corpus to list
        Corpus corpus;
        try {
            updateStatusLabel(I18n.getMessage("newCorpus.addingCorpus"));
            // Reopens the committed index directory as a Corpus and adds it to the shared list.
            corpus = new Corpus(indexDir);
            CorporaManager.getCorpora().add(corpus);
        } catch (InterruptedException e) {
            throwHandledExceptionIfCancelled();
            alertErrorWithIndexDir(I18n.getMessage("newCorpus.addingCorpusInterrupted"), e);
            throw new HandledException(e);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessage("webScraper.newIndexUnreadable"), e);
            throw new HandledException(e);
        }
        if (corpus.isFinished()) { // Add lemma and lexeme
            CorpusCreationUtil.addLemmaAndLexemeIfPossible(corpus);
        }
    }

    private void deleteIndexDir() {
        try {
            updateStatusLabel(I18n.getMessage("webScraper.deletingIndex"));
            // Runs only after a failed build, so the partial index does not remain on disk.
            DirectoryUtil.deleteDir(indexDir);
        } catch (IOException e) {
            alertErrorWithIndexDir(I18n.getMessage("newCorpus.deletingIndexFailed"), e);
        }
    }

    /**
     * Adds the absolute index directory path on a new indented line under the message.
     */
    private void alertErrorWithIndexDir(String text, Throwable error) {
        Alerter.showErrorAndWait(
                BindingUtil.concatObservably(
                        text + "\n\t" +
                                I18n.getMessageProperty("error.indexDirectory", indexDir.getAbsolutePath())
                ), error
        );
    }

    private void alertAllUrlsSkipped() {
        VBox vBox = getCorpusErrorLogContainer();
        vBox.getChildren().add(0, LabelUtil.createLabel(I18n.getMessageProperty("webScraper.allUrlsSkipped")));
        Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("error"), vBox);
    }

    private void alertCompletedWithUrlsSkipped() {
        VBox vBox = getCorpusErrorLogContainer();
        vBox.getChildren().add(0, LabelUtil.createLabel(
                I18n.getMessageProperty("webScraper.completedWithFailures", urlsSkipped.size())
        ));
        Alerter.showAndWait(Alert.AlertType.INFORMATION, I18n.getMessageProperty("message"), vBox);
    }

    /**
     * The text holds the count, the skipped URLs one per line, and then the detailed log.
     */
    private VBox getCorpusErrorLogContainer() {
        String urlStrings = urlsSkipped.stream()
                .map(URL::toExternalForm)
                .collect(Collectors.joining("\n"));
        // Example: one skip gives "1 URL" with the singular message, and three give "3 URLs" with
        // the plural one.
        String nUrls = (urlsSkipped.size() == 1) ? "1 URL" : (urlsSkipped.size() + " URLs");
        String errorLog = nUrls + I18n.getMessage(
                (urlsSkipped.size() == 1) ? "webScraper.urlCouldNotBeProcessed" : "webScraper.urlsCouldNotBeProcessed",
                urlsSkipped.size()
        ) + "\n" + urlStrings + "\n\n" + I18n.getMessage("moreInfoBelow") + errorLogBuilder;
        return new SavableTextArea(errorLog);
    }
}
