/*
 * Turns a form of web-crawl settings into a request to build a new corpus. initialize wires the
 * injected controls: it binds layout, sets up the radio groups and validators, and adds listeners
 * that keep the tagging fields in step with the spaCy and PyMUSAS choices. setUp hands the derived
 * language code to both model combo boxes. The create button runs createCorpus, which checks the
 * form on the FX thread, then installs any suggested models off it, builds the IndexUserInfo and
 * starts a ScrapeCorpusCommand on a new thread. The suggestion helpers only overwrite a field
 * while it is empty or still holds the previous suggestion.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.webtab;

import static java.util.regex.Pattern.compile;
import static java.util.stream.Collectors.joining;
import static javafx.scene.control.Alert.AlertType.ERROR;
import static cynezo.Constants.CORPORA_DIR;
import static cynezo.command.CommandInvoker.invokeInNewThread;
import static cynezo.ui.util.Alerter.showAndWait;
import static cynezo.ui.util.NullUtil.convertNpeToNull;
import static cynezo.ui.util.PlatformUtil.runNowOrLater;
import static cynezo.ui.util.PlatformUtil.runNowOrLaterOffFxThread;
import static cynezo.ui.util.i18n.I18n.getMessage;
import static cynezo.ui.util.i18n.I18n.getMessageProperty;
import static cynezo.util.BindingUtil.concatObservably;
import static cynezo.util.LanguageCodeUtil.getLanguageCode;
import static cynezo.util.RegexUtil.REGEX_MATCHING_EVERYTHING;
import static cynezo.util.RegexUtil.REGEX_MATCHING_NOTHING;
import static cynezo.util.collection.CollectionUtil.listOf;
import static org.jsoup.select.QueryParser.parse;

import com.neovisionaries.i18n.LanguageCode;

import indexmetadata.IndexUserInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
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

import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.CheckBoxListView;
import cynezo.ui.node.RevertingSpinner;
import cynezo.ui.node.richtextfx.ValidatedTextField;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.LoadTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModelComboBox;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SuggestedModelInstaller;
import cynezo.ui.util.ButtonUtil;
import cynezo.util.HandledException;
import cynezo.util.file.FileUtil;

public class WebTabView implements AddCorporaTabView {

	/**
	 * Order matters: getMimeTypeRegex maps each selected label by its index to the MIME regex at
	 * the same position, and the last entry, "everything else", is built from all the others and
	 * is left unselected by default.
	 */
	private static final List<String> FILE_TYPE_OPTIONS = List.of(
			getMessage("webScraper.fileTypes.webpages"),
			getMessage("webScraper.fileTypes.plainText"),
			getMessage("webScraper.fileTypes.richText"),
			getMessage("webScraper.fileTypes.pdf"),
			getMessage("webScraper.fileTypes.eBooks"),
			getMessage("webScraper.fileTypes.wordProcessing"),
			getMessage("webScraper.fileTypes.presentations"),
			getMessage("webScraper.fileTypes.everythingElse")
	);


	/**
	 * Built in code rather than injected; it reaches the screen through getActionNodes, and
	 * initialize attaches its action.
	 */
	private final Button createButton = ButtonUtil.createButton(getMessageProperty("webScraper.createButton"));


	/**
	 * Recomputed from the language combo box's editor text, so a typed language counts as well as
	 * a picked one; read when suggested models are installed and shared with both model combo
	 * boxes in setUp.
	 */
	private final ObjectProperty<LanguageCode> languageCodeProperty = new SimpleObjectProperty<>();

	/**
	 * The three toggle groups are created here, and initialize joins the matching radio buttons to
	 * them; createCorpus and the selector getters compare each group's selected toggle against
	 * specific buttons.
	 */
	private final ToggleGroup contentSelectorToggleGroup = new ToggleGroup();

	private final ToggleGroup linksSelectorToggleGroup = new ToggleGroup();

	private final ToggleGroup encryptTextsToggleGroup = new ToggleGroup();


	@FXML
	protected GridPane primaryDetailsGrid;

	@FXML
	protected TextField nameTextField;
	@FXML
	protected TextField shortNameTextField;

	@FXML
	protected ComboBox<String> languageComboBox;

	@FXML
	protected TextArea urlTextArea;
	@FXML
	protected RevertingSpinner<Integer> maxPagesSpinner;
	@FXML
	protected RevertingSpinner<Integer> maxDepthSpinner;
	@FXML
	protected CheckBoxListView<String> fileTypesCheckBoxListView;
	@FXML
	protected CheckBox externalLinksCheckBox;
	@FXML
	protected CheckBox randomizeOrderCheckBox;

	@FXML
	protected RadioButton bodyContentSelectorRadioButton;
	@FXML
	protected RadioButton cssContentSelectorRadioButton;
	@FXML
	protected ValidatedTextField cssContentSelectorField;

	@FXML
	protected RadioButton bodyLinksSelectorRadioButton;
	@FXML
	protected RadioButton cssLinksSelectorRadioButton;
	@FXML
	protected ValidatedTextField cssLinksSelectorField;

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


	/**
	 * Parses and normalizes the URI, so dot segments are resolved, and rejects any scheme other
	 * than the three lower-case names; the comparison is case-sensitive, so "HTTP" fails with an
	 * IllegalArgumentException. Callers catch all three exception types.
	 */
	public static URL getNormalizedUrl(String urlString)
			throws URISyntaxException, MalformedURLException {
		URI linkUri = new URI(urlString).normalize();
		if (!listOf("http", "https", "ftp").contains(linkUri.getScheme())) {
			throw new IllegalArgumentException(getMessage("webScraper.invalidProtocol"));
		}
		// Don't bother requesting the same page with a different anchor
		if (linkUri.getFragment() != null) {
			// The three-argument constructor rebuilds the URI with a null fragment, so a link
			// ending in "#top" becomes the same URL without that suffix.
			linkUri = new URI(linkUri.getScheme(), linkUri.getSchemeSpecificPart(), null);
		}
		return linkUri.toURL();
	}


	/**
	 * Must run after the annotated controls are injected, since every step dereferences them;
	 * setUp runs separately and relies on languageCodeProperty being bound here.
	 */
	public void initialize() {
		languageComboBox.getItems().addAll(LoadTabView.CORPUS_SUGGESTED_LANGUAGES);

		// Column widths scale with the preferred font size; at size 12 the first column of the
		// primary grid gets a minimum of about 100 and a preferred width of about 200.
		primaryDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(8.33));
		taggingDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(8.33));
		secondaryDetailsGrid.getColumnConstraints().get(0).minWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(8.33));

		primaryDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(16.67));
		taggingDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(19));
		secondaryDetailsGrid.getColumnConstraints().get(0).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(19));

		primaryDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(25));
		taggingDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(25));
		secondaryDetailsGrid.getColumnConstraints().get(1).prefWidthProperty().bind(
				PreferencesManager.getFontSizeProperty().multiply(25));

		// English is preselected; the binding below reads the editor text on each change rather
		// than the selection model.
		languageComboBox.getSelectionModel().select("English");
		languageCodeProperty.bind(Bindings.createObjectBinding(
				() -> getLanguageCode(languageComboBox.getEditor().getText()),
				languageComboBox.getEditor().textProperty()));

		fileTypesCheckBoxListView.getItems().setAll(FILE_TYPE_OPTIONS);
		// Every option except the last, "everything else", starts selected.
		fileTypesCheckBoxListView.selectedValues.addAll(FILE_TYPE_OPTIONS.subList(0, FILE_TYPE_OPTIONS.size() - 1));

		setUpSelectorFields(contentSelectorToggleGroup,
				bodyContentSelectorRadioButton, cssContentSelectorRadioButton, cssContentSelectorField);
		setUpSelectorFields(linksSelectorToggleGroup,
				bodyLinksSelectorRadioButton, cssLinksSelectorRadioButton, cssLinksSelectorField);

		// If spaCy is missing, the tick is undone at once and the install prompt runs off the FX
		// thread; after a successful install the box is ticked again on the FX thread, which
		// re-enters this listener. Unticking spaCy also unticks PyMUSAS, which depends on it.
		spacyCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
			if (isSelected && !SpacyManager.isSpacyInstalled()) {
				spacyCheckBox.setSelected(false);
				runNowOrLaterOffFxThread(() -> {
					boolean installed = SpacyManager.askToInstallMinicondaAndSpacy();
					if (installed) {
						runNowOrLater(() -> spacyCheckBox.setSelected(true));
					}
				});
			}
			if (!isSelected) {
				pymusasCheckBox.setSelected(false);
			}
		});
		// The tagging pane takes up layout space and is visible only while spaCy tagging is
		// ticked.
		taggingTitledPane.managedProperty().bind(spacyCheckBox.selectedProperty());
		taggingTitledPane.visibleProperty().bind(taggingTitledPane.managedProperty());
		// Same install-then-retick pattern as spaCy, for the PyMUSAS package.
		pymusasCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
			if (isSelected && !SpacyManager.isPymusasInstalled()) {
				pymusasCheckBox.setSelected(false);
				runNowOrLaterOffFxThread(() -> {
					boolean installed = SpacyManager.askToInstallPymusas();
					if (installed) {
						runNowOrLater(() -> pymusasCheckBox.setSelected(true));
					}
				});
			}
		});
		// PyMUSAS can only be toggled while spaCy is ticked, and its model label and combo box
		// appear only while PyMUSAS is ticked.
		pymusasCheckBox.disableProperty().bind(spacyCheckBox.selectedProperty().not());
		pymusasModelLabel.managedProperty().bind(pymusasCheckBox.selectedProperty());
		pymusasModelLabel.visibleProperty().bind(pymusasModelLabel.managedProperty());
		pymusasModelComboBox.managedProperty().bind(pymusasModelLabel.managedProperty());
		pymusasModelComboBox.visibleProperty().bind(pymusasModelLabel.managedProperty());
		posTagsetComboBox.getItems().add("CLAWS7");
		semanticTagsetComboBox.getItems().add("USAS");
		wordClassTagsetComboBox.getItems().addAll("Universal POS tags v2", "BNC simplified wordclass");
		dependencyTagsetComboBox.getItems().addAll("Universal Dependency Relations v2", "ClearNLP v3.1.0 dependency labels");
		// Each of these listeners passes the old value of the input that changed, plus the current
		// values of the others, to rebuild the previous suggestion; the update helpers then
		// replace a field only if it still equals that old suggestion.
		spacyModelComboBox.getModelProperty().addListener((observable, oldModel, newModel) -> {
			updateAnnotationDescription(getSuggestedAnnotationDescription(
					spacyCheckBox.isSelected(), oldModel, pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel()));
			updateMainTagNames();
			updatePosAndDepTagsets(getSuggestedPosOrDepTagset(spacyCheckBox.isSelected(), oldModel));
			updateWordClassTagset();
		});
		spacyCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
			updateAnnotationDescription(getSuggestedAnnotationDescription(
					wasSelected, spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel()));
			updateMainTagNames();
			updatePosAndDepTagsets(getSuggestedPosOrDepTagset(wasSelected, spacyModelComboBox.getModel()));
			updateWordClassTagset();
			updateSemanticTagNameAndTagset();
		});
		pymusasCheckBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
			updateAnnotationDescription(getSuggestedAnnotationDescription(
					spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), wasSelected, pymusasModelComboBox.getModel()));
			updateSemanticTagNameAndTagset();
		});
		pymusasModelComboBox.getModelProperty().addListener((observable, oldModel, newModel) -> {
			updateAnnotationDescription(getSuggestedAnnotationDescription(
					spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), oldModel));
			updateSemanticTagNameAndTagset();
		});

		// The regex field is editable only when the regex option is chosen, and its text counts as
		// valid exactly when it compiles as a Java pattern.
		listOf(encryptNoneRadioButton, encryptAllRadioButton, encryptRegexRadioButton)
				.forEach(radioButton -> radioButton.setToggleGroup(encryptTextsToggleGroup));
		encryptRegexField.disableProperty().bind(encryptRegexRadioButton.selectedProperty().not());
		encryptRegexField.setValidator(text -> {
			try {
				compile(text);
			} catch (PatternSyntaxException e) {
				return false;
			}
			return true;
		});

		createButton.setOnAction(actionEvent -> createCorpus());
	}


	/**
	 * Both combo boxes get the same language code property, so their model lists follow the
	 * language field.
	 */
	@Override
	public void setUp() {
		spacyModelComboBox.setUp(languageCodeProperty);
		pymusasModelComboBox.setUp(languageCodeProperty);
	}


	@Override
	public List<Node> getActionNodes() {
		return List.of(createButton);
	}


	/**
	 * The CSS field is editable only while its radio button is selected. Text is valid when
	 * jsoup's query parser accepts it; any Throwable from parsing counts as invalid.
	 */
	private void setUpSelectorFields(ToggleGroup toggleGroup, RadioButton bodyRadioButton, RadioButton cssRadioButton, ValidatedTextField cssField) {
		listOf(bodyRadioButton, cssRadioButton).forEach(radioButton -> radioButton.setToggleGroup(toggleGroup));
		cssField.disableProperty().bind(cssRadioButton.selectedProperty().not());
		cssField.setValidator(text -> {
			try {
				parse(text);
			} catch (Throwable e) {
				return false;
			}
			return true;
		});
	}


	/**
	 * Leaves user-written text alone. Only a null or empty field, or one still equal to the old
	 * suggestion, is replaced with the suggestion for the current state, which may itself be null.
	 */
	private void updateAnnotationDescription(String oldSuggestedValue) {
		if (listOf(null, "", oldSuggestedValue).contains(annotationTextField.getText())) {
			runNowOrLater(() -> annotationTextField.setText(getSuggestedAnnotationDescription(
					spacyCheckBox.isSelected(), spacyModelComboBox.getModel(), pymusasCheckBox.isSelected(), pymusasModelComboBox.getModel())));
		}
	}

	/**
	 * Returns null when tagging is off, no spaCy model is chosen, or semantic tagging is on
	 * without a PyMUSAS model; && binds tighter than ||. Example: a spaCy model named M at version
	 * 2, with no semantic tagging, gives "hw, class, pos, dep tagging with spaCy model M v2".
	 */
	private String getSuggestedAnnotationDescription(boolean isTaggingOn, SpacyModel spacyModel, boolean isSemanticTaggingOn, SpacyModel pymusasModel) {
		if (!isTaggingOn || spacyModel == null || isSemanticTaggingOn && pymusasModel == null) {
			return null;
		}
		String grammaticalTaggingDescription = "hw, class, pos, dep tagging with " + getDescription(spacyModel, false);
		if (isSemanticTaggingOn) {
			return grammaticalTaggingDescription + "; sem tagging with " + getDescription(pymusasModel, true);
		}
		return grammaticalTaggingDescription;
	}

	/**
	 * Each tag-name field holds the prompt text as its suggestion while a spaCy model is in use
	 * and is cleared otherwise, but only if the user has not typed something different.
	 */
	private void updateMainTagNames() {
		updateMainTagName(headwordTextField);
		updateMainTagName(posTextField);
		updateMainTagName(wordClassTextField);
		updateMainTagName(dependencyTextField);
	}

	private void updateMainTagName(TextField tagNameField) {
		if (listOf(null, "", tagNameField.getPromptText()).contains(tagNameField.getText())) {
			runNowOrLater(() -> tagNameField.setText(
					spacyCheckBox.isSelected() && spacyModelComboBox.getModel() != null ? tagNameField.getPromptText() : null));
		}
	}

	/**
	 * POS and dependency tagsets share one suggestion, the spaCy model description, so the same
	 * old value is checked against both.
	 */
	private void updatePosAndDepTagsets(String oldSuggestedValue) {
		String newSuggestedValue = getSuggestedPosOrDepTagset(spacyCheckBox.isSelected(), spacyModelComboBox.getModel());
		updateComboBoxValue(posTagsetComboBox, oldSuggestedValue, newSuggestedValue);
		updateComboBoxValue(dependencyTagsetComboBox, oldSuggestedValue, newSuggestedValue);
	}

	private String getSuggestedPosOrDepTagset(boolean isTaggingOn, SpacyModel spacyModel) {
		return isTaggingOn && spacyModel != null ? getDescription(spacyModel, false) : null;
	}

	/**
	 * Without a version, " model" in the name is replaced, for example "Default model" becomes
	 * "Default spaCy model"; with a version, name N and version 1 give "PyMUSAS model N v1".
	 */
	private String getDescription(SpacyModel model, boolean forPymusas) {
		String spacyOrPymusasModel = forPymusas ? "PyMUSAS model" : "spaCy model";
		return model.version == null
				? model.name.replace(" model", " " + spacyOrPymusasModel)
				: spacyOrPymusasModel + " " + model.name + " v" + model.version;
	}

	/**
	 * The fixed tagset is both the old and the new suggestion, so a different tagset picked by the
	 * user is never overwritten.
	 */
	private void updateWordClassTagset() {
		String newSuggestedTagset = spacyCheckBox.isSelected() && spacyModelComboBox.getModel() != null ? "Universal POS tags v2" : null;
		updateComboBoxValue(wordClassTagsetComboBox, "Universal POS tags v2", newSuggestedTagset);
	}

	/**
	 * Semantic fields are suggested only when spaCy and PyMUSAS are both ticked and a PyMUSAS
	 * model is chosen; otherwise an untouched field is cleared.
	 */
	private void updateSemanticTagNameAndTagset() {
		boolean isPymusasModelChosen = spacyCheckBox.isSelected() && pymusasCheckBox.isSelected() && pymusasModelComboBox.getModel() != null;
		if (listOf(null, "", semanticTextField.getPromptText()).contains(semanticTextField.getText())) {
			runNowOrLater(() -> semanticTextField.setText(isPymusasModelChosen ? semanticTextField.getPromptText() : null));
		}
		updateComboBoxValue(semanticTagsetComboBox, "USAS", isPymusasModelChosen ? "USAS" : null);
	}

	/**
	 * null, empty and the old suggestion are the only values treated as not set by the user; the
	 * write is deferred to the FX thread through runNowOrLater.
	 */
	private void updateComboBoxValue(ComboBox<String> comboBox, String possibleOldSuggestedValue, String newSuggestedValue) {
		if (listOf(null, "", possibleOldSuggestedValue).contains(comboBox.getValue())) {
			runNowOrLater(() -> comboBox.setValue(newSuggestedValue));
		}
	}


	/**
	 * Runs off the FX thread. Returns null when the box is unticked and the chosen model when one
	 * is selected normally. If the combo box marks its model as suggested, the user is asked to
	 * install one; declining throws HandledException, which stops creation.
	 */
	private SpacyModel installModelIfNecessary(boolean forPymusas, LanguageCode languageCode) throws HandledException {
		CheckBox checkBox = forPymusas ? pymusasCheckBox : spacyCheckBox;
		SpacyModelComboBox comboBox = forPymusas ? pymusasModelComboBox : spacyModelComboBox;
		if (checkBox.isSelected() && comboBox.isModelSuggested()) {
			SpacyModel model = SuggestedModelInstaller.findAndAskToInstall(forPymusas, languageCode);
			if (model == null) {
				throw new HandledException("Model wasn't installed.");
			} else {
				return model;
			}
		} else {
			return checkBox.isSelected() ? comboBox.getModel() : null;
		}
	}


	/**
	 * Checks run in a fixed order, and the first failure shows its error and returns before
	 * anything else is read.
	 */
	private void createCorpus() {
		if (spacyCheckBox.isSelected() && spacyModelComboBox.getModel() == null) {
			showAndWait(ERROR, getMessageProperty("newCorpus.mustSelectGrammaticalTagger"));
			return;
		} else if (pymusasCheckBox.isSelected() && pymusasModelComboBox.getModel() == null) {
			showAndWait(ERROR, getMessageProperty("newCorpus.mustSelectSemanticTagger"));
			return;
		} else if (urlTextArea.getText().isEmpty()) {
			showAndWait(ERROR, getMessageProperty("webScraper.mustProvideUrls"));
			return;
		} else if (nameTextField.getText().isEmpty()) {
			showAndWait(ERROR, getMessageProperty("newCorpus.mustNameCorpus"));
			return;
		} else if (fileTypesCheckBoxListView.selectedValues.isEmpty()) {
			showAndWait(ERROR, getMessageProperty("webScraper.mustSelectFileTypes"));
			return;
		}

		// Blank lines are skipped, but other lines are not trimmed, so a line with a leading space
		// fails URI parsing and is reported. Failed lines map to null, but the list is discarded
		// whenever any line failed.
		List<String> invalidLines = new ArrayList<>();
		List<URL> initialUrls = urlTextArea.getText().lines()
				.filter(line -> !line.isBlank()).map(line -> {
					try {
						return getNormalizedUrl(line);
					} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
						invalidLines.add(line);
						return null;
					}
				}).toList();
		if (!invalidLines.isEmpty()) {
			// The alert lists each rejected line on its own indented line.
			showAndWait(ERROR, concatObservably(getMessageProperty("webScraper.invalidUrls"),
					"\n\t", String.join("\n\t", invalidLines)));
			return;
		}

		// A selector or regex is checked only when its custom option is chosen; the getters below
		// depend on this check having passed.
		if (contentSelectorToggleGroup.getSelectedToggle() == cssContentSelectorRadioButton && !cssContentSelectorField.isValid()) {
			showAndWait(ERROR, getMessageProperty("webScraper.invalidContentSelector"));
			return;
		} else if (linksSelectorToggleGroup.getSelectedToggle() == cssLinksSelectorRadioButton && !cssLinksSelectorField.isValid()) {
			showAndWait(ERROR, getMessageProperty("webScraper.invalidLinkSelector"));
			return;
		} else if (encryptTextsToggleGroup.getSelectedToggle() == encryptRegexRadioButton && !encryptRegexField.isValid()) {
			showAndWait(ERROR, getMessageProperty("webScraper.invalidEncryptionRegex"));
			return;
		}

		// Model installation may prompt the user and wait, so it and the rest of creation run off
		// the FX thread; a HandledException just ends this attempt.
		runNowOrLaterOffFxThread(() -> {
			try {
				SpacyModel spacyModel = installModelIfNecessary(false, languageCodeProperty.get());
				SpacyModel pymusasModel = installModelIfNecessary(true, languageCodeProperty.get());
				createCorpus(initialUrls, spacyModel, pymusasModel);
			} catch (HandledException ignored) {
			}
		});
	}

	/**
	 * Either model may be null when its tagging is off.
	 */
	private void createCorpus(List<URL> initialUrls, SpacyModel spacyModel, SpacyModel pymusasModel) {
		// The short name, when given, names the corpus directory; otherwise the full name is used.
		String indexDirName = shortNameTextField.getText().isEmpty() ? nameTextField.getText() : shortNameTextField.getText();
		File indexDir = FileUtil.cleanTruncateAndNumber(CORPORA_DIR, indexDirName, 30);
		// mkdir returns false if the directory already exists or cannot be created, and then no
		// scrape starts and an error with the absolute path is shown.
		boolean indexDirCreated = indexDir.mkdir();
		if (indexDirCreated) {
			// spacyModel and pymusasModel are null when their tagging is off, so their fields are
			// read through convertNpeToNull rather than directly.
			IndexUserInfo indexUserInfo = new IndexUserInfo(nameTextField.getText())
					.withShortName(shortNameTextField.getText())
					.withLanguage(languageComboBox.getValue())
					.withGrammaticalTagger(convertNpeToNull(() -> spacyModel.name), convertNpeToNull(() -> spacyModel.version))
					.withSemanticTagger(convertNpeToNull(() -> pymusasModel.name), convertNpeToNull(() -> pymusasModel.version))
					.withVersion(versionTextField.getText())
					.withAnnotationDescription(annotationTextField.getText())
					.withHeadwordTag(headwordTextField.getText())
					.withPosTag(posTextField.getText()).withPosTagset(posTagsetComboBox.getValue())
					.withSemanticTag(semanticTextField.getText()).withSemanticTagset(semanticTagsetComboBox.getValue())
					.withWordClassTag(wordClassTextField.getText()).withWordClassTagset(wordClassTagsetComboBox.getValue())
					.withDependencyTag(dependencyTextField.getText()).withDependencyTagset(dependencyTagsetComboBox.getValue())
					.withTextDates(textDatesTextField.getText()).withTextTypes(textTypesTextField.getText())
					.withModeOfCommunication(modeTextField.getText()).withCompilers(compilersTextField.getText())
					.withContact(contactTextField.getText()).withCitation(citationTextField.getText())
					.withInfoUrl(infoUrlTextField.getText())
					.withLicenseName(licenseNameTextField.getText()).withLicenseUrl(licenseUrlTextField.getText())
					.withCompression(compressionCheckBox.isSelected()).withEncryption(getEncryptionRegex())
					.withDescription(descriptionTextArea.getText());
			// The scrape runs on a separate thread, with every crawl setting read from the form
			// here.
			invokeInNewThread(new ScrapeCorpusCommand(initialUrls, indexDir, indexUserInfo,
					maxPagesSpinner.getValue(), maxDepthSpinner.getValue(), getMimeTypeRegex(),
					externalLinksCheckBox.isSelected(), randomizeOrderCheckBox.isSelected(),
					getContentSelector(), getLinksSelector(),
					spacyModel, pymusasModel
			));
		} else {
			showAndWait(ERROR, getMessageProperty("newCorpus.couldNotCreateDirectory", indexDir.getAbsolutePath()));
		}
	}


	/**
	 * Each selected label is looked up by its index in the items and mapped to the regex at the
	 * same position, so this list must stay aligned with FILE_TYPE_OPTIONS. Example: picking
	 * webpages and PDF gives the two matching patterns joined with "|".
	 */
	private String getMimeTypeRegex() {
		List<String> options = fileTypesCheckBoxListView.getItems();
		Set<String> selectedOptions = fileTypesCheckBoxListView.selectedValues;
		List<String> selectorsForOptions = listOf(
				"text/html.*|.*/.*xhtml.*",
				"text/plain.*",
				"application/rtf.*",
				"application/(pdf|vnd\\.ms-xpsdocument)",
				"application/(x-ibooks|epub)(\\+zip)?",
				"application/(msword|x-mspublisher|vnd\\.ms-word.*|.*wordprocessing.*|vnd\\.wordperfect.*|x-quattro-pro.*|vnd\\.apple\\.pages.*|.*opendocument\\.text.*|.*opendocument.*\\.flat\\.(document|text))",
				"application/(vnd\\.ms-powerpoint.*|.*officedocument(\\.flat)?\\.presentation.*|vnd\\.apple\\.keynote.*)"
		);
		// "Everything else" matches any type not matched by the selectors above
		selectorsForOptions.add("(?!" + String.join("|", selectorsForOptions) + ").*");
		// The parts are joined in the selected set's iteration order.
		return selectedOptions.stream().map(options::indexOf).map(selectorsForOptions::get).collect(joining("|"));
	}

	/**
	 * "body" when the body option is chosen; otherwise the custom CSS text, already validated in
	 * createCorpus.
	 */
	private String getContentSelector() {
		if (contentSelectorToggleGroup.getSelectedToggle() == bodyContentSelectorRadioButton) {
			return "body";
		}
		return cssContentSelectorField.getText();
	}

	private String getLinksSelector() {
		if (linksSelectorToggleGroup.getSelectedToggle() == bodyLinksSelectorRadioButton) {
			return "body";
		}
		return cssLinksSelectorField.getText();
	}

	/**
	 * The two preset options map to fixed patterns. In the remaining case the field text is
	 * compiled, and createCorpus has already rejected invalid text when the regex option is
	 * selected.
	 */
	private Pattern getEncryptionRegex() {
		if (encryptTextsToggleGroup.getSelectedToggle() == encryptNoneRadioButton) {
			return REGEX_MATCHING_NOTHING;
		} else if (encryptTextsToggleGroup.getSelectedToggle() == encryptAllRadioButton) {
			return REGEX_MATCHING_EVERYTHING;
		}
		return compile(encryptRegexField.getText());
	}
}
