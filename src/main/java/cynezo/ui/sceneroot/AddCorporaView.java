/*
 * Builds the add-corpora overlay's four tabs once spaCy stops loading, each from its own FXML file
 * and controller, then shows the selected tab's action nodes in a shared container. setUp waits on
 * the loading property and, on the FX thread, calls setUpTab for drafts, download, load and web.
 * Each call records its controller in tabViews before the selection listener reads that map.
 * Afterwards the tab pane is enabled and the loading display is hidden and removed from layout.
 */
package cynezo.ui.sceneroot;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.AddCorporaTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.downloadtab.DownloadTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.draftstab.DraftsTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.LoadTabView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.webtab.WebTabView;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;

public abstract class AddCorporaView {

  @FXML private TabPane tabPane;
  @FXML private Tab downloadTab;
  @FXML private Tab loadTab;
  @FXML private Tab webTab;
  @FXML private Tab draftsTab;
  @FXML private VBox loadingDisplay;
  @FXML private HBox actionNodeContainer;

  /**
   * Maps each tab to the controller built for its content; filled by setUpTab and read on every
   * selection change.
   */
  private final Map<Tab, AddCorporaTabView> tabViews = new HashMap<>();

  protected void setUp() throws IOException {

    // Once spaCy has finished loading, set up and show tabs
    BindingUtil.addTemporaryListenerAndFire(
        SpacyManager.getIsLoadingProperty(),
        () -> {
          // The listener can fire while spaCy is still loading; it returns false then, and true
          // only once tab setup has run.
          if (!SpacyManager.isLoading()) {
            // Tab construction changes scene nodes, so it runs on the FX thread, and this call
            // waits for it to finish.
            PlatformUtil.runOnFxThreadAndWait(
                () -> {
                  try {
                    setUpTab(draftsTab);

                    setUpTab(downloadTab);
                    setUpTab(loadTab);
                    setUpTab(webTab);

                    // Add listener for current tab after tabs have been added
                    BindingUtil.addEagerListenersAndFire(
                        () ->
                            PlatformUtil.runNowOrLater(
                                () -> {
                                  Tab currentTab = tabPane.getSelectionModel().getSelectedItem();
                                  AddCorporaTabView currentTabView = tabViews.get(currentTab);
                                  actionNodeContainer
                                      .getChildren()
                                      .setAll(currentTabView.getActionNodes());
                                }),
                        tabPane.getSelectionModel().selectedItemProperty());

                    tabPane.setDisable(false);

                    loadingDisplay.setVisible(false);
                    loadingDisplay.setManaged(false);
                  } catch (IOException e) {
                    // If any tab's FXML fails to load, the later steps are skipped, so the tab
                    // pane is not enabled and the loading display stays visible.
                    Alerter.showErrorAndWait(I18n.getMessageProperty("addCorpora.tabsError"), e);
                  }
                });

            return true;
          }

          return false;
        });
  }

  protected void setUpTab(Tab tab) throws IOException {
    ControlledFxml<AddCorporaTabView, Parent> fxml;

    // Tabs are matched against the injected fields; any tab other than download, load or web gets
    // the drafts view.
    if (tab.equals(downloadTab)) {
      fxml = new ControlledFxml<>(DownloadTabView.class, "DownloadTab.fxml");
    } else if (tab.equals(loadTab)) {
      fxml = new ControlledFxml<>(LoadTabView.class, "LoadTab.fxml");
    } else if (tab.equals(webTab)) {
      fxml = new ControlledFxml<>(WebTabView.class, "WebTab.fxml");
    } else {
      fxml = new ControlledFxml<>(DraftsTabView.class, "DraftsTab.fxml");
    }

    Parent tabContent = fxml.getRoot();
    AddCorporaTabView tabView = fxml.getController();

    // Registered before the selection listener in setUp is added, so its lookup finds a view for
    // each of the four tabs.
    tabViews.put(tab, tabView);

    tabView.setUp();

    tab.setContent(tabContent);

    if (tabView instanceof DraftsTabView) {
      // Add 'empty' style class to draftsTab if draftsTabView is empty
      DraftsTabView draftsTabView = (DraftsTabView) tabView;

      BindingUtil.addEagerListenerAndFire(
          draftsTabView.getEmptyProperty(),
          () -> {
            if (draftsTabView.isEmpty()) {
              // The contains check keeps the class from being added twice, since style class lists
              // allow duplicates and remove drops only one entry.
              if (!draftsTab.getStyleClass().contains("empty")) {
                draftsTab.getStyleClass().add("empty");
              }
            } else {
              draftsTab.getStyleClass().remove("empty");
            }
          });
    }
  }
}
