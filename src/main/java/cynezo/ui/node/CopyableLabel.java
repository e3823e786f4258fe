/*
 * Label whose graphic is a copy button that puts text on the system clipboard. It copies the
 * separate copy text when that is set, and otherwise the label's visible text; the copy text is a
 * property, so it can be bound or changed after construction.
 */
package cynezo.ui.node;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.i18n.I18n;

public class CopyableLabel extends Label {

	private static final String COPYABLE_LABEL_CLASS = "copyable-label";
	private static final String COPY_BUTTON_CLASS = "copy-button";

	private final StringProperty copyText;

	public CopyableLabel() {
		this("");
	}

	public CopyableLabel(String text) {
		this(text, null);
	}

	public CopyableLabel(String text, String copyText) {
		super(text);
		// Null copy text means the label text is copied; the no-arg and one-arg constructors leave
		// it null.
		this.copyText = new SimpleStringProperty(null);
		this.copyText.set(copyText);
		setGraphic(createCopyButton());
		getStyleClass().add(COPYABLE_LABEL_CLASS);
	}
	
	public StringProperty getCopyTextProperty() {
		return this.copyText;
	}

	public String getCopyText() {
		return this.copyText.get();
	}

	public void setCopyText(String copyText) {
		this.copyText.set(copyText);
	}

	private Button createCopyButton() {
		Button copyButton = new Button("", new FontSizeFontIcon());
		copyButton.setPickOnBounds(false);
		copyButton.getStyleClass().addAll(COPY_BUTTON_CLASS, "icon-button");
		copyButton.setOnAction(actionEvent -> {
			copyTheCopyText();
		});
		// The tooltip text is taken from a message property rather than a fixed string.
		copyButton.setTooltip(TooltipUtil.createTooltip(I18n.getMessageProperty("copyButton.tooltip")));
		return copyButton;
	}

	private void copyTheCopyText() {
		final ClipboardContent clipboardContent = new ClipboardContent();
		// Both values are read at click time, so later changes to the copy text or the label text
		// are picked up without rebuilding the button.
		clipboardContent.putString(this.copyText.get() == null ? getText() : this.copyText.get());
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}
}
