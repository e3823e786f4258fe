/*
 * A drop-down for choosing a spaCy model, either a grammatical tagger or a Pymusas semantic
 * tagger. Its items are a suggestion list combined with SpacyManager's installed models, plus a
 * download action item. setUp must be called with a language property. After that, any change to
 * the language or to the installed models recomputes the suggestions and may change the selection.
 * Picking the download item fetches the downloadable models off the FX thread and opens the
 * download dialog only if that fetch succeeded.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import com.neovisionaries.i18n.LanguageCode;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;

import cynezo.ui.node.ActionComboBox;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.LanguageCodeUtil;
import cynezo.util.collection.CombinedObservableList;

public class SpacyModelComboBox extends ActionComboBox<SpacyModel> {
    /**
     * doAction checks for this item by identity, so it must stay a single shared instance.
     */
    private static final SpacyModel DOWNLOAD_MODELS = new SpacyModel(I18n.getMessage("tagging.downloadTaggersOption"));

    public final boolean forPymusas;
    /**
     * Holds at most one entry: a placeholder default model for a language that has no installed
     * models. It is empty otherwise.
     */
    private final ObservableList<SpacyModel> suggestedModelList = FXCollections.observableArrayList();

    /**
     * @param forPymusas <code>true</code> if the taggers should be for Pymusas,
     *                   <code>false</code> if they should be for Spacy grammatical taggers.
     */
    public SpacyModelComboBox(@NamedArg(value = "forPymusas", defaultValue = "false") boolean forPymusas) {
        this.forPymusas = forPymusas;
        getStyleClass().add("spacy-model-combo-box");
    }

    public void setUp(ObjectProperty<LanguageCode> languageCodeProperty) {
        super.setUp(true, new CombinedObservableList<>(
                suggestedModelList, SpacyManager.getModels(forPymusas)
        ), DOWNLOAD_MODELS);

        languageCodeProperty.addListener((observableValue, oldLanguageCode, newLanguageCode) -> updateSuggestedModelList(newLanguageCode));
        // Fires on any change to the installed models, such as a reload or a deletion, so
        // suggestions and selection follow them.
        SpacyManager.getModels(forPymusas).addListener((InvalidationListener) change -> updateSuggestedModelList(languageCodeProperty.get()));
        // Computes the initial suggestion, because the listeners only react to later changes.
        updateSuggestedModelList(languageCodeProperty.get());
    }

    public ObjectProperty<SpacyModel> getModelProperty() {
        return actualValueProperty;
    }

    public SpacyModel getModel() {
        return getActualValue();
    }

    public void setModel(SpacyModel model) {
        setActualValue(model);
    }

    public boolean isModelSuggested() {
        return suggestedModelList.contains(getModel());
    }

    @Override
    protected List<Node> createHoverButtons(SpacyModel model) {
        // A suggested placeholder is not an installed model, so it gets no delete button.
        return suggestedModelList.contains(model) ?
                List.of()
                : List.of(createDeleteButton(model));
    }

    @Override
    protected Node createDeleteButton(SpacyModel model) {
        Button deleteButton = (Button) super.createDeleteButton(model);
        // SpacyManager.deleteModel removes the model from both lists and runs pip uninstall, which
        // triggers the model listener above.
        deleteButton.setOnAction(actionEvent -> SpacyManager.deleteModel(model));
        return deleteButton;
    }

    @Override
    protected void doAction(SpacyModel actionItem) {
        assert actionItem == DOWNLOAD_MODELS;
        // Fetching the downloadable models may block, so it runs off the FX thread. The dialog is
        // then built back on the FX thread through runLater.
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            GetDownloadableModelsTask getModelsTask = new GetDownloadableModelsTask(forPymusas);
            List<DownloadableSpacyModel> downloadableModels = getModelsTask.runAndGetResult();
            if (getModelsTask.succeeded) {
                Platform.runLater(() -> {
                    try {
                        new SpacyModelDownloadDialog(forPymusas, downloadableModels).showAndWait();
                    } catch (IOException e) {
                        Alerter.showErrorAndWait(I18n.getMessageProperty(forPymusas ? "tagging.errorOpeningSemanticTaggersDialog" : "tagging.errorOpeningGrammaticalTaggersDialog"), e);
                    }
                });
            }
        });
    }

    private void updateSuggestedModelList(LanguageCode languageCode) {
        // A null language matches no model, so this list is then empty.
        List<SpacyModel> modelsForLanguage = SpacyManager.getModels(forPymusas).stream().filter(model ->
                languageCode != null && LanguageCodeUtil.getLanguageCodeObject(model.languageCode) == languageCode
        ).toList();
        // For example, with French selected and no French model installed, a placeholder is
        // created and selected. Once a French model is installed, the listener clears the
        // placeholder, and because the current model is no longer in the list, the first French
        // model becomes selected.
        if (modelsForLanguage.isEmpty()) {
            if (languageCode == null) {
                suggestedModelList.clear();
            } else {
                // If the provided language does not have any models set up yet, set up a default
                // model for that language
                SpacyModel suggestedModel = new SpacyModel(I18n.getMessage("tagging.defaultTaggerForLanguage", languageCode.getName()));
                suggestedModelList.setAll(suggestedModel);
                setModel(suggestedModel);
            }
        } else {
            suggestedModelList.clear();
            // Keeps the user's current choice whenever it is still a model for this language.
            if (!modelsForLanguage.contains(getModel())) {
                setModel(modelsForLanguage.get(0));
            }
        }
    }
}
