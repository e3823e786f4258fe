/*
 * Lets the user choose the options for computing a term list for one token tag and returns them as
 * ComputationOptions. setUp must run before getResult: it reads the subcorpus, hopscotch and
 * existing lists from the TermListFileManager, then caps and seeds the min-frequency spinner. It
 * also attaches two listeners to the spinner's uncommitted value: one refreshes the size estimate
 * and one refills tokenTagsWithoutTermLists. That shared list drives both the highlighting of
 * other token tags in the checkable list and the filtering in getResult, while the simultaneous or
 * sequential choice is preselected from a heap-based threshold.
 */
package cynezo.corpus.termlist;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.ui.Styles;
import cynezo.ui.node.AllCheckableList;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

public class ComputationOptionsDialogView {

    private static final PseudoClass BIG_PSEUDO_CLASS = PseudoClass.getPseudoClass("big");

    private final ToggleGroup toggleGroup = new ToggleGroup();
    /**
     * Holds the other token tags that have no term list yet for the spinner's uncommitted value;
     * it is refilled on every spinner edit and read by the cell highlighting and by getResult.
     */
    private final ObservableList<TokenTag> tokenTagsWithoutTermLists = FXCollections.observableArrayList();

    @FXML
    protected Label subheading;
    @FXML
    protected VBox minFrequencyVBox;
    @FXML
    protected RevertingSpinner<Integer> spinner;
    @FXML
    protected TextFlow sizeEstimateContainer;
    @FXML
    protected Text sizeEstimate;
    @FXML
    protected RadioButton simultaneousRadioButton;
    @FXML
    protected RadioButton sequentialRadioButton;
    @FXML
    protected AllCheckableList<TokenTag> checkableList;

    private TermListFileManager termListFileManager;
    private TokenTag tokenTag;

    @FXML
    public void initialize() {
        // Runs before setUp, so the free-heap figures that getMemorySavingThreshold reads later
        // depend on how much garbage is still uncollected at this point.
        System.gc();
    }

    public void setUp(TermListFileManager termListFileManager, TokenTag tokenTag, int maxMinFrequency)
            throws IOException, InterruptedException {

        this.termListFileManager = termListFileManager;
        this.tokenTag = tokenTag;

        Corpus corpus = termListFileManager.corpus;
        Subcorpus subcorpus = termListFileManager.subcorpus;
        Hopscotch hopscotch = termListFileManager.hopscotch;

        // Extents and statistics must exist before getTokenCount is read for the spinner default,
        // the size estimate and the algorithm choice below.
        subcorpus.computeExtentsAndStatistics(corpus.getIndexDir());

        subheading.textProperty().bind(BindingUtil.concatObservably(subcorpus.getInternationalNameProperty(), " • ",
                hopscotch.name(), " • ", tokenTag.getInternationalNameProperty()));

        Integer existingMinFrequency = termListFileManager.getMinFrequency(tokenTag);
        if (existingMinFrequency != null) {
            // Only frequencies below an existing list's minimum can be chosen: with an existing
            // list at 3 and a cap of 100 the maximum becomes 2, and with an existing list at 2 it
            // becomes 1, which disables the spinner below.
            maxMinFrequency = Math.min(maxMinFrequency, existingMinFrequency - 1);

            Label existingTermListNotice = new Label();
            existingTermListNotice.textProperty().bind(I18n.getMessageProperty(
                    "computeTermList.optionsDialog.existingListNotice", existingMinFrequency));
            existingTermListNotice.getStyleClass().add("existing-term-list-notice");

            minFrequencyVBox.getChildren().add(0, existingTermListNotice);
        }

        ((SpinnerValueFactory.IntegerSpinnerValueFactory) spinner.getValueFactory()).setMax(maxMinFrequency);
        if (maxMinFrequency == 1) {
            spinner.setDisable(true);
        } else if (hopscotch.presentSize() > 1
                && subcorpus.getTokenCount() >= 10_000_000
                && maxMinFrequency >= 5) {
            // The default starts at 5 only when the hopscotch has more than one present item, the
            // subcorpus has at least 10,000,000 tokens and the cap allows 5.
            spinner.getValueFactory().setValue(5);
        }

        Tooltip sizeEstimateTooltip = TooltipUtil.createTooltip(I18n.getMessageProperty(
                "computeTermList.optionsDialog.sizeEstimateTooltip"));
        sizeEstimateTooltip.getStyleClass().add("size-estimate-tooltip");
        Tooltip.install(sizeEstimateContainer, sizeEstimateTooltip);

        BindingUtil.addEagerListenerAndFire(spinner.getUncommittedValueProperty(), () -> {
            sizeEstimate.pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, spinner.getUncommittedValue() == null);
            sizeEstimate.textProperty().unbind();
            // A null uncommitted value shows the invalid-frequency message and clears the big
            // marker; otherwise the estimate is recomputed from the current value.
            if (spinner.getUncommittedValue() == null) {
                sizeEstimate.textProperty().bind(I18n.getMessageProperty(
                        "computeTermList.optionsDialog.invalidFrequency"));
                sizeEstimate.pseudoClassStateChanged(BIG_PSEUDO_CLASS, false);
            } else {
                long estimatedSize = getEstimatedSize();
                // Estimates under 10 KB show the fixed text "<10KB" instead of an abbreviated
                // count, and one gigabyte or more sets the big pseudo-class.
                sizeEstimate.textProperty().bind(new SimpleStringProperty(estimatedSize < 10 * StatisticsFormatter.BYTES_PER_KILOBYTE
                        ? "<10KB"
                        : StatisticsFormatter.abbreviateByteCount(estimatedSize)));
                sizeEstimate.pseudoClassStateChanged(BIG_PSEUDO_CLASS, estimatedSize >= StatisticsFormatter.BYTES_PER_GIGABYTE);
            }
        });

        toggleGroup.getToggles().addAll(simultaneousRadioButton, sequentialRadioButton);

        // Every other token tag of the corpus is listed and starts out checked.
        List<TokenTag> otherTokenTags = CollectionUtil.withoutAll(corpus.getTokenTagsIncludingLowercaseWord(), tokenTag);
        checkableList.getItems().addAll(otherTokenTags);
        checkableList.getSelectedValues().addAll(otherTokenTags);

        Callback<ListView<TokenTag>, ListCell<TokenTag>> initialCellFactory = checkableList.getListView().getCellFactory();
        BindingUtil.addEagerListenerAndFire(spinner.getUncommittedValueProperty(), () -> {
            Integer uncommittedValue = spinner.getUncommittedValue();
            tokenTagsWithoutTermLists.setAll(uncommittedValue == null
                    ? List.of()
                    : CollectionUtil.withoutAll(termListFileManager.getTokenTagsWhichDontHaveTermLists(uncommittedValue),
                    tokenTag));
        });
        checkableList.getListView().setCellFactory(listView -> {
            ListCell<TokenTag> cell = initialCellFactory.call(listView);
            // Listens to both the shared list and the cell's item, because cells are reused for
            // different token tags and the highlight must follow the tag the cell currently shows.
            BindingUtil.addEagerListenersAndFire(
                    () -> cell.pseudoClassStateChanged(Styles.HIGHLIGHTED_PSEUDO_CLASS,
                            tokenTagsWithoutTermLists.contains(cell.getItem())),
                    tokenTagsWithoutTermLists, cell.itemProperty());
            return cell;
        });
        // The plain word tag gets a case-sensitive label, which sets it apart from the lowercase
        // word tag that the list also holds.
        checkableList.setStringifier(t -> t.equals(TokenTag.WORD_TOKEN_TAG)
                ? I18n.getMessage("wordTokenTag.caseSensitive")
                : t.getInternationalName());

        // Preselects simultaneous when the subcorpus token count is below the heap-based
        // threshold; the selection is posted with Platform.runLater, so it happens after setUp
        // returns.
        Platform.runLater(() -> toggleGroup.selectToggle(subcorpus.getTokenCount() < getMemorySavingThreshold()
                ? simultaneousRadioButton
                : sequentialRadioButton));
    }

    /**
     * Keeps only the other token tags that are both checked and still without a term list, then
     * puts the dialog's own token tag first, so a checked tag that already has a list is dropped.
     */
    public ComputationOptions getResult() {
        List<TokenTag> tokenTagsToComputeFor = CollectionUtil.filter(checkableList.getItems(),
                t -> tokenTagsWithoutTermLists.contains(t) && checkableList.getSelectedValues().contains(t));
        tokenTagsToComputeFor.add(0, tokenTag);
        return new ComputationOptions(spinner.getValue(), tokenTagsToComputeFor, simultaneousRadioButton.isSelected());
    }

    private long getEstimatedSize() {
        int n = termListFileManager.hopscotch.presentSize();
        int t = termListFileManager.subcorpus.getTokenCount();
        int f = spinner.getUncommittedValue();

        // Power-law estimate in n (present hopscotch size), t (subcorpus tokens) and f (min
        // frequency); for n=1, t=1,000,000 and f=1 the n, log and f factors become 1, leaving
        // 1085.1 × 1,000,000^0.564 ≈ 1085.1 × 2421 ≈ 2.6 million bytes.
        return (long) (1085.1 * Math.pow(n, -3.154) * Math.pow(t, 0.414 * Math.log(n) + 0.564)
                * Math.pow(f, -2.1248 * Math.exp(0.546 * n) * Math.pow(t, -0.11)));
    }

    /**
     * Heuristic based on the available heap and the hopscotch size, used to choose between the simultaneous and the
     * sequential algorithm.
     * @return The token count below which the simultaneous algorithm is used.
     */
    private double getMemorySavingThreshold() {
        Runtime runtime = Runtime.getRuntime();

        long heapBytesInUse = runtime.totalMemory() - runtime.freeMemory();
        long heapMegabytesAvailable = (runtime.maxMemory() - heapBytesInUse) / StatisticsFormatter.BYTES_PER_MEGABYTE;

        int n = termListFileManager.hopscotch.size();
        // The floor keeps the base positive, so a hopscotch of size 1 or 0 gives a finite power,
        // and 0.001^-0.38 ≈ 13.8 then raises the threshold.
        double nMinus1 = Math.max(n - 1, 0.001);

        // With 1000 MB free and a hopscotch of size 2, the threshold is 50 × 1000^1.5 × 1 ≈ 1.58
        // million tokens.
        return 50 * Math.pow(heapMegabytesAvailable, 1.5) * Math.pow(nMinus1, -0.38);
    }
}
