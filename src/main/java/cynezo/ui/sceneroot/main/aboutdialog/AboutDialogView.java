/*
 * Controller for the about dialog's FXML. After injection it fills in the version label, turns
 * each node with the hyperlink style class into a link that opens its URL in the web browser, and
 * loads the logo at the image view's fit size.
 */
package cynezo.ui.sceneroot.main.aboutdialog;

import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import cynezo.ui.CyneZoXApplication;
import cynezo.ui.util.i18n.I18n;

public class AboutDialogView {
    
    @FXML protected Node root;
    @FXML protected Label versionLabel;
    @FXML protected ImageView cynezoIcon;
    
    @FXML
    public void initialize() {
        versionLabel.textProperty().bind(I18n.getMessageProperty("about.version", "6.0.2"));
        
        // Prepare hyperlinks
        root.lookupAll(".hyperlink")
                .stream()
                .map(node -> (Hyperlink)node)
                .forEach(hyperlink -> {
                    // Each link's target URL comes from its accessible help text set in the FXML.
                    // The URL is captured once and used both as the click target and as the
                    // tooltip. A node with that style class that is not a Hyperlink would fail the
                    // cast.
                    String helpUrl = hyperlink.getAccessibleHelp();
                    hyperlink.setOnAction(actionEvent -> CyneZoXApplication.openInWebBrowser(helpUrl));
                    hyperlink.setTooltip(new Tooltip(helpUrl));
                });
        
        // Load icon scaled to the view's fit size
        URL url = AboutDialogView.class.getResource("/images/cynezo-logo.png");
        // Requesting the fit size, with the ratio preserved and smoothing on, decodes the logo at
        // display size. A fit size of zero leaves that dimension at the image's own size. A
        // missing resource makes url null and fails here.
        Image image = new Image(url.toString(), cynezoIcon.getFitWidth(), cynezoIcon.getFitHeight(), true, true);
        cynezoIcon.setImage(image);
    }
}
