/*
 * Wraps a HeadlessTextToolSearch as a Command: execute runs the search and turns any result other
 * than true, including null, into a HandledException with a localized message.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import java.util.List;

import cynezo.command.Command;
import cynezo.ir.search.indexsearch.AugmentedQuery;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

/**
 * A simple {@link Command} to execute a {@link HeadlessTextToolSearch}.
 */
public record HeadlessTextToolSearchCommand(HeadlessTextToolSearch headlessTextToolSearch, List<AugmentedQuery> queries) implements Command {

	@Override
	public void execute() throws HandledException {
		var success = headlessTextToolSearch.runAndGetResult();
		if (success == null || !success) {
			throw new HandledException(I18n.getMessage("task.didNotComplete"));
		}
	}

	@Override
	public String getActivityDescription() {
		// One query is named by its query string; any other count, zero included, uses the plural
		// wording with the number.
		return queries.size() == 1
			? I18n.getMessage("activity.searchedTextTool.headlessly.singular", queries.get(0).queryString())
			: I18n.getMessage("activity.searchedTextTool.headlessly.plural", queries.size());
	}
}
