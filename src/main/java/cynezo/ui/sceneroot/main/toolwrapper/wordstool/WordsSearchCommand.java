/*
 * Wraps a words-tool search as a Command: running it hands the query string to the view's search,
 * and its activity description embeds that same query.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;

public record WordsSearchCommand(
		WordsToolView wordsToolView,
		String queryString
) implements Command {

	@Override
	public void execute() {
		wordsToolView.doSearch(queryString);
	}

	@Override
	public String getActivityDescription() {
		return I18n.getMessage("activity.searchedWordsTool", queryString);
	}
}
