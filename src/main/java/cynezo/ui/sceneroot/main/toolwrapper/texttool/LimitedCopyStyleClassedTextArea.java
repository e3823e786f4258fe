package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import javafx.scene.control.IndexRange;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import cynezo.ui.node.richtextfx.StyleClassedTextArea;

/**
 * Extends {@link StyleClassedTextArea} overriding its {@link #copy()} method to cap the amount of text copied to the clipboard at 1000 characters.
 */
public class LimitedCopyStyleClassedTextArea extends StyleClassedTextArea {

	@Override
	public void copy() {
		IndexRange selection = getSelection();
		int maxLen = 1000;
		// Keeps the selection start and trims the end, e.g. 200..5200 becomes 200..1200.
		if(selection.getLength() > maxLen){
			selection = new IndexRange(selection.getStart(), selection.getStart() + maxLen);
		}
		// An empty selection leaves the system clipboard unchanged.
		if(selection.getLength() > 0){
			final ClipboardContent content = new ClipboardContent();
			content.putString(getText(selection));
			Clipboard.getSystemClipboard().setContent(content);
		}
	}

}
