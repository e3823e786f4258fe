/*
 * Lists downloadable models that are not yet installed and whose names contain the filter text,
 * ignoring case. They appear in a tree table where models sharing a name sit under one summary
 * row. setUp stores the flag and list, configures the columns, then listens to the filter text and
 * to the installed-model list so that either change rebuilds the tree through refreshTable.
 * Selecting a leaf row fills the lower box with a scrollable detail panel and a licence-agreement
 * footer, whose Download button starts installation on a new thread. Selecting a group row, or
 * nothing, empties the box.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import cynezo.command.CommandInvoker;
import cynezo.ui.node.DetailsList;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.InstallSpacyModelCommand;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.HyperlinkUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import milalio.VersionComparator;
import cynezo.util.collection.CollectionUtil;

public class SpacyModelDownloadDialogView {

    /**
     * Month names follow the JVM default locale. The system zone attached here lets the formatter
     * print zone-less instants as local calendar dates.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMMM dd, yyyy").withZone(ZoneId.systemDefault());

    /**
     * Only this root's children are replaced on each refresh. The root object itself is set on the
     * table once and is never swapped.
     */
    private final TreeItem<DownloadableSpacyModel> tableRoot = new TreeItem<>(new DownloadableSpacyModel("table root", "", "", -1));
    private boolean forPymusas;
    private List<DownloadableSpacyModel> downloadableModels;

    @FXML
    protected Label headingLabel;
    @FXML
    protected TextField filterTextField;
    @FXML
    protected TreeTableView<DownloadableSpacyModel> downloadTable;
    @FXML
    protected TreeTableColumn<DownloadableSpacyModel, String> nameColumn;
    @FXML
    protected TreeTableColumn<DownloadableSpacyModel, String> versionColumn;
    @FXML
    protected TreeTableColumn<DownloadableSpacyModel, String> languageColumn;
    @FXML
    protected TreeTableColumn<DownloadableSpacyModel, Long> sizeColumn;
    @FXML
    protected VBox downloadableModelBox;

    /**
     * refreshTable reads both fields, so they are assigned before the listeners are added and
     * before the first refresh.
     */
    public void setUp(boolean forPymusas, List<DownloadableSpacyModel> downloadableModels) {
        this.forPymusas = forPymusas;
        this.downloadableModels = downloadableModels;

        headingLabel.textProperty().bind(I18n.getMessageProperty(forPymusas ? "tagging.semanticTaggers.heading"
                                                                            : "tagging.grammaticalTaggers.heading"));

        setUpTable();
        filterTextField.textProperty().addListener(change -> refreshTable());
        // The cast selects the InvalidationListener overload, so any change to the installed
        // models triggers a rebuild. A model installed from this dialog then drops out of the
        // table.
        SpacyManager.getModels(forPymusas).addListener((InvalidationListener)change -> refreshTable());
        refreshTable();
    }

    private void setUpTable() {
        // Applies to every column defined in the FXML, so users can sort but not rearrange
        // columns.
        downloadTable.getColumns().forEach(column -> column.setReorderable(false));

        nameColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getValue().name));
        nameColumn.getStyleClass().add("name-column");

        versionColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getValue().modelVersion));
        versionColumn.setComparator(new VersionComparator());

        languageColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(cellDataFeatures.getValue().getValue().language));

        sizeColumn.setCellValueFactory(cellDataFeatures -> new SimpleObjectProperty<>(cellDataFeatures.getValue().getValue().sizeInBytes));
        // Group rows show their mean size. An empty row or a null size leaves the cell blank
        // rather than showing a formatted zero.
        sizeColumn.setCellFactory(column -> new TreeTableCell<>() {
            @Override
            protected void updateItem(Long size, boolean isEmptyRow) {
                super.updateItem(size, isEmptyRow);
                // Cells are reused across rows, so the graphic is cleared on every update.
                setGraphic(null);
                if (isEmptyRow || size == null) {
                    setText(null);
                } else {
                    setText(StatisticsFormatter.abbreviateByteCount(size));
                }
            }
        });

        downloadTable.setRowFactory(table -> {
            TreeTableRow<DownloadableSpacyModel> row = new TreeTableRow<>();
            TableViewUtil.makeExpandAndCollapseOnSingleClick(row);
            return row;
        });

        downloadTable.setRoot(tableRoot);

        // Group rows have no full version and so show no details
        downloadTable.getSelectionModel().selectedItemProperty().addListener((observableSelection, oldItem, newItem) -> {
            PlatformUtil.runNowOrLater(() -> {
                // Each new selection builds fresh detail and footer nodes, so the agreement
                // checkbox starts unticked for every model viewed.
                if (newItem != null && newItem.getValue().fullVersion != null) {
                    DownloadableSpacyModel model = newItem.getValue();
                    downloadableModelBox.getChildren().setAll(createScrollableModelInfoBox(model), createDownloadHBox(model));
                } else {
                    downloadableModelBox.getChildren().clear();
                }
            });
        });
    }

    /**
     * The scroll pane takes all spare vertical space in the box and fits its content to the width.
     * Long details therefore scroll vertically instead of widening the dialog.
     */
    private ScrollPane createScrollableModelInfoBox(DownloadableSpacyModel model) {
        VBox modelInfoBox = new VBox(
            createInfoBoxHeading(model)
        );
        modelInfoBox.getChildren().add(createDetailsList(model));
        modelInfoBox.getStyleClass().add("model-info-box");
        ScrollPane scrollableModelInfoBox = new ScrollPane(modelInfoBox);
        VBox.setVgrow(scrollableModelInfoBox, Priority.ALWAYS);
        scrollableModelInfoBox.setFitToWidth(true);
        return scrollableModelInfoBox;

    }

    private Label createInfoBoxHeading(DownloadableSpacyModel model) {
        Label label = new Label(model.name);
        label.getStyleClass().add("h2");
        return label;
    }

    /**
     * The first row is labelled as the PyMUSAS or the spaCy version, depending on the flag. The
     * licence row is added only when licenseName is non-null, and a link to the model's info page
     * always comes last.
     */
    private DetailsList createDetailsList(DownloadableSpacyModel model) {
        DetailsList detailsList = new DetailsList()
            .add(I18n.getMessage(forPymusas ? "taggerDetails.pymusasVersion" : "taggerDetails.spacyVersion"), model.majorMinorVersion)
            .add(I18n.getMessage("taggerDetails.modelVersion"), model.modelVersion)
            .add(I18n.getMessage("taggerDetails.language"), model.language)
            .add(I18n.getMessage("taggerDetails.size"), StatisticsFormatter.abbreviateByteCount(model.sizeInBytes))
            .add(I18n.getMessage("taggerDetails.published"), DATE_FORMATTER.format(model.date))
            .addIfNotNull(I18n.getMessage("taggerDetails.license"), model.licenseName);
        detailsList.getChildren().add(new TextFlow(
            HyperlinkUtil.createHyperlink(model.infoUrl, I18n.getMessageProperty("taggerDetails.moreInfo"))));
        return detailsList;
    }

    /**
     * Download starts disabled and tracks the checkbox both ways, so a model can be installed only
     * while the licence box is ticked.
     */
    private HBox createDownloadHBox(DownloadableSpacyModel model) {
        CheckBox agreeCheckBox = new CheckBox();
        agreeCheckBox.textProperty().bind(I18n.getMessageProperty("iAgreeToTheLicense"));
        final Button downloadButton = ButtonUtil.createButton(I18n.getMessageProperty("button.download"));
        downloadButton.setOnAction(actionEvent -> downloadAndInstallModel(model));
        downloadButton.setDisable(true);
        agreeCheckBox.selectedProperty().addListener((observableValue, wasChecked, nowChecked) -> {
            downloadButton.setDisable(!nowChecked);
        });
        HBox downloadHBox = new HBox(agreeCheckBox, downloadButton);
        downloadHBox.getStyleClass().addAll("footer", "download-footer");
        return downloadHBox;
    }

    private void downloadAndInstallModel(DownloadableSpacyModel model) {
        // Runs on a new thread, so the dialog stays responsive during the download. The third
        // argument is true here and false in SuggestedModelInstaller.
        CommandInvoker.invokeInNewThread(new InstallSpacyModelCommand(model, forPymusas, true));
    }

    private void refreshTable() {
        // Both the filter and each name are lower-cased with the root locale, so matching is
        // case-insensitive and unaffected by locale-specific case rules. For example, typing
        // "CORE" still finds a name containing "core". An empty filter keeps every model.
        String lowercaseFilter = filterTextField.getText().toLowerCase(Locale.ROOT);
        // The installed list is copied into a hash set for fast lookups. A downloadable model is
        // hidden when an installed SpacyModel equal to one built from its name and full version
        // exists.
        Set<SpacyModel> localModels = new HashSet<>(SpacyManager.getModels(forPymusas));

        List<DownloadableSpacyModel> filteredModels = CollectionUtil.filter(downloadableModels, downloadableModel -> {
            var model = new SpacyModel(downloadableModel.name, downloadableModel.fullVersion);
            return downloadableModel.name.toLowerCase(Locale.ROOT).contains(lowercaseFilter)
                && !localModels.contains(model);
        });

        // Buckets use the exact name, so names differing only in case form separate groups, even
        // though the groups are then ordered case-insensitively.
        Map<String, List<DownloadableSpacyModel>> modelsByName = new HashMap<>();
        filteredModels.forEach(model -> {
            var modelsWithSameName = modelsByName.computeIfAbsent(model.name, name -> new ArrayList<>());
            modelsWithSameName.add(model);
        });

        // Models sharing a name are put under a group row summarising them
        List<TreeItem<DownloadableSpacyModel>> treeItems = new ArrayList<>();
        modelsByName.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                .map(Map.Entry::getValue)
                .forEach(models -> {
                    if (models.size() == 1) {
                        treeItems.add(new TreeItem<>(models.get(0)));
                    } else {
                        // Children are ordered by VERSION_COMPARATOR reversed. models.get(0),
                        // whose name labels the group, is the first of that order.
                        models = models.stream()
                                .sorted((m1, m2) -> VersionComparator.VERSION_COMPARATOR.reversed().compare(m1.fullVersion, m2.fullVersion))
                                .collect(Collectors.toList());
                        // A value is shown on the group row only when all members agree. For
                        // example, "en" and "en" give "en", while "en" and "de" give null, which
                        // leaves the cell blank. Licence uses the same rule.
                        String language = new HashSet<>(CollectionUtil.map(models, model -> model.language)).size() == 1 ? models.get(0).language
                                                                                                                          : null;
                        String licenseName = new HashSet<>(CollectionUtil.map(models, model -> model.licenseName)).size() == 1 ? models.get(0).licenseName
                                                                                                                               : null;
                        // The group's size is the rounded mean, e.g. 10 and 15 bytes average 12.5
                        // and round to 13. orElseThrow cannot fail, because this branch only sees
                        // groups of two or more.
                        long meanSize = Math.round(models.stream().mapToLong(model -> model.sizeInBytes).average().orElseThrow());
                        var modelGroup = new DownloadableSpacyModel(models.get(0).name, language, licenseName, meanSize);
                        var modelGroupItem = new TreeItem<>(modelGroup);
                        for (DownloadableSpacyModel model : models) {
                            modelGroupItem.getChildren().add(new TreeItem<>(model));
                        }
                        treeItems.add(modelGroupItem);
                    }
                });

        // The swap and re-sort run as one UI step. A selection not among the new top-level items
        // is cleared before the children are replaced.
        PlatformUtil.runNowOrLater(() -> {
            if (!treeItems.contains(downloadTable.getSelectionModel().getSelectedItem())) {
                downloadTable.getSelectionModel().clearSelection();
            }
            tableRoot.getChildren().setAll(treeItems);
            // Sorting after setAll reapplies the user's current column sort to the freshly built
            // items.
            downloadTable.sort();
        });
    }
}
