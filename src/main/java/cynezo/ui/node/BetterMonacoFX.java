package cynezo.ui.node;

import javafx.beans.property.StringProperty;

import eu.mihosoft.monacofx.MonacoFX;

/**
 * The MonacoFX code editor, with direct access to the text of its document.
 */
public class BetterMonacoFX extends MonacoFX {

    public String getText() {
        return getEditor().getDocument().getText();
    }

    public void setText(String text) {
        getEditor().getDocument().setText(text);
    }

    /**
     * This returns the document's own property, so it can be bound or listened to for every edit.
     */
    public StringProperty getTextProperty() {
        return getEditor().getDocument().textProperty();
    }
}
