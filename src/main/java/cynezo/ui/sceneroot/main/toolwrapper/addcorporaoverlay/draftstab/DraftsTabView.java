/*
 * Shows the draft corpora from CorporaManager's unfinished list in a table, with a details pane
 * for the selected row and three action buttons to mark a draft finished, delete it or resume
 * loading it. setUp must run after the FXML fields are injected. It binds the table to the live
 * list, derives the empty and selected-corpus properties, and then wires up the columns and
 * buttons. The selected corpus fills the info box and decides which buttons are enabled. Finishing
 * and resuming each pass a command to CommandInvoker to run on a new thread, while deletion runs
 * directly inside the click handler.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.draftstab;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import cynezo.command.CommandInvoker;
import cynezo.corpus.CorporaManager;
import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.corpus.TaggingDetails;
import cynezo.ui.node.DetailsList;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.HyperlinkUtil;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import milalio.VersionComparator;

public class DraftsTabView implements AddCorporaTabView {

    private final Button markAsFinishedButton = ButtonUtil.createButton(I18n.getMessageProperty("draftCorpora.markAsFinished"));
    private final Button deleteButton = ButtonUtil.createButton(I18n.getMessageProperty("draftCorpora.delete"));
    /**
     * The finish button sits inside a label so that a tooltip can be shown on the wrapper, because
     * a disabled button does not show its own tooltip in JavaFX.
     */
    private final Label markAsFinishedButtonWrapper = new Label("", markAsFinishedButton);
    private final Button resumeButton = ButtonUtil.createButton(I18n.getMessageProperty("draftCorpora.resume"));

    /**
     * True while the table has no items, kept live by the binding made in setUp.
     */
    private final ReadOnlyObjectWrapper<Boolean> emptyProperty = new ReadOnlyObjectWrapper<>();
    /**
     * Mirrors the table's selected row and is null when nothing is selected. The info box listener
     * and every button binding and handler read it.
     */
    private final ReadOnlyObjectWrapper<Corpus> selectedCorpusProperty = new ReadOnlyObjectWrapper<>();

    @FXML
    protected VBox underlay;

    @FXML
    protected TableView<Corpus> table;

    @FXML
    protected TableColumn<Corpus, String> nameColumn;

    @FXML
    protected TableColumn<Corpus, String> versionColumn;

    @FXML
    protected TableColumn<Corpus, Long> tokenCountColumn;

    @FXML
    protected TableColumn<Corpus, Long> textCountColumn;

    @FXML
    protected TableColumn<Corpus, Long> textsRemainingColumn;

    @FXML
    protected TableColumn<Corpus, Long> textsSkippedColumn;

    @FXML
    protected VBox corpusInfoBox;

    @Override
    public void setUp() {
        // The extractor makes a change to any corpus's in-use property fire an update on the bound
        // list, not only additions and removals.
        table.setItems(BindingUtil.createBoundListWithExtractor(CorporaManager.getUnfinishedCorpora(),
                corpus -> new Observable[]{corpus.getInUseProperty()}));
        // A refresh is needed because an in-use change leaves the name cell's value the same, so
        // without it the busy label would not appear or disappear.
        table.getItems().addListener((InvalidationListener) observable -> table.refresh());
        emptyProperty.bind(Bindings.isEmpty(table.getItems()));
        selectedCorpusProperty.bind(table.getSelectionModel().selectedItemProperty());
        // setUpTable adds a listener to selectedCorpusProperty, which is already bound at this
        // point, so it sees every later selection change.
        setUpTable();
        setUpButtons();
    }

    @Override
    public List<Node> getActionNodes() {
        return List.of(markAsFinishedButtonWrapper, deleteButton, resumeButton);
    }

    public ReadOnlyObjectProperty<Boolean> getEmptyProperty() {
        return emptyProperty.getReadOnlyProperty();
    }

    public boolean isEmpty() {
        return emptyProperty.get();
    }

    private void setUpTable() {
        nameColumn.getStyleClass().add("name-column");
        nameColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getName()));
        // Name cells show the corpus name and, while the corpus is in use, a busy label as the
        // graphic. The row and its item are checked for null because a cell can be updated while
        // it has no row item.
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String name, boolean isEmpty) {
                super.updateItem(name, isEmpty);
                if (name != null && !isEmpty && getTableRow() != null && getTableRow().getItem() != null) {
                    setText(name);
                    if (getTableRow().getItem().isInUse()) {
                        Label busyLabel = LabelUtil.createLabel(I18n.getMessageProperty("draftCorpora.corpusIsBusy"));
                        busyLabel.getStyleClass().add("busy-label");
                        setGraphic(busyLabel);
                    } else {
                        setGraphic(null);
                    }
                } else {
                    // Recycled cells must clear both text and graphic, or they would keep showing
                    // an earlier corpus's name or busy label.
                    setText(null);
                    setGraphic(null);
                }
            }
        });

        versionColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getVersion()));
        versionColumn.setComparator(new VersionComparator());

        // Token counts are widened to long to fit the Long column type, and the cell factory below
        // shows them abbreviated by StatisticsFormatter.
        tokenCountColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>((long) cellDataFeatures.getValue().getNumberOfTokens()));
        tokenCountColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long wordCount, boolean isEmptyRow) {
                super.updateItem(wordCount, isEmptyRow);
                // The graphic is cleared on every update so only text is ever shown in this
                // column.
                setGraphic(null);
                if (!isEmptyRow && wordCount != null) {
                    setText(StatisticsFormatter.abbreviateTokenCount(wordCount));
                } else {
                    setText(null);
                }
            }
        });

        textCountColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>((long) cellDataFeatures.getValue().getNumberOfFiles()));
        // The remaining and skipped columns show the sizes of the corpus's file collections, not
        // stored counts.
        textsRemainingColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>((long) cellDataFeatures.getValue().getFilesRemaining().size()));
        textsSkippedColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>((long) cellDataFeatures.getValue().getFilesSkipped().size()));

        // Rebuilds the info box on each selection change: it is cleared first, so a null selection
        // leaves it empty. Otherwise it shows a heading, then a description only if one exists,
        // then the details list.
        selectedCorpusProperty.addListener((observableSelection, oldCorpus, newCorpus) ->
                PlatformUtil.runNowOrLater(() -> {
                    corpusInfoBox.getChildren().clear();
                    if (newCorpus != null) {
                        corpusInfoBox.getChildren().add(createInfoBoxHeading(newCorpus));
                        if (newCorpus.getDescription() != null)
                            corpusInfoBox.getChildren().add(createDescription(newCorpus));
                        corpusInfoBox.getChildren().add(createDetailsList(newCorpus));
                    }
                }));
    }

    private Label createInfoBoxHeading(Corpus corpus) {
        var label = new Label(corpus.getName());
        label.getStyleClass().add("h2");
        return label;
    }

    private TextFlow createDescription(Corpus corpus) {
        return new TextFlow(new Text(corpus.getDescription()));
    }

    /**
     * Builds the metadata list through addIfNotNull calls, in the fixed order shown, ending with a
     * hyperlink made from the info URL.
     */
    private DetailsList createDetailsList(Corpus corpus) {
        var detailsList = new DetailsList()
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
        String licenseName = corpus.getLicenseName();
        String licenseUrl = corpus.getLicenseUrl();
        // A license URL gives a hyperlink, labelled with the license name when one exists. A name
        // without a URL is shown as plain text, and with neither there is no license row.
        if (licenseUrl != null) {
            Hyperlink hyperlink = licenseName == null ? HyperlinkUtil.createHyperlink(licenseUrl) :
                    HyperlinkUtil.createHyperlink(licenseUrl, licenseName);
            detailsList.add(I18n.getMessage("corpusInfo.license"), hyperlink);
        } else if (licenseName != null) {
            detailsList.add(I18n.getMessage("corpusInfo.license"), licenseName);
        }
        return detailsList;
    }

    private void setUpButtons() {
        // The selection is read when the button is clicked, not when the handler is built.
        markAsFinishedButton.setOnAction(actionEvent -> finishCorpus(selectedCorpusProperty.get()));
        // Holds the selected corpus's file count, or null when nothing is selected.
        ReadOnlyObjectProperty<Integer> numberOfFilesProperty = BindingUtil.mapToPropertyHandlingNull(selectedCorpusProperty, Corpus::getNumberOfFiles);
        // Follows the in-use property of whichever corpus is selected. For example, if corpus A is
        // selected and idle the binding is false, and it turns true when A becomes in use,
        // disabling the buttons that depend on it.
        BooleanBinding corpusInUseBinding = BindingUtil.mapToCollapsedPropertyHandlingNull(selectedCorpusProperty, Corpus::getInUseProperty).isEqualTo(true);
        // Finishing needs a selection, a file count other than zero and a corpus that is not in
        // use.
        markAsFinishedButton.disableProperty().bind(
                selectedCorpusProperty.isNull()
                        .or(numberOfFilesProperty.isEqualTo(0))
                        .or(corpusInUseBinding)
        );
        // The tooltip is set only when the selected corpus has zero files, to explain why
        // finishing is disabled. Any other value, including no selection, removes it.
        markAsFinishedButtonWrapper.tooltipProperty().bind(BindingUtil.mapToProperty(numberOfFilesProperty, n ->
                n != null && n == 0 ? TooltipUtil.createTooltip(I18n.getMessageProperty("draftCorpora.cannotMarkAsFinished")) : null));
        deleteButton.setOnAction(actionEvent -> {
            // Every Throwable from deletion is caught and shown in a blocking error alert instead
            // of escaping the click handler.
            try {
                CorporaManager.deleteCorpus(selectedCorpusProperty.get());
            } catch (Throwable e) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("draftCorpora.errorDeletingCorpus"), e);
            }
        });
        // Delete and resume need only a selection and a corpus that is not in use. Unlike
        // finishing, they allow a corpus with zero files.
        deleteButton.disableProperty().bind(selectedCorpusProperty.isNull().or(corpusInUseBinding));
        resumeButton.setOnAction(actionEvent -> resumeCorpus(selectedCorpusProperty.get()));
        resumeButton.disableProperty().bind(selectedCorpusProperty.isNull().or(corpusInUseBinding));
    }

    /**
     * Looks up the grammatical and semantic tagger models named in the corpus's tagging details. A
     * missing model is an error only when its tagger name is set. The grammatical check comes
     * first, so at most one alert is shown even if both models are missing. If both checks pass,
     * the resume command runs on a new thread.
     */
    private void resumeCorpus(Corpus corpus) {
        IndexDetails indexDetails = corpus.getIndexDetails();
        TaggingDetails taggingDetails = indexDetails.getTaggingDetails();
        SpacyModel spacyModel = SpacyManager.getSpacyModel(taggingDetails.grammaticalTaggerName());
        SpacyModel pymusasModel = SpacyManager.getPymusasModel(taggingDetails.semanticTaggerName());
        if (spacyModel == null && taggingDetails.grammaticalTaggerName() != null) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("draftCorpora.needGrammaticalTagger", taggingDetails.grammaticalTaggerName(), taggingDetails.grammaticalTaggerVersion()));
        } else if (pymusasModel == null && taggingDetails.semanticTaggerName() != null) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("draftCorpora.needSemanticTagger", taggingDetails.semanticTaggerName(), taggingDetails.semanticTaggerVersion()));
        } else {
            CommandInvoker.invokeInNewThread(new ResumeCorpusCommand(corpus, spacyModel, pymusasModel));
        }
    }

    private void finishCorpus(Corpus corpus) {
        // Unlike resuming, finishing passes no tagger models to the command.
        CommandInvoker.invokeInNewThread(new FinishCorpusCommand(corpus));
    }
}
