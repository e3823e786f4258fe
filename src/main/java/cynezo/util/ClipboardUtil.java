/*
 * Replaces the system clipboard's whole content with the given string as plain text.
 */
package cynezo.util;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class ClipboardUtil
{
	public static void setClipboard(String stringToCopy)
	{
		final ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(stringToCopy);
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}
}
