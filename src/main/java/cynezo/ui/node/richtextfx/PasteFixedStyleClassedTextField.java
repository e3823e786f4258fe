/*
 * A single-line style-classed text field whose paste removes trailing NUL characters before
 * inserting clipboard text.
 */
package cynezo.ui.node.richtextfx;

import javafx.scene.input.Clipboard;

import org.fxmisc.richtext.StyleClassedTextField;

/**
 * A {@link StyleClassedTextField} whose paste drops trailing NUL characters from the clipboard text.
 */
public class PasteFixedStyleClassedTextField extends StyleClassedTextField {

    public PasteFixedStyleClassedTextField() {
        this("");
    }

    public PasteFixedStyleClassedTextField(String text) {
        super(text);
    }

    @Override
    public void paste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            String str = clipboard.getString();
            // Only text whose last character is NUL is rewritten, and the regex removes the whole
            // run at the end: "ab" followed by two NULs pastes as "ab".
            if(str != null && str.endsWith("\0")) {
                replaceSelection(str.replaceAll("\0+\\Z", ""));
                return;
            }
        }
        super.paste();
    }
}
