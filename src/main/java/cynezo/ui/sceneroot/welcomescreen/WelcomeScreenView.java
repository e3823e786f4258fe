/*
 * Shows a welcome screen for adding corpora, whose continue button stays disabled until at least
 * one corpus exists and then runs the action supplied to setUp.
 */
package cynezo.ui.sceneroot.welcomescreen;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import cynezo.corpus.CorporaManager;
import cynezo.ui.sceneroot.AddCorporaView;

public class WelcomeScreenView extends AddCorporaView {

    private Runnable continueAction;

    @FXML private Button continueButton;

    /**
     * Must be called before doContinue, because continueAction is null until then.
     */
    public void setUp(Runnable continueAction) throws IOException {
        this.continueAction = continueAction;
        continueButton.disableProperty().bind(Bindings.isEmpty(CorporaManager.getCorpora()));
        super.setUp();
    }

    @FXML
    protected void doContinue() {
        continueAction.run();
    }
}
