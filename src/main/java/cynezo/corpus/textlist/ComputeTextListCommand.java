package cynezo.corpus.textlist;

import cynezo.command.Command;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

/**
 * A {@link Command} that computes and saves to a TSV a corpus subcorpus's text
 * list using the {@link ComputeAndSaveTextListTask}. It displays a progress
 * dialog in the UI.
 *
 * @param textListFileManager
 * 		The file manager that defines the subcorpus to process and the file to
 *        write to.
 */
public record ComputeTextListCommand(TextListFileManager textListFileManager) implements Command {
	@Override
	public void execute() throws HandledException {
		Boolean success = new ComputeAndSaveTextListTask(textListFileManager).runAndGetResult();
		// A null result and false both count as failure.
		if (success != null && success) {
			return;
		}
		// Any outcome other than true is reported as an incomplete task.
		throw new HandledException(I18n.getMessage("task.didNotComplete"));
	}

	@Override
	public String getActivityDescription() {
		return I18n.getMessage(
				"activity.computedTextList",
				textListFileManager.corpus().getDisplayName(),
				textListFileManager.subcorpus().getInternationalName()
		);
	}
}
