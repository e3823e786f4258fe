/*
 * A scrollable style-classed text area whose paste trims trailing NUL characters. The RichTextFX
 * class with the same simple name is the inner area it wraps, so that class is written out fully
 * qualified.
 */
package cynezo.ui.node.richtextfx;

import java.util.Collection;

import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;

public class StyleClassedTextArea
        extends ScrollableRichTextArea<Collection<String>, Collection<String>, org.fxmisc.richtext.StyleClassedTextArea> {

    public StyleClassedTextArea() {
        super(new org.fxmisc.richtext.StyleClassedTextArea());
    }

    public StyleClassedTextArea(ScrollPane.ScrollBarPolicy hPolicy, ScrollPane.ScrollBarPolicy vPolicy) {
        super(new org.fxmisc.richtext.StyleClassedTextArea(), hPolicy, vPolicy);
    }

    @Override
    public void paste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            String str = clipboard.getString();
            if(str != null && str.endsWith("\0")) {
                // Drop trailing NUL characters from the pasted text.
                replaceSelection(str.replaceAll("\0+\\Z", ""));
                return;
            }
        }
        // Any other clipboard content, including text with NULs only in the middle, goes through
        // the forwarding paste to the inner area.
        super.paste();
    }
}
