package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab;

import com.neovisionaries.i18n.LanguageCode;

import indexmetadata.CheckpointFrequency;
import indexmetadata.IndexUserInfo;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import cynezo.Constants;
import cynezo.command.CommandInvoker;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.pathchooser.MultiPathChooser;
import cynezo.ui.node.pathchooser.PathChosenEvent;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModelComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SuggestedModelInstaller;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;
import cynezo.util.LanguageCodeUtil;
import cynezo.util.RegexUtil;
import cynezo.util.collection.CollectionUtil;
import cynezo.util.file.FileUtil;

/**
 * Tab that loads corpus files into a new index, with optional spaCy and PyMUSAS tagging and the
 * metadata the user enters.
 */
public class LoadTabView implements AddCorporaTabView {
    /**
     * Offered in the editable language box; "English" is selected by default in initialize.
     */
    public static final List<String> CORPUS_SUGGESTED_LANGUAGES = List.of("Other", "Bulgarian", "Catalan", "Chinese", "Coptic", "Czech", "Danish", "Dutch",
        "English", "Estonian", "Finnish", "French", "Galician", "German", "Greek", "Hungarian", "Italian", "Korean", "Latin", "Mongolian",
        "Norwegian (Bokmaal)", "Persian (Farsi)", "Polish", "Portuguese", "Romanian", "Russian", "Slovak", "Slovenian", "Spanish", "Swahili", "Swedish");

    /**
     * Used both as a tagset box item and as the value recognised as this code's own suggestion.
     */
    public static final String USAS_TAGSET = "USAS";
    /**
     * As above, for the word-class tagset box.
     */
    public static final String UNIVERSAL_DEPENDENCIES_WORD_CLASS_TAGSET = "Universal POS tags v2";
    private final Button loadButton = ButtonUtil.createButton(I18n.getMessageProperty("loadCorpus.loadButton"));
    private final ObjectProperty<LanguageCode> languageCodeProperty = new SimpleObjectProperty<>();
    private final ToggleGroup encryptTextsToggleGroup = new ToggleGroup();
    private final ToggleGroup checkpointsToggleGroup = new ToggleGroup();

    @FXML
    protected GridPane primaryDetailsGrid;
    @FXML
    protected TextField nameTextField;
    @FXML
    protected TextField shortNameTextField;
    @FXML
    protected ComboBox<String> languageComboBox;
    @FXML
    protected MultiPathChooser fileSelector;
    @FXML
    protected CheckBox spacyCheckBox;
    @FXML
    protected CheckBox pymusasCheckBox;

    @FXML
    protected GridPane taggingDetailsGrid;
    @FXML
    protected TitledPane taggingTitledPane;
    @FXML
    protected SpacyModelComboBox spacyModelComboBox;
    @FXML
    protected Label pymusasModelLabel;
    @FXML
    protected SpacyModelComboBox pymusasModelComboBox;

    @FXML
    protected GridPane secondaryDetailsGrid;
    @FXML
    protected TextField versionTextField;
    @FXML
    protected TextField annotationTextField;
    @FXML
    protected TextField headwordTextField;
    @FXML
    protected TextField posTextField;
    @FXML
    protected ComboBox<String> posTagsetComboBox;
    @FXML
    protected TextField semanticTextField;
    @FXML
    protected ComboBox<String> semanticTagsetComboBox;
    @FXML
    protected TextField wordClassTextField;
    @FXML
    protected ComboBox<String> wordClassTagsetComboBox;
    @FXML
    protected TextField dependencyTextField;
    @FXML
    protected ComboBox<String> dependencyTagsetComboBox;
    @FXML
    protected TextField textDatesTextField;
    @FXML
    protected TextField textTypesTextField;
    @FXML
    protected TextField modeTextField;
    @FXML
    protected TextField compilersTextField;
    @FXML
    protected TextField contactTextField;
    @FXML
    protected TextField citationTextField;
    @FXML
    protected TextField infoUrlTextField;
    @FXML
    protected TextField licenseNameTextField;
    @FXML
    protected TextField licenseUrlTextField;
    @FXML
    protected TextArea descriptionTextArea;
    @FXML
    protected CheckBox compressionCheckBox;
    @FXML
    protected RadioButton encryptAllRadioButton;
    @FXML
    protected RadioButton encryptNoneRadioButton;
    @FXML
    protected RadioButton encryptRegexRadioButton;
    @FXML
    protected ValidatedTextField encryptRegexField;

    @FXML
    protected RadioButton noCheckpointsRadioButton;
    @FXML
    protected RadioButton percentCheckpointsRadioButton;
    @FXML
    protected RevertingSpinner<Double> percentCheckpointsSpinner;
    @FXML
    protected RadioButton tokenCheckpointsRadioButton;
    @FXML
    protected RevertingSpinner<Integer> tokenCheckpointsSpinner;
    @FXML
    protected RadioButton textCheckpointsRadioButton;
    @FXML
    protected RevertingSpinner<Integer> textCheckpointsSpinner;

    public void initialize() {
        // populate the comboboxes
        languageComboBox.getItems().addAll(CORPUS_SUGGESTED_LANGUAGES);

        // Scale the widths of the first two grid columns with the font size.
        primaryDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(8.33));
        // These widths follow the font size; at size 12, for example, the first column gets a
        // minimum of about 100 and a preferred width of 200 or 228, and the second column a
        // preferred width of 300.
        taggingDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(8.33));
        secondaryDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(8.33));
        primaryDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(16.67));
        taggingDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(19));
        secondaryDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(19));
        primaryDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(25));
        taggingDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(25));
        secondaryDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(PreferencesManager.getFontSizeProperty().multiply(25));

        // Get the currently selected language code. This stays up to date as the user types or selects a language.
        languageComboBox.getSelectionModel().select("English");
        // This is bound to the editor's text rather than to the selection, so a typed language
        // name updates the code on every keystroke.
        languageCodeProperty.bind(Bindings.createObjectBinding(
            () -> LanguageCodeUtil.getLanguageCode(languageComboBox.getEditor().getText()),
            languageComboBox.getEditor().textProperty()
        ));

        //#### Tagging ####
        // Ask to install spaCy when it is needed; show the taggingTitledPane only when spacyCheckBox is selected
        spacyCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            // The box is unticked at once and is ticked again only after a successful install.
            // Unticking here fires this listener again with isSelected false, which also clears
            // pymusasCheckBox.
            if(isSelected && !SpacyManager.isSpacyInstalled()) {
                spacyCheckBox.setSelected(false);
                // ask off the JavaFX thread, then reselect on it once installed
                PlatformUtil.runNowOrLaterOffFxThread(() -> {
                    boolean installed = SpacyManager.askToInstallMinicondaAndSpacy();
                    if (installed) {
                        // Reselecting fires this listener again; spaCy is now installed, so the
                        // install branch is skipped.
                        PlatformUtil.runNowOrLater(() -> spacyCheckBox.setSelected(true));
                    }
                });
            }
            if(!isSelected) {
                pymusasCheckBox.setSelected(false);
            }
        });
        // Binding managed makes the hidden pane take no layout space; visibility follows managed
        // so the two never differ.
        taggingTitledPane.managedProperty().bind(spacyCheckBox.selectedProperty());
        taggingTitledPane.visibleProperty().bind(taggingTitledPane.managedProperty());

        // Ask to install PyMUSAS when it is needed; only allow pymusas tagging when spacy tagging is enabled
        pymusasCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            if(isSelected && !SpacyManager.isPymusasInstalled()) {
                pymusasCheckBox.setSelected(false);
                // ask off the JavaFX thread, then reselect on it once installed
                PlatformUtil.runNowOrLaterOffFxThread(() -> {
                    boolean installed = SpacyManager.askToInstallPymusas();
                    if (installed) {
                        // Reselecting fires this listener again, and since PyMUSAS is now
                        // installed it goes through.
                        PlatformUtil.runNowOrLater(() -> pymusasCheckBox.setSelected(true));
                    }
                });
            }
        });
        pymusasCheckBox.disableProperty().bind(spacyCheckBox.selectedProperty().not());

        // Only show pymusasModelLabel/pymusasModelComboBox when pymusas (semantic tagging) is selected
        pymusasModelLabel.managedProperty().bind(pymusasCheckBox.selectedProperty());
        // The label and the model combo box both follow the label's managed flag, so all four
        // properties switch together.
        pymusasModelLabel.visibleProperty().bind(pymusasModelLabel.managedProperty());
        pymusasModelComboBox.managedProperty().bind(pymusasModelLabel.managedProperty());
        pymusasModelComboBox.visibleProperty().bind(pymusasModelLabel.managedProperty());

        //#### Populate combo boxes ####
        posTagsetComboBox.getItems().add("CLAWS7");
        semanticTagsetComboBox.getItems().add(USAS_TAGSET);
        wordClassTagsetComboBox.getItems().addAll(UNIVERSAL_DEPENDENCIES_WORD_CLASS_TAGSET, "BNC simplified wordclass");
        dependencyTagsetComboBox.getItems().addAll("Universal Dependency Relations v2", "ClearNLP v3.1.0 dependency labels");

        spacyModelComboBox.getModelProperty().addListener((observable, oldModel, newModel) -> {
            // The old model is passed so the suggestion the field held before this change can be
            // rebuilt; the field is then replaced only if it still holds that old suggestion or is
            // empty, so text the user typed is kept.
            updateAnnotationDescription(getSuggestedAnnotationDescription(spacyCheckBox.isSelected(), oldModel, pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel()));
            updateMainTagNames();
            updatePosAndDepTagsets(getSuggestedPosOrDepTagset(spacyCheckBox.isSelected(), oldModel));
            updateWordClassTagset();
        });
        spacyCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            // wasSelected gives the checkbox state before this change, which is needed to rebuild
            // the previous suggestion for comparison.
            updateAnnotationDescription(getSuggestedAnnotationDescription(wasSelected, spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel()));
            updateMainTagNames();
            updatePosAndDepTagsets(getSuggestedPosOrDepTagset(wasSelected, spacyModelComboBox.getModel()));
            updateWordClassTagset();
            updateSemanticTagNameAndTagset();
        });
        pymusasCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            // As above, the previous pymusas state is used so the old description can be
            // recognised and replaced.
            updateAnnotationDescription(getSuggestedAnnotationDescription(spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), wasSelected, pymusasModelComboBox.getModel()));
            updateSemanticTagNameAndTagset();
        });
        pymusasModelComboBox.getModelProperty().addListener((observable, oldModel, newModel) -> {
            // The previous pymusas model rebuilds the old suggestion; any other text in the field
            // is treated as user-entered and left alone.
            updateAnnotationDescription(getSuggestedAnnotationDescription(spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), oldModel));
            updateSemanticTagNameAndTagset();
        });

        //#### Encryption ####
        List.of(encryptNoneRadioButton, encryptAllRadioButton, encryptRegexRadioButton).forEach(radioButton -> radioButton.setToggleGroup(encryptTextsToggleGroup));
        // The regex field is editable only while its radio button is selected.
        encryptRegexField.disableProperty().bind(encryptRegexRadioButton.selectedProperty().not());
        encryptRegexField.setValidator(text -> {
            // All values for text are valid, as long as they don't throw errors
            // when parsed into regexes.
            try {
                // The compiled pattern is discarded; only whether compiling succeeds matters here.
                Pattern.compile(text);
                return true;
            } catch(PatternSyntaxException e) {
                return false;
            }
        });

        //#### Checkpoints ####
        List.of(noCheckpointsRadioButton, percentCheckpointsRadioButton, tokenCheckpointsRadioButton, textCheckpointsRadioButton).forEach(radioButton -> radioButton.setToggleGroup(checkpointsToggleGroup));
        percentCheckpointsSpinner.disableProperty().bind(percentCheckpointsRadioButton.selectedProperty().not());
        tokenCheckpointsSpinner.disableProperty().bind(tokenCheckpointsRadioButton.selectedProperty().not());
        textCheckpointsSpinner.disableProperty().bind(textCheckpointsRadioButton.selectedProperty().not());

        //#### Buttons ####
        loadButton.setOnAction(actionEvent -> loadCorpus());
    }

    @Override
    public void setUp() {
        // Both model boxes share the language code, so their model lists follow the language
        // field.
        spacyModelComboBox.setUp(languageCodeProperty);
        pymusasModelComboBox.setUp(languageCodeProperty);
    }

    @Override
    public List<Node> getActionNodes() {
        return List.of(loadButton);
    }

    /**
     * When a corpus path is chosen, fill in the name field if it
     * hasn't already been filled in.
     */
    @FXML
    protected void setNameFieldIfEmpty(PathChosenEvent pathChosenEvent) {
        // Only when the text field is empty and exactly one file is selected.
        if(nameTextField.getText().isEmpty() && fileSelector.files.size() == 1) {
            // The name field gets the file's name, extension included.
            nameTextField.setText(pathChosenEvent.files.get(0).getName());
        }
    }

    /**
     * If there is no text in annotationTextField, or the text is equal to oldSuggestedValue,
     * either set or clear the text based on the current tagging selections.
     */
    private void updateAnnotationDescription(String oldSuggestedValue) {
        // null and "" sit in the match list, so a field that was never filled or was cleared
        // counts as untouched and gets the new suggestion.
        if(CollectionUtil.listOf(null, "", oldSuggestedValue).contains(annotationTextField.getText())) {
            PlatformUtil.runNowOrLater(() -> annotationTextField.setText(getSuggestedAnnotationDescription(spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel())));
        }
    }

    /**
     * If spacy tagging is on and a spacy model is chosen (and, with semantic tagging on, a pymusas
     * model too), returns a description of the tagging done based on those models. Otherwise, returns null.
     */
    private String getSuggestedAnnotationDescription(boolean isTaggingOn, SpacyModel spacyModel,
                                                     boolean isSemanticTaggingOn, SpacyModel pymusasModel) {
        // Semantic tagging needs both models, so a missing PyMUSAS model means no description at
        // all.
        if(!isTaggingOn || spacyModel == null || (isSemanticTaggingOn && pymusasModel == null)) {
            return null;
        }
        String grammaticalTaggingDescription = "hw, class, pos, dep tagging with " + getDescription(spacyModel, false);
        if(isSemanticTaggingOn) {
            return grammaticalTaggingDescription + "; sem tagging with " + getDescription(pymusasModel, true);
        } else {
            return grammaticalTaggingDescription;
        }
    }

    /**
     * Based on the state of spacyCheckbox and spacyModelComboBox,
     * set the text of each main tag name (headword, pos, class, dep).
     * If the current text is equal to the prompt text, or there is no text, it is updated;
     * otherwise, it is considered to be user-entered text and is not replaced.
     */
    private void updateMainTagNames() {
        updateMainTagName(headwordTextField);
        updateMainTagName(posTextField);
        updateMainTagName(wordClassTextField);
        updateMainTagName(dependencyTextField);
    }

    private void updateMainTagName(TextField tagNameField) {
        // The prompt text doubles as the suggested tag name, so a field still showing it is
        // treated as unedited.
        if(CollectionUtil.listOf(null, "", tagNameField.getPromptText()).contains(tagNameField.getText())) {
            // With no tagger selected, the text is cleared.
            PlatformUtil.runNowOrLater(() -> tagNameField.setText(spacyCheckBox.isSelected() && spacyModelComboBox.getModel() != null? tagNameField.getPromptText(): null));
        }
    }

    /**
     * If the current values of posTagsetComboBox and dependencyTagsetComboBox are empty or equal to
     * oldSuggestedValue, they are updated to reflect the chosen spaCy model.
     * If no spaCy model is chosen, they are cleared.
     */
    private void updatePosAndDepTagsets(String oldSuggestedValue) {
        // POS and dependency tagsets get the same suggestion, namely the description of the chosen
        // spaCy model.
        String newSuggestedValue = getSuggestedPosOrDepTagset(spacyCheckBox.isSelected(), spacyModelComboBox.getModel());
        updateComboBoxValue(posTagsetComboBox, oldSuggestedValue, newSuggestedValue);
        updateComboBoxValue(dependencyTagsetComboBox, oldSuggestedValue, newSuggestedValue);
    }

    private String getSuggestedPosOrDepTagset(boolean isTaggingOn, SpacyModel spacyModel) {
        return (isTaggingOn && spacyModel != null)? getDescription(spacyModel, false) : null;
    }

    /**
     * Returns a readable description of the model. If the model has no version,
     * " model" in its name is replaced by the kind of model instead.
     */
    private String getDescription(SpacyModel model, boolean forPymusas) {
        String spacyOrPymusasModel = forPymusas ? "PyMUSAS model" : "spaCy model";
        // Example: a model named "X model" with no version gives "X spaCy model"; a model named
        // "X" with version "3.1" gives "spaCy model X v3.1".
        return model.version == null ? model.name.replace(" model", " " + spacyOrPymusasModel) : spacyOrPymusasModel+" " + model.name + " v" +  model.version;
    }

    /**
     * If wordClassTagsetComboBox is empty or has UNIVERSAL_DEPENDENCIES_WORD_CLASS_TAGSET as its value,
     * it is cleared if no spaCy model is chosen, or it is set if a spaCy model is chosen.
     */
    private void updateWordClassTagset() {
        String newSuggestedTagset = spacyCheckBox.isSelected() && spacyModelComboBox.getModel() != null ? UNIVERSAL_DEPENDENCIES_WORD_CLASS_TAGSET : null;
        // Passing the tagset constant as the old value means only a value this code itself set, or
        // an empty one, is ever overwritten.
        updateComboBoxValue(wordClassTagsetComboBox, UNIVERSAL_DEPENDENCIES_WORD_CLASS_TAGSET, newSuggestedTagset);
    }

    /**
     * If the semantic text field is empty or has its prompt text, it is set to the prompt text
     * when a pymusas model is chosen and cleared otherwise; the semantic tagset is updated likewise.
     */
    private void updateSemanticTagNameAndTagset() {
        // PyMUSAS counts as chosen only when spaCy is also on, because PyMUSAS tagging depends on
        // it.
        boolean isPymusasModelChosen = spacyCheckBox.isSelected() && pymusasCheckBox.isSelected() && pymusasModelComboBox.getModel() != null;
        if(CollectionUtil.listOf(null, "", semanticTextField.getPromptText()).contains(semanticTextField.getText())) {
            PlatformUtil.runNowOrLater(() -> semanticTextField.setText(isPymusasModelChosen? semanticTextField.getPromptText(): null));
        }

        updateComboBoxValue(semanticTagsetComboBox, USAS_TAGSET, isPymusasModelChosen ? USAS_TAGSET : null);
    }

    /**
     * Replaces comboBox's value with newSuggestedValue if it is
     * null, "", or possibleOldSuggestedValue
     */
    private void updateComboBoxValue(ComboBox<String> comboBox, String possibleOldSuggestedValue, String newSuggestedValue) {
        if(CollectionUtil.listOf(null, "", possibleOldSuggestedValue).contains(comboBox.getValue())) {
            // Setting the value goes through runNowOrLater so it happens on the JavaFX thread.
            PlatformUtil.runNowOrLater(() -> comboBox.setValue(newSuggestedValue));
        }
    }

    /** Load the corpus. */
    private void loadCorpus() {
        // the user has opted to use spaCy, but hasn't yet selected a model
        if(spacyCheckBox.isSelected() && spacyModelComboBox.getModel() == null) {
            // Checks run in order and stop at the first failure, showing only that error.
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("newCorpus.mustSelectGrammaticalTagger"));
            return;
        }
        if(pymusasCheckBox.isSelected() && pymusasModelComboBox.getModel() == null) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("newCorpus.mustSelectSemanticTagger"));
            return;
        }

        if(fileSelector.files.isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("loadCorpus.mustSelectFiles"));
            return;
        }

        // Sources are read here on the JavaFX thread, before the background work starts.
        List<File> corpusSources = fileSelector.files;

        if(nameTextField.getText().isEmpty()) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("newCorpus.mustNameCorpus"));
            return;
        }

        // The regex is only checked when the regex option is chosen. getEncryptionRegex compiles
        // it again and depends on this check so that the compile does not throw.
        if(encryptTextsToggleGroup.getSelectedToggle() == encryptRegexRadioButton && !encryptRegexField.isValid()) {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("loadCorpus.invalidEncryptionRegex"));
            return;
        }

        // Model installation can block on dialogs and downloads, so it runs off the JavaFX thread.
        // A HandledException means the user declined or the install failed; the load is then
        // dropped with no further message.
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            try {
                // The spaCy model is resolved first; if it throws, the PyMUSAS model is never
                // asked about and nothing is indexed.
                SpacyModel spacyModel = installModelIfNecessary(false, languageCodeProperty.get());
                SpacyModel pymusasModel = installModelIfNecessary(true, languageCodeProperty.get());
                indexCorpus(corpusSources, spacyModel, pymusasModel);
            } catch (HandledException ignored) {
            }
        });
    }

    /**
     * If the tagger's check box is selected and its combo box is displaying a suggested model,
     * finds it and asks to install it, throwing a HandledException if it wasn't installed.
     * Otherwise, returns the selected model, or null if the check box isn't selected.
     * Blocks, and so this method should be run in a background thread.
     */
    private SpacyModel installModelIfNecessary(boolean forPymusas, LanguageCode languageCode) throws HandledException {
        CheckBox checkBox = forPymusas ? pymusasCheckBox : spacyCheckBox;
        SpacyModelComboBox comboBox = forPymusas ? pymusasModelComboBox : spacyModelComboBox;

        // A suggested model is not yet installed, so it is looked up for the current language and
        // offered for install. Declining aborts the load through the exception.
        if (checkBox.isSelected() && comboBox.isModelSuggested()) {
            SpacyModel model = SuggestedModelInstaller.findAndAskToInstall(forPymusas, languageCode);
            if (model == null) {
                throw new HandledException("Model wasn't installed.");
            }
            return model;
        }
        // If the box is unticked, null is returned even when a model is shown, so an unused model
        // never reaches the index.
        return checkBox.isSelected()? comboBox.getModel(): null;
    }

    /** Index the corpus. */
    private void indexCorpus(List<File> corpusSources, SpacyModel spacyModel, SpacyModel pymusasModel) {
        // The short name, if one is given, is preferred as the directory name; otherwise the full
        // name is used.
        String indexDirName = shortNameTextField.getText().isEmpty() ? nameTextField.getText() : shortNameTextField.getText();
        // The directory is created under CORPORA_DIR from the chosen name, with 30 passed as the
        // limit.
        File indexDir = FileUtil.cleanTruncateAndNumber(Constants.CORPORA_DIR, indexDirName, 30);

        // mkdir returns false when the directory already exists or cannot be created; either way
        // nothing is indexed and an error is shown.
        boolean indexDirCreated = indexDir.mkdir();
        if(indexDirCreated) {
            // Create metadata
            IndexUserInfo indexUserInfo = new IndexUserInfo(nameTextField.getText())
                .withShortName(shortNameTextField.getText())
                .withSource(corpusSources.stream()
                    .map(file -> "\"" + file.toURI() + "\"")
                    .collect(Collectors.joining(", ")))
                .withLanguage(languageComboBox.getValue())
                .withGrammaticalTagger(NullUtil.convertNpeToNull(() -> spacyModel.name), NullUtil.convertNpeToNull(() -> spacyModel.version))
                .withSemanticTagger(NullUtil.convertNpeToNull(() -> pymusasModel.name), NullUtil.convertNpeToNull(() -> pymusasModel.version))
                .withVersion(versionTextField.getText())
                .withAnnotationDescription(annotationTextField.getText())
                .withHeadwordTag(headwordTextField.getText())
                .withPosTag(posTextField.getText())
                .withPosTagset(posTagsetComboBox.getValue())
                .withSemanticTag(semanticTextField.getText())
                .withSemanticTagset(semanticTagsetComboBox.getValue())
                .withWordClassTag(wordClassTextField.getText())
                .withWordClassTagset(wordClassTagsetComboBox.getValue())
                .withDependencyTag(dependencyTextField.getText())
                .withDependencyTagset(dependencyTagsetComboBox.getValue())
                .withTextDates(textDatesTextField.getText())
                .withTextTypes(textTypesTextField.getText())
                .withModeOfCommunication(modeTextField.getText())
                .withCompilers(compilersTextField.getText())
                .withContact(contactTextField.getText())
                .withCitation(citationTextField.getText())
                .withInfoUrl(infoUrlTextField.getText())
                .withLicenseName(licenseNameTextField.getText())
                .withLicenseUrl(licenseUrlTextField.getText())
                .withCompression(compressionCheckBox.isSelected())
                .withEncryption(getEncryptionRegex())
                .withCheckpointFrequency(getCheckpointFrequency())
                .withDescription(descriptionTextArea.getText());

            // Create index
            CommandInvoker.invokeInNewThread(new LoadCorpusCommand(corpusSources, indexDir, indexUserInfo, spacyModel, pymusasModel));
        } else {
            Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("newCorpus.couldNotCreateDirectory", indexDir.getAbsolutePath()));
        }
    }

    /**
     * Get the encryption Regex based on the selections of encryptAllRadioButton, encryptNoneRadioButton,
     * and encryptRegexRadioButton/encryptRegexField.
     */
    private Pattern getEncryptionRegex() {
        if(encryptTextsToggleGroup.getSelectedToggle() == encryptNoneRadioButton) {
            return RegexUtil.REGEX_MATCHING_NOTHING;
        } else if(encryptTextsToggleGroup.getSelectedToggle() == encryptAllRadioButton) {
            return RegexUtil.REGEX_MATCHING_EVERYTHING;
        } else {
            return Pattern.compile(encryptRegexField.getText());
        }
    }

    /**
     * Returns null if no checkpoints are to be created; otherwise,
     * returns a CheckpointFrequency with the type and amount specified by
     * the user interface.
     */
    private CheckpointFrequency getCheckpointFrequency() {
        // null tells the index that no checkpoints are to be made.
        if(checkpointsToggleGroup.getSelectedToggle() == noCheckpointsRadioButton) {
            return null;
        } else if(checkpointsToggleGroup.getSelectedToggle() == percentCheckpointsRadioButton) {
            // The percent spinner holds a Double, while the token and text spinners hold Integers.
            return new CheckpointFrequency(CheckpointFrequency.Type.PERCENT_TEXTS, percentCheckpointsSpinner.getValue());
        } else if(checkpointsToggleGroup.getSelectedToggle() == tokenCheckpointsRadioButton) {
            return new CheckpointFrequency(CheckpointFrequency.Type.TOKENS, tokenCheckpointsSpinner.getValue());
        } else {
            // The assert is only checked when assertions are enabled; otherwise any remaining
            // toggle falls through to text checkpoints.
            assert checkpointsToggleGroup.getSelectedToggle() == textCheckpointsRadioButton;
            return new CheckpointFrequency(CheckpointFrequency.Type.TEXTS, textCheckpointsSpinner.getValue());
        }
    }
}
