/*
 * Builds the corpus download tab: setUp fetches an XML listing from the corpora server and checks
 * its minimum-version tag against 6.0.2. If the check passes, it parses the listing into
 * downloadable corpora, drops those already installed locally, and fills a tree table that the
 * text field filters. The table selection drives the info box and the license checkbox, and the
 * checkbox in turn enables the download button. A successful download runs on a background task,
 * then removes the corpus and rebuilds the tree on the FX thread. A fetch or parse failure
 * disables the underlay and shows one of two overlays instead, so setUp must run after FXML
 * injection.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.downloadtab;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.ui.node.DetailsList;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.HyperlinkUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.IoStreamUtil;
import cynezo.util.StatisticsFormatter;
import milalio.VersionComparator;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.concurrent.Task;

import milalio.model.DownloadableCorpora;
import milalio.model.DownloadableCorpus;

/**
 * <p>
 * Controller for the corpora download tab.
 * </p>
 * <p>
 * Reads the corpora-info.xml file from the corpora server
 * to fill out a table with information on available corpora for download.
 * </p>
 *
 */

public class DownloadTabView implements AddCorporaTabView {
    /**
     * Base URL of the corpora server, taken from the system property cynezo.corporaUrl when it is
     * set and otherwise from the built-in default.
     */
    public static final URL CORPORA_URL;
    /**
     * Resolved relative to CORPORA_URL, so corpora-info.xml sits in the same directory; without a
     * trailing slash on the base, resolution would replace its last path segment instead.
     */
    private static final URL CORPORA_DETAILS_URL;
    /**
     * The lookbehind and lookahead keep the tags out of the match, so group() yields only the text
     * between them. Scanning raw text lets the version check run even when the XML no longer maps
     * onto DownloadableCorpora.
     */
    private static final Pattern MIN_CYNEZO_VERSION_PATTERN = Pattern
            .compile("(?<=<minCynezoVersion>)[^<>]*(?=</minCynezoVersion>)");

    static {
        // Static initialisers cannot throw checked exceptions, so a malformed URL aborts class
        // loading as an UncheckedIOException.
        try {
            CORPORA_URL = new URL(System.getProperty("cynezo.corporaUrl", "https://corpora.example/data/corpora/"));
            CORPORA_DETAILS_URL = new URL(CORPORA_URL, "corpora-info.xml");
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ACTION NODES
    private final CheckBox agreeCheckBox = new CheckBox();
    private final Button downloadButton = ButtonUtil.createButton(I18n.getMessageProperty("corpusHub.download"));
    /**
     * Fixed list returned as-is by getActionNodes, with the checkbox placed before the button.
     */
    private final List<Node> actionNodes = List.of(agreeCheckBox, downloadButton);

    // TREE TABLE
    private final TreeItem<DownloadableCorpus> tableRoot = new TreeItem<>(new DownloadableCorpus());
    /**
     * Compatible, not-yet-installed corpora; refreshTable derives the displayed tree from it, and
     * a successful download removes entries from it. It stays empty when setUp fails.
     */
    private List<DownloadableCorpus> downloadableCorpora = new ArrayList<>();
    /**
     * Starts as a constant null so the bindings at the end of setUp still work on the failure
     * paths. On success it is replaced by a mapping of the table selection that yields null for no
     * selection and for group rows, which have no version.
     */
    private ReadOnlyObjectProperty<DownloadableCorpus> selectedCorpusProperty = new ReadOnlyObjectWrapper<>(null);

    @FXML
    protected VBox underlay;

    @FXML
    protected TextField filterTextField;

    @FXML
    protected TreeTableView<DownloadableCorpus> downloadTable;
    @FXML
    protected TreeTableColumn<DownloadableCorpus, String> nameColumn, versionColumn, languageColumn;
    @FXML
    protected TreeTableColumn<DownloadableCorpus, Long> tokenCountColumn;

    // INFO BOX
    @FXML
    protected VBox corpusInfoBox;

    // ERROR OVERLAYS
    // ... if we failed to download corpora-info.xml
    @FXML
    protected VBox downloadFailedOverlay;

    // ... if we failed to parse corpora-info.xml or a newer version is required
    @FXML
    protected VBox updateOverlay;
    @FXML
    protected Label updateVersionLabel;

    @Override
    public void setUp() {
        try (InputStream fileInputStream = CORPORA_DETAILS_URL.openStream()) {
            // Local corpora are keyed as name, tab, version, so a corpus is hidden only when that
            // exact version is installed; other versions with the same name still appear.
            List<String> localCorporaNamesWithVersions = CollectionUtil.map(CorporaManager.getCorpora(),
                    corpus -> corpus.getName() + "\t" + corpus.getVersion());
            String corporaInfoXml = IoStreamUtil.readUtf8InputStream(fileInputStream);
            // Only the first match counts; a missing tag gives null, which later selects the
            // could-not-parse message.
            String minVersionRequired = MIN_CYNEZO_VERSION_PATTERN.matcher(corporaInfoXml).results()
                    .findFirst().map(MatchResult::group).orElse(null);
            final VersionComparator versionComparator = new VersionComparator();
            // Example: a required "6.1" compares above 6.0.2 and leads to the newerVersionNeeded
            // overlay showing 6.1, while "6.0.2" or lower passes.
            if (minVersionRequired != null && versionComparator.compare(minVersionRequired, "6.0.2") <= 0) {
                // A corpus is kept when 6.0.2 is at least its earliest compatible version, its own
                // version is not older than OLDEST_SUPPORTED_CYNEZO_VERSION, and it is not
                // installed. A readValue failure jumps to the parse-error catch.
                downloadableCorpora = CollectionUtil
                        .filter(
                                new XmlMapper().readValue(corporaInfoXml,
                                        DownloadableCorpora.class)
                                        .getCorpusList(),
                                downloadableCorpus -> versionComparator.compare("6.0.2",
                                        downloadableCorpus.getEarliestCompatibleCynezoVersion()) >= 0
                                        && versionComparator.compare(downloadableCorpus.getCynezoVersion(),
                                                CorporaManager.OLDEST_SUPPORTED_CYNEZO_VERSION) >= 0
                                        && !localCorporaNamesWithVersions.contains(
                                                downloadableCorpus.getName()
                                                        + "\t" + downloadableCorpus.getVersion()));
                // Must be assigned before setUpTable, which attaches its listener to this
                // property, and before the bindings after the try block.
                selectedCorpusProperty = BindingUtil.mapToProperty(downloadTable.getSelectionModel().selectedItemProperty(), treeItem -> (treeItem != null && treeItem.getValue() != null && treeItem.getValue().getVersion() != null) ? treeItem.getValue() : null);
                setUpTable();
                // Each text change rebuilds the whole tree from downloadableCorpora.
                filterTextField.textProperty().addListener(change -> refreshTable());
                refreshTable();
            } else {
                // Disabling the underlay blocks the table while the overlay covers it.
                underlay.setDisable(true);
                updateVersionLabel.textProperty()
                        .bind(minVersionRequired == null
                                ? I18n.getMessageProperty("corpusHub.couldNotParseCorporaInfo")
                                : I18n.getMessageProperty("corpusHub.newerVersionNeeded", minVersionRequired));
                updateOverlay.setVisible(true);
            }
        } catch (JsonProcessingException e) {
            underlay.setDisable(true);
            updateVersionLabel.textProperty().bind(I18n.getMessageProperty("corpusHub.couldNotParseCorporaInfo"));
            updateOverlay.setVisible(true);
        } catch (IOException e) {
            underlay.setDisable(true);
            downloadFailedOverlay.setVisible(true);
        }

        // Runs on every path; after a failure the selection property is still the null
        // placeholder, so the checkbox stays hidden.
        agreeCheckBox.textProperty().bind(I18n.getMessageProperty("iAgreeToTheLicense"));
        // Every selection change unticks the box, so agreeing to one corpus's license never
        // carries over to another; it also fires once right away.
        BindingUtil.addEagerListenerAndFire(this.selectedCorpusProperty, () -> agreeCheckBox.setSelected(false));
        // Binding managed as well as visible makes the hidden checkbox take no layout space.
        agreeCheckBox.managedProperty().bind(selectedCorpusProperty.isNotNull());
        agreeCheckBox.visibleProperty().bind(agreeCheckBox.managedProperty());
        downloadButton.disableProperty().bind(agreeCheckBox.selectedProperty().not());
        // The property is read at click time, so the current selection is what gets downloaded.
        downloadButton.setOnAction(actionEvent -> downloadAndExtractIndex(selectedCorpusProperty.get()));
    }

    @Override
    public List<Node> getActionNodes() {
        return actionNodes;
    }

    /**
     * Called once from setUp on success; it wires the cell factories, tree root, row behaviour and
     * the info-box listener.
     */
    private void setUpTable() {
        // make columns non-reorderable (fixed)
        downloadTable.getColumns().forEach(column -> column.setReorderable(false));

        // name column
        nameColumn.setCellValueFactory(
                cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getValue().getName()));
        nameColumn.getStyleClass().add("name-column");

        // version column
        versionColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(
                cellDataFeatures.getValue().getValue().getVersion()));
        // Sorts versions with VersionComparator instead of plain string order.
        versionColumn.setComparator(new VersionComparator());

        // language column
        languageColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(
                cellDataFeatures.getValue().getValue().getLanguage()));

        // token count column
        tokenCountColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>(
                cellDataFeatures.getValue().getValue().getTokenCount()));
        tokenCountColumn.setCellFactory(column -> new TreeTableCell<>() {
            @Override
            protected void updateItem(Long wordCount, boolean isEmptyRow) {
                super.updateItem(wordCount, isEmptyRow);
                // Cells are reused, so the graphic and text are reset on each update to avoid
                // showing a previous row's value.
                setGraphic(null);
                if (isEmptyRow || wordCount == null) {
                    setText(null);
                } else {
                    setText(StatisticsFormatter.abbreviateTokenCount(wordCount));
                }
            }
        });

        // behaviour
        downloadTable.setRoot(tableRoot);
        // Each row toggles expansion on a single click, so group rows open without the disclosure
        // arrow.
        downloadTable.setRowFactory(table -> {
            final TreeTableRow<DownloadableCorpus> row = new TreeTableRow<>();
            TableViewUtil.makeExpandAndCollapseOnSingleClick(row);
            return row;
        });
        // The info box is cleared and rebuilt on every selection change, on the FX thread; group
        // rows and no selection leave it empty.
        selectedCorpusProperty.addListener((observableSelection, oldCorpus, newCorpus) -> PlatformUtil.runNowOrLater(() -> {
            // clear info box before doing anything
            corpusInfoBox.getChildren().clear();
            // if a corpus is selected, add info box content
            if (newCorpus != null) {
                corpusInfoBox.getChildren().add(createInfoBoxHeading(newCorpus));
                if (newCorpus.getDescription() != null) {
                    corpusInfoBox.getChildren().add(createDescription(newCorpus));
                }
                corpusInfoBox.getChildren().add(createDetailsList(newCorpus));
            }
        }));
    }

    private Label createInfoBoxHeading(DownloadableCorpus corpus) {
        Label label = new Label(corpus.getName());
        label.getStyleClass().add("h2");
        return label;
    }

    private TextFlow createDescription(DownloadableCorpus corpus) {
        return new TextFlow(new Text(corpus.getDescription()));
    }

    /**
     * Rows appear in this fixed order, and each one is skipped when its value is null.
     */
    private DetailsList createDetailsList(DownloadableCorpus corpus) {
        DetailsList detailsList = new DetailsList()
                .addIfNotNull(I18n.getMessage("corpusInfo.shortName"), corpus.getShortName())
                .addIfNotNull(I18n.getMessage("corpusInfo.version"), corpus.getVersion())
                .addIfNotNull(I18n.getMessage("corpusInfo.language"), corpus.getLanguage())
                .addIfNotNull(I18n.getMessage("corpusInfo.textDates"), corpus.getTextDates())
                .addIfNotNull(I18n.getMessage("corpusInfo.textTypes"), corpus.getTextTypes())
                .addIfNotNull(I18n.getMessage("corpusInfo.mode"), corpus.getModeOfCommunication())
                .addIfNotNull(I18n.getMessage("corpusInfo.annotations"), corpus.getAnnotationDescription())
                .addIfNotNull(I18n.getMessage("corpusInfo.compilers"), corpus.getCompilers())
                .addIfNotNull(I18n.getMessage("corpusInfo.contact"), corpus.getContact())
                .addIfNotNull(I18n.getMessage("corpusInfo.citation"), corpus.getCitation())
                .addIfNotNull(I18n.getMessage("corpusInfo.moreInfo"), HyperlinkUtil.createHyperlink(corpus.getInfoUrl()));

        // URL and name give a link labelled with the name, a URL alone gives a bare link, a name
        // alone gives plain text, and neither gives no license row.
        String licenseName = corpus.getLicenseName();
        String licenseUrl = corpus.getLicenseUrl();
        if (licenseUrl != null) {
            Hyperlink hyperlink = (licenseName == null) ? HyperlinkUtil.createHyperlink(licenseUrl)
                    : HyperlinkUtil.createHyperlink(licenseUrl, licenseName);
            detailsList.add(I18n.getMessage("corpusInfo.license"), hyperlink);
        } else if (licenseName != null) {
            detailsList.add(I18n.getMessage("corpusInfo.license"), licenseName);
        }
        return detailsList;
    }

    /**
     * The download runs on a new thread so the UI stays responsive; the table changes only on
     * success, and is then updated back on the FX thread.
     */
    private void downloadAndExtractIndex(DownloadableCorpus corpus) {
        Task.newInstance(() -> {
            boolean downloadedSuccessfully = CommandInvoker.invoke(new DownloadCorpusCommand(corpus));
            if (downloadedSuccessfully) {
                PlatformUtil.runNowOrLater(() -> {
                    // Removing the corpus from the backing list and refreshing drops its row while
                    // keeping the current filter.
                    downloadableCorpora.remove(corpus);
                    refreshTable();
                });
            }
        }).runInNewThread();
    }

    private void refreshTable() {
        // filter
        String lowercaseFilter = filterTextField.getText().toLowerCase(Locale.ROOT);
        List<DownloadableCorpus> filteredCorpora = CollectionUtil.filter(downloadableCorpora, corpus -> corpus.getName().toLowerCase(Locale.ROOT).contains(lowercaseFilter));

        // group corpora by name
        Map<String, List<DownloadableCorpus>> corporaByName = new HashMap<>();
        filteredCorpora.forEach(corpus -> {
            List<DownloadableCorpus> corporaWithSameName =
                    corporaByName.computeIfAbsent(corpus.getName(), key -> new ArrayList<>());
            corporaWithSameName.add(corpus);
        });

        // convert each corpus group to a tree item (with a child per corpus if the group has several)
        List<TreeItem<DownloadableCorpus>> treeItems = new ArrayList<>();
        corporaByName.values().forEach(corpora -> {
            // A name with only one version becomes a plain selectable row.
            if (corpora.size() == 1) {
                treeItems.add(new TreeItem<>(corpora.get(0)));
            } else {
                // A group row is a synthetic corpus with no version, so the selection mapping
                // turns it into null and hides the download controls. Its language is set only
                // when all members share one.
                DownloadableCorpus corpusGroup = new DownloadableCorpus();
                corpusGroup.setName(corpora.get(0).getName());
                if (new HashSet<>(CollectionUtil.map(corpora, DownloadableCorpus::getLanguage)).size() == 1) {
                    corpusGroup.setLanguage(corpora.get(0).getLanguage());
                }
                // The token count is the members' mean, truncated; for example, 100 and 301
                // average 200.5, shown as 200.
                corpusGroup.setTokenCount((long)corpora.stream().mapToLong(DownloadableCorpus::getTokenCount).average().getAsDouble());
                TreeItem<DownloadableCorpus> corpusGroupItem = new TreeItem<>(corpusGroup);
                for (DownloadableCorpus corpus : corpora) {
                    corpusGroupItem.getChildren().add(new TreeItem<>(corpus));
                }
                treeItems.add(corpusGroupItem);
            }
        });

        // update table
        tableRoot.getChildren().setAll(treeItems);
    }
}
