/*
 * Command that opens the key words table through the given words tool view and records a fixed
 * activity description.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.io.IOException;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record OpenKeyWordsOverlayCommand(
		WordsToolView wordsToolView
) implements Command {

	@Override
	public void execute() throws IOException, InterruptedException {
		wordsToolView.openKeyWordsTable();
	}

	@Override
	public String getActivityDescription() {
		return I18n.getMessage("activity.openedKeywordsOverlay");
	}
}
