/*
 * Builds compact hyperlinks that open a URL in the web browser through the application. Each link
 * shows the URL as its tooltip and, as its label, either the URL, fixed text or bound text.
 */
package cynezo.ui.util;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;

import cynezo.ui.CyneZoXApplication;

public class HyperlinkUtil
{
    public static Hyperlink createHyperlink(final String url)
    {
        // The URL doubles as the visible text.
        return createHyperlink(url, url);
    }

    public static Hyperlink createHyperlink(final String url, final String text)
    {
        return createHyperlink(url, new SimpleStringProperty(text));
    }

    public static Hyperlink createHyperlink(final String url, final ObservableValue<String> textProperty)
    {
        final Hyperlink hyperlink = new Hyperlink();

        // Bound, so the label follows later changes of the observable, such as a translated
        // string.
        hyperlink.textProperty().bind(textProperty);
        hyperlink.setOnAction((actionEvent) -> CyneZoXApplication.openInWebBrowser(url));

        hyperlink.setTooltip(new Tooltip(url));

        // Two pixels left and right, none above or below, and zero line spacing, so the link sits
        // tightly inline.
        hyperlink.setPadding(new Insets(0, 2, 0, 2));
        hyperlink.setLineSpacing(0);

        return hyperlink;
    }
}
