/*
 * Picks the most preferred downloadable model for a language, asks the user to confirm, installs
 * it, and returns the matching installed model. It fetches the list synchronously, filters by
 * language, and takes the maximum under one of two preference comparators chosen by the flag. A
 * confirmation alert shows the model link, size and licence; on OK the install command is invoked
 * and the installed models are searched by name. Null is returned after a failed fetch, no match,
 * cancel, failed install, or anything but exactly one installed match.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import com.neovisionaries.i18n.LanguageCode;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.text.TextFlow;

import cynezo.command.CommandInvoker;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.InstallSpacyModelCommand;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.HyperlinkUtil;
import cynezo.ui.util.TextNodeUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.ComparisonUtil;
import cynezo.util.LanguageCodeUtil;
import cynezo.util.StatisticsFormatter;
import milalio.VersionComparator;
import cynezo.util.collection.CollectionUtil;

public class SuggestedModelInstaller {

    // Used with max(), so later entries in each list are preferred
    private static final Comparator<DownloadableSpacyModel> spacyModelPreference = ComparisonUtil.comparingInOrder(
        Comparator.comparingInt(m -> List.of("ent", "sent", "dep", "core").indexOf(m.otherNameParts[0])),
        Comparator.comparingInt(m -> List.of("wiki", "ud", "news", "web").indexOf(m.otherNameParts[1])),
        Comparator.comparingInt(m -> List.of("lg", "trf", "sm", "md").indexOf(m.otherNameParts[2])),
        Comparator.comparing(m -> m.fullVersion, VersionComparator.VERSION_COMPARATOR)
    );

    /**
     * PyMUSAS models need at least one otherNameParts entry. "dual" (1) outranks "single" (0), and
     * unlisted parts rank -1.
     */
    private static final Comparator<DownloadableSpacyModel> pymusasModelPreference = ComparisonUtil.comparingInOrder(
        Comparator.comparingInt(m -> List.of("single", "dual").indexOf(m.otherNameParts[0])),
        Comparator.comparing(m -> m.fullVersion, VersionComparator.VERSION_COMPARATOR)
    );

    public static SpacyModel findAndAskToInstall(boolean forPymusas, LanguageCode languageCode) {
        // The fetch, alerts and install are all awaited here, so this must run on a background
        // thread.
        assert !Platform.isFxApplicationThread();
        assert languageCode != null;

        var getModelsTask = new GetDownloadableModelsTask(forPymusas);
        List<DownloadableSpacyModel> downloadableModels = getModelsTask.runAndGetResult();
        // A failed fetch shows no alert here and falls through to return null.
        if (getModelsTask.succeeded) {
            Optional<DownloadableSpacyModel> possibleModel = downloadableModels.stream()
                .filter(model -> LanguageCodeUtil.getLanguageCodeObject(model.languageCode) == languageCode)
                .max(forPymusas ? pymusasModelPreference : spacyModelPreference);
            if (possibleModel.isPresent()) {
                DownloadableSpacyModel model = possibleModel.get();
                Optional<ButtonType> shouldProceed = Alerter.showAndWait(Alert.AlertType.CONFIRMATION,
                    I18n.getMessageProperty(forPymusas ? "tagging.downloadSemanticTaggerPrompt.heading"
                                                 : "tagging.downloadGrammaticalTaggerPrompt.heading"),
                    new TextFlow(
                        TextNodeUtil.createTextNode(
                            I18n.getMessageProperty(forPymusas ? "tagging.downloadSemanticTaggerPrompt.body"
                                                         : "tagging.downloadGrammaticalTaggerPrompt.body")),
                        HyperlinkUtil.createHyperlink(model.infoUrl, model.name),
                        TextNodeUtil.createTextNode(
                            I18n.getMessageProperty("tagging.downloadTaggerPrompt.byteCountAndLicense",
                                                    StatisticsFormatter.abbreviateByteCount(model.sizeInBytes),
                                                    model.licenseName))
                    ), ButtonType.OK, ButtonType.CANCEL);
                // Dismissing the alert yields an empty Optional, which skips installation just as
                // Cancel does.
                if (shouldProceed.isPresent() && shouldProceed.get() == ButtonType.OK) {
                    boolean modelInstalled = CommandInvoker.invoke(new InstallSpacyModelCommand(model, forPymusas, false));
                    if (Boolean.TRUE.equals(modelInstalled)) {
                        // Matching is by name only. Several installed versions of one name
                        // therefore yield the multiple-taggers error instead of a choice.
                        List<SpacyModel> modelsMatchingDownloadable = CollectionUtil.filter(
                            SpacyManager.getModels(forPymusas), m -> m.name.equals(model.name));
                        if (modelsMatchingDownloadable.size() == 1) {
                            return modelsMatchingDownloadable.get(0);
                        } else {
                            if (modelsMatchingDownloadable.isEmpty()) {
                                Alerter.showAndWait(Alert.AlertType.ERROR,
                                                    I18n.getMessageProperty("tagging.taggerMissing", model.name));
                            } else {
                                Alerter.showAndWait(Alert.AlertType.ERROR,
                                                    I18n.getMessageProperty("tagging.multipleTaggersSameName",
                                                                            model.name));
                            }
                        }
                    }
                }
            } else {
                Alerter.showAndWait(Alert.AlertType.ERROR,
                         I18n.getMessageProperty(forPymusas ? "tagging.noCompatibleSemanticTaggers"
                                                      : "tagging.noCompatibleGrammaticalTaggers",
                                                 languageCode.getName()));
            }
        }
        // Reached on every path except the single-match return.
        return null;
    }
}
