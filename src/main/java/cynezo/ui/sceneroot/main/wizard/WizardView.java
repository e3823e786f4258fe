package cynezo.ui.sceneroot.main.wizard;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;

import cynezo.ui.sceneroot.main.MainView;
import cynezo.ui.util.ControlledFxml;
import cynezo.util.BindingUtil;

public class WizardView {

    @FXML
    protected Tab dataTab;
    @FXML
    protected Tab processingTab;
    @FXML
    protected HBox buttonContainer;

    private MainView mainView;

    private DataTabView dataTabView;
    private ProcessingTabView processingTabView;

    /**
     * Call once. mainView is assigned first because setUpTab passes it to DataTabView.setUp.
     */
    public void setUp(MainView mainView) throws IOException {
        this.mainView = mainView;

        setUpTab(dataTab);
        setUpTab(processingTab);

        // Ensure that the button corresponding to the selected tab is visible
        BindingUtil.addEagerListenersAndFire(() -> {
            // There are only two tabs, so listening to dataTab alone is enough. If it is not
            // selected, the processing tab is.
            WizardTabView currentTabView = dataTab.isSelected() ? dataTabView : processingTabView;
            // setAll replaces the previous button, so only one is ever shown.
            buttonContainer.getChildren().setAll(new Node[]{currentTabView.getButton()});
        }, dataTab.selectedProperty());
    }

    @FXML
    protected void close() {
        mainView.removeOverlay();
    }

    private void setUpTab(Tab tab) throws IOException {
        ControlledFxml<WizardTabView, Parent> tabScreen;

        // Set up the content for the tab
        if (tab.equals(processingTab)) {
            tabScreen = new ControlledFxml<>(ProcessingTabView.class, "ProcessingTab.fxml");
        } else {
            tabScreen =  new ControlledFxml<>(DataTabView.class, "DataTab.fxml");
        }

        // Keep a reference to the tab view (the data tab view also needs setting up)
        WizardTabView tabView = tabScreen.getController();
        // The controller's type decides which field is set; only the data tab view needs mainView.
        if (tabView instanceof DataTabView) {
            dataTabView = (DataTabView) tabView;
            dataTabView.setUp(mainView);
        } else {
            processingTabView = (ProcessingTabView) tabView;
        }

        // Add the content to the tab
        tab.setContent(tabScreen.getRoot());

    }
}
