/*
 * Controls the overlay that adds texts to an existing corpus. setUp must run first: it stores the
 * wrapper view and the corpus, shows the corpus name and keeps the add button disabled while no
 * files are chosen. addTexts looks up the tagger models named in the corpus's tagging details. If
 * a named tagger has no model, it shows an error dialog; otherwise it starts an AddTextsCommand
 * through invokeInNewThread. cancelAndClose removes the overlay from the wrapper view through a
 * command.
 */
package cynezo.ui.sceneroot.main.toolwrapper.editcorpusoverlay;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Corpus;
import cynezo.corpus.IndexDetails;
import cynezo.corpus.TaggingDetails;
import cynezo.ui.node.pathchooser.MultiPathChooser;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyModel;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;

public class EditCorpusOverlayView implements ToolOverlayView {
    @FXML
    private Label heading;
    @FXML
    private MultiPathChooser fileSelector;
    @FXML
    private Button addTextsButton;
    private ToolWrapperView toolWrapperView;
    private Corpus corpus;

    public void setUp(ToolWrapperView toolWrapperView, Corpus corpus) {
        this.toolWrapperView = toolWrapperView;
        this.corpus = corpus;
        heading.setText(corpus.getName());
        // The binding tracks the chooser's file list, so the button is enabled as soon as one file
        // is added and disabled again once all files are removed.
        addTextsButton.disableProperty().bind(Bindings.isEmpty(fileSelector.files));
    }

    @FXML
    protected void addTexts() {
        IndexDetails indexDetails = corpus.getIndexDetails();
        TaggingDetails taggingDetails = indexDetails.getTaggingDetails();

        SpacyModel spacyModel = SpacyManager.getSpacyModel(taggingDetails.grammaticalTaggerName());
        SpacyModel pymusasModel = SpacyManager.getPymusasModel(taggingDetails.semanticTaggerName());

        // A null model is only an error when the corpus names a tagger; a corpus tagged without
        // one goes ahead with a null model. The grammatical check comes first, so each click shows
        // at most one dialog.
        if (spacyModel == null && taggingDetails.grammaticalTaggerName() != null) {
            Alerter.showAndWait(Alert.AlertType.ERROR,
                    I18n.getMessageProperty("editCorpusOverlay.needGrammaticalTagger",
                            taggingDetails.grammaticalTaggerName(), taggingDetails.grammaticalTaggerVersion()));
        } else if (pymusasModel == null && taggingDetails.semanticTaggerName() != null) {
            Alerter.showAndWait(Alert.AlertType.ERROR,
                    I18n.getMessageProperty("editCorpusOverlay.needSemanticTagger",
                            taggingDetails.semanticTaggerName(), taggingDetails.semanticTaggerVersion()));
        } else {
            CommandInvoker.invokeInNewThread(new AddTextsCommand(
                    fileSelector.files,
                    corpus,
                    spacyModel,
                    pymusasModel
            ));
        }
    }


    @Override
    @FXML
    public void cancelAndClose() {
        CommandInvoker.invoke(new CloseOverlayCommand(toolWrapperView, this));
    }
}
