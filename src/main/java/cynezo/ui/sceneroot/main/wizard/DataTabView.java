/*
 * Shows the wizard's data tab, where the user picks one of four tools and sets that tool's options
 * and an output path. Each change of the tool choice loads that tool's options FXML into the
 * scroll pane, stores its controller in toolOptionsViewProperty and carries the previous view's
 * corpus and subcorpus over to the new view. setUp must run after FXML injection. The run button
 * is enabled only while the output path and the current options view are both valid. Pressing it
 * builds a headless search from the current view and hands it to the main view.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.IOException;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.ui.node.pathchooser.SinglePathChooser;
import cynezo.ui.sceneroot.main.MainView;
import cynezo.ui.sceneroot.main.ToolType;
import cynezo.ui.sceneroot.main.toolwrapper.HeadlessSearch;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.LabelUtil;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

public class DataTabView implements WizardTabView {

    @FXML
    protected ComboBox<ToolType> toolComboBox;
    @FXML
    protected ScrollPane scrollPane;
    @FXML
    protected SinglePathChooser outputPathChooser;

    private final Button runButton = ButtonUtil.createButton(I18n.getMessageProperty("button.run"), "run-button");

    private final ObjectProperty<ToolOptionsView> toolOptionsViewProperty = new SimpleObjectProperty<>();
    private MainView mainView;

    public void setUp(MainView mainView) {
        this.mainView = mainView;
        // The order of these items sets the default tool, because the next line selects the first
        // item, KWIC.
        toolComboBox.getItems().setAll(ToolType.KWIC, ToolType.GRAPHCOLL, ToolType.TEXT, ToolType.WORDS);
        toolComboBox.setValue(toolComboBox.getItems().get(0));
        BindingUtil.addEagerListenerAndFire(toolComboBox.valueProperty(), () -> {
            try {
                ToolOptionsView toolOptionsView = toolOptionsViewProperty.get();
                // The previous view's corpus and subcorpus are read before the new view replaces
                // it. On the first call no view is stored yet, so the lambda throws a
                // NullPointerException, which this wrapper turns into an empty Optional and
                // nothing is carried over.
                Optional<Pair<Corpus, Subcorpus>> corpusAndSubcorpus = NullUtil.convertNpeToEmptyOptional(() -> new Pair<>(toolOptionsView.getCorpus(), toolOptionsView.getSubcorpus()));
                ControlledFxml<ToolOptionsView, Parent> controlledFxml = switch (toolComboBox.getValue()) {
                    case KWIC -> new ControlledFxml<>(KwicOptionsView.class, "KwicOptions.fxml");
                    case GRAPHCOLL -> new ControlledFxml<>(GraphCollOptionsView.class, "GraphCollOptions.fxml");
                    case TEXT -> new ControlledFxml<>(TextToolOptionsView.class, "TextToolOptions.fxml");
                    case WORDS -> new ControlledFxml<>(WordsToolOptionsView.class, "WordsToolOptions.fxml");
                };
                scrollPane.setContent(controlledFxml.getRoot());
                ToolOptionsView newToolOptionsView = controlledFxml.getController();
                // The property is set before the corpus is copied, so toolOptionsValidProperty
                // already follows the new view.
                toolOptionsViewProperty.set(newToolOptionsView);
                corpusAndSubcorpus.ifPresent(pair-> {
                    newToolOptionsView.setCorpus(pair.getKey());
                    // The subcorpus is set after the corpus, since the options views tie their
                    // subcorpus chooser to the chosen corpus.
                    newToolOptionsView.setSubcorpus(pair.getValue());
                });
            } catch (IOException e) {
                e.printStackTrace();
                // On a load failure the pane shows a localized message with the exception type and
                // message, and toolOptionsViewProperty keeps its previous value.
                StringBinding stringBinding = Bindings.createStringBinding(() -> I18n.getMessage("wizard.dataTab.failedToLoad") + "\n" + I18n.getMessage("error.type", e.getClass()) + "\n" + I18n.getMessage("error.message", e.getMessage()));
                scrollPane.setContent(LabelUtil.createLabel(stringBinding));
            }
        });
        // Follows the valid property of whichever options view is current, switching sources when
        // the view is replaced.
        ReadOnlyObjectProperty<Boolean> toolOptionsValidProperty = BindingUtil.mapToCollapsedProperty(toolOptionsViewProperty, ToolOptionsView::getValidProperty);
        runButton.setOnAction(actionEvent-> runSearches());
        runButton.disableProperty().bind(Bindings.createBooleanBinding(()->!outputPathChooser.isValid() || !toolOptionsValidProperty.get(), outputPathChooser.getValidProperty(), toolOptionsValidProperty));
    }

    @Override
    public Button getButton() {
        return runButton;
    }

    private void runSearches() {
        HeadlessSearch headlessSearch = toolOptionsViewProperty.get().getHeadlessSearch(outputPathChooser.getFile());
        mainView.runHeadlessSearch(headlessSearch);
    }
}
