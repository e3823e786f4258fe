/*
 * Edits one token tag mapping of a supraunit: a combo box picks the source token tag, and a grid
 * holds ordered regex-to-replacement rows. setUp fills the combo box and replays any existing
 * replacements through addGridRow. Each row adds one entry to three index-aligned lists (regex
 * fields, replacement fields, ordering controls), and move and delete keep those lists in step
 * with the grid rows. Every text edit recomputes one validity flag over all rows, and getMapping
 * re-checks the chosen tag against the corpus before turning the rows into a TokenTagMapping.
 * setUp must run before the other methods, since they read the corpus and the combo box it
 * configures.
 */
package cynezo.ui.sceneroot.main.toolwrapper.supraunitoverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;

import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.corpus.TokenTagMapping;
import cynezo.ui.Styles;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ComboBoxUtil;
import cynezo.ui.util.GridPaneUtil;
import cynezo.ui.util.StringConverterUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.collection.CollectionUtil;

import org.fxmisc.richtext.TextEditingArea;

public class TokenTagMappingView {
    /**
     * Starts true because a mapping with no replacement rows has nothing invalid;
     * updateValidProperty recomputes it after every row addition, deletion or text edit.
     */
    private final ReadOnlyBooleanWrapper isValidProperty = new ReadOnlyBooleanWrapper(true);
    /**
     * One ordering-controls view per replacement row; index i here, in regexTextFields and in
     * replacementTextFields refers to the same row, which sits at grid row i + 1 below the header.
     */
    private final ObservableList<OrderingControlsView> orderingControlsControllers = FXCollections.observableArrayList();
    private final List<ValidatedTextField> regexTextFields = new ArrayList<>();
    private final List<ValidatedTextField> replacementTextFields = new ArrayList<>();
    /**
     * Wraps the ordering-controls list so its size is observable; it changes when a row is added
     * or deleted and stays the same on moves.
     */
    private final ReadOnlyIntegerProperty replacementCountProperty = new SimpleListProperty<>(orderingControlsControllers).sizeProperty();

    private Corpus corpus;
    private Supraunit originalSupraunit;

    @FXML
    private ComboBox<TokenTag> tokenTagComboBox;
    @FXML
    private GridPane gridPane;

    /**
     * Called once after FXML injection. A null mapping preselects the first offered token tag and
     * creates no rows; in that case at least one valid token tag must exist, or get(0) throws.
     */
    public void setUp(Corpus corpus, Supraunit originalSupraunit, TokenTagMapping mapping) throws IOException {
        this.corpus = corpus;
        this.originalSupraunit = originalSupraunit;

        ComboBoxUtil.addLanguagePackListener(tokenTagComboBox);
        tokenTagComboBox.setConverter(StringConverterUtil.makeStringConverter(tokenTag ->
                tokenTag.equals(TokenTag.WORD_TOKEN_TAG) ? I18n.getMessage("wordTokenTag.caseSensitive") : tokenTag.getInternationalName()));
        tokenTagComboBox.getItems().addAll(getValidTokenTags());
        tokenTagComboBox.setValue(mapping == null ? tokenTagComboBox.getItems().get(0) :
                CollectionUtil.getFirst(tokenTagComboBox.getItems(), tokenTag -> tokenTag.getCanonicalName().equals(mapping.tokenTagName)));

        // The grid takes no layout space and stays hidden while it has two or fewer children; each
        // added row contributes four nodes, so a single replacement row makes it appear.
        gridPane.managedProperty().bind(Bindings.createBooleanBinding(() -> gridPane.getChildren().size() > 2, gridPane.getChildren()));
        gridPane.visibleProperty().bind(gridPane.managedProperty());

        if (mapping != null) {
            for (TokenTagMapping.RegexReplacement regexReplacement : mapping.replacements) {
                addGridRow(regexReplacement);
            }
        }
    }

    public ReadOnlyBooleanProperty getIsValidProperty() {
        return isValidProperty.getReadOnlyProperty();
    }

    public boolean isValid() {
        return isValidProperty.get();
    }

    /**
     * The corpus may have changed since setUp, so both checks are redone here. The first check
     * confirms the chosen tag still exists, and the second confirms it has not since become based
     * on the original supraunit. Either failure shows a blocking error alert and then throws, so
     * callers get no mapping. Regexes and replacements are returned in the current row order.
     */
    public TokenTagMapping getMapping() {
        if (!corpus.getTokenTagsIncludingLowercaseWord().contains(getTokenTag())) {
            ObservableValue<String> errorMessage = I18n.getMessageProperty("supraunitOverlay.supraunitDeleted", getTokenTag().getCanonicalName());
            Alerter.showAndWait(Alert.AlertType.ERROR, errorMessage);
            throw new IllegalStateException(errorMessage.getValue());
        }
        if (!getValidTokenTags().contains(getTokenTag())) {
            ObservableValue<String> errorMessage = I18n.getMessageProperty("supraunitOverlay.supraunitEdited", getTokenTag().getCanonicalName());
            Alerter.showAndWait(Alert.AlertType.ERROR, errorMessage);
            throw new IllegalStateException(errorMessage.getValue());
        }
        return new TokenTagMapping(getTokenTag().getCanonicalName(),
                CollectionUtil.map(regexTextFields, TextEditingArea::getText), CollectionUtil.map(replacementTextFields, TextEditingArea::getText));
    }

    public ObjectProperty<TokenTag> getTokenTagProperty() {
        return tokenTagComboBox.valueProperty();
    }
    public TokenTag getTokenTag() {
        return tokenTagComboBox.getValue();
    }

    public ReadOnlyIntegerProperty getReplacementCountProperty() {
        return replacementCountProperty;
    }
    public int getReplacementCount() {
        return orderingControlsControllers.size();
    }

    @FXML protected void addGridRow() throws IOException {
        addGridRow(TokenTagMapping.RegexReplacement.IDENTITY_REPLACEMENT);
    }
    private void addGridRow(TokenTagMapping.RegexReplacement regexReplacement) throws IOException {
        ValidatedTextField regexTextField = new ValidatedTextField(regexReplacement.regex);
        regexTextField.getIsValidProperty().addListener(observable ->
                regexTextField.pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !regexTextField.isValid()));
        // Replacing on an empty string forces the regex to compile; only a PatternSyntaxException
        // marks it invalid.
        regexTextField.setValidator(regex -> {
            try {
                "".replaceAll(regex, "");
                return true;
            } catch (PatternSyntaxException e) {
                return false;
            }
        });

        FontSizeFontIcon arrowIcon = new FontSizeFontIcon();
        arrowIcon.getStyleClass().add("replacement-arrow");

        ValidatedTextField replacementTextField = new ValidatedTextField(regexReplacement.replacement);
        replacementTextField.getIsValidProperty().addListener(observable ->
                replacementTextField.pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, !replacementTextField.isValid()));
        // The validator is rebuilt whenever the regex text changes, because whether a replacement
        // is legal depends on the groups the current regex defines.
        replacementTextField.getValidatorProperty().bind(Bindings.createObjectBinding(() -> replacement -> {
            try {
                "".replaceAll(regexTextField.getText(), replacement);
                return true;
            } catch (PatternSyntaxException e) {
                // PatternSyntaxException extends IllegalArgumentException, so it must be caught
                // first: a broken regex leaves the replacement counted as valid and shows the
                // error only on the regex field.
                return true;
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                // Replacement parse errors land here. Example: regex "(a*)" matches the empty
                // input, so the replacement "$2" is parsed, refers to a group that does not exist,
                // throws IndexOutOfBoundsException and is marked invalid.
                return false;
            }
        }, regexTextField.textProperty()));

        // The fields are registered before updateValidProperty runs, so a row loaded with invalid
        // text marks the whole view invalid at once.
        regexTextFields.add(regexTextField);
        replacementTextFields.add(replacementTextField);
        regexTextField.textProperty().addListener(observable -> updateValidProperty());
        replacementTextField.textProperty().addListener(observable -> updateValidProperty());
        updateValidProperty();

        // The callbacks identify the row by its regex field rather than a fixed index, so after
        // earlier moves or deletions they still look up its current position.
        OrderingControlsView orderingControlsView = OrderingControlsView.create(orderingControlsControllers,
                () -> moveReplacementUp(regexTextField), () -> moveReplacementDown(regexTextField), () -> deleteReplacement(regexTextField));
        orderingControlsControllers.add(orderingControlsView);

        // New rows go below the last grid row, matching the end-of-list position the entry just
        // took in each list.
        gridPane.addRow(gridPane.getRowCount(), orderingControlsView.getRoot(), regexTextField, arrowIcon, replacementTextField);
    }

    private void updateValidProperty() {
        isValidProperty.set(areReplacementsValid());
    }
    /**
     * Each regex field is checked together with the replacement field at the same index; an empty
     * row list yields true.
     */
    private boolean areReplacementsValid() {
        for (int i = 0; i < regexTextFields.size(); i++) {
            if (!regexTextFields.get(i).isValid() || !replacementTextFields.get(i).isValid()) {
                return false;
            }
        }
        return true;
    }

    private void moveReplacementUp(ValidatedTextField regexTextField) {
        moveReplacement(regexTextField, -1);
    }
    private void moveReplacementDown(ValidatedTextField regexTextField) {
        moveReplacement(regexTextField, 1);
    }
    /**
     * Example: moving the second replacement up gives index 1 and increment -1. The three lists
     * move entry 1 to position 0, while the grid swaps rows 2 and 1.
     */
    private void moveReplacement(ValidatedTextField regexTextField, int increment) {
        int index = regexTextFields.indexOf(regexTextField);

        CollectionUtil.moveElement(regexTextFields, index, increment);
        CollectionUtil.moveElement(replacementTextFields, index, increment);
        CollectionUtil.moveElement(orderingControlsControllers, index, increment);

        // row index is 1 more than corresponding list index, because the first row is a header row
        int rowNumber = index + 1;
        assert increment == -1 || increment == 1;
        GridPaneUtil.swapRows(gridPane, rowNumber, rowNumber + increment);
    }

    private void deleteReplacement(ValidatedTextField regexTextField) {
        int index = regexTextFields.indexOf(regexTextField);
        regexTextFields.remove(index);
        replacementTextFields.remove(index);
        orderingControlsControllers.remove(index);
        // row index is 1 more than corresponding list index, because the first row is a header row
        GridPaneUtil.deleteRow(gridPane, index + 1);
        // The deleted row may have been the only invalid one, so validity is recomputed; removing
        // its ordering controls also lowers replacementCountProperty.
        updateValidProperty();
    }

    /**
     * Offers every corpus token tag except those that lead back to the original supraunit, so a
     * supraunit cannot map from itself, either directly or through other supraunits.
     */
    private List<TokenTag> getValidTokenTags() {
        return CollectionUtil.filter(corpus.getTokenTagsIncludingLowercaseWord(), tokenTag -> !isBasedOnOriginalSupraunit(tokenTag));
    }
    /**
     * Recurses through each supraunit's mappings to the tags they read from; a token tag that is
     * not a supraunit ends its branch as false. Example: if supraunit B maps from the original
     * supraunit A, then B is excluded, and so is any C that maps from B. A mapping whose tag name
     * the corpus cannot resolve makes orElseThrow throw NoSuchElementException.
     */
    private boolean isBasedOnOriginalSupraunit(TokenTag tokenTag) {
        if (tokenTag.equals(originalSupraunit))
            return true;
        if (!(tokenTag instanceof Supraunit))
            return false;
        for (TokenTagMapping mapping : ((Supraunit) tokenTag).tokenTagMappings) {
            TokenTag mappingTokenTag = corpus.getTokenTag(mapping.tokenTagName).orElseThrow();
            if (isBasedOnOriginalSupraunit(mappingTokenTag))
                return true;
        }
        return false;
    }
}
