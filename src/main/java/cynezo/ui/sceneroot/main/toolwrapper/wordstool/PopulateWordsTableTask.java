package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.util.Pair;

import cynezo.corpus.TokenTag;
import cynezo.corpus.termlist.LoadTermListTask;
import cynezo.corpus.termlist.TermDatum;
import cynezo.corpus.termlist.TermListFileManager;
import cynezo.util.concurrent.WaitableTask;

/**
 * Loads the term list of a token tag and hands it, on the JavaFX thread, to a callback together with whether the
 * whole list was loaded (false if the task was cancelled part way).
 */
public class PopulateWordsTableTask extends WaitableTask<Boolean> {
	private final LoadTermListTask loadTermListTask;
	private final BiConsumer<Boolean, List<TermDatum>> onLoaded;

	public PopulateWordsTableTask(TermListFileManager termListFileManager, TokenTag tokenTag,
			BiConsumer<Boolean, List<TermDatum>> onLoaded) {
		this.loadTermListTask = termListFileManager.getTermListLoadingTask(tokenTag);
		this.onLoaded = onLoaded;
		// Forwards the term list task's progress so this task reports the same work done and total
		// work.
		loadTermListTask.progressProperty().addListener(observable ->
				updateProgress(loadTermListTask.getWorkDone(), loadTermListTask.getTotalWork()));
	}

	// Cancelling stops the term list task without interrupting the thread, so that the terms loaded so far are kept.
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean wasCancelled = super.cancel(false);
		loadTermListTask.cancel(false);
		return wasCancelled;
	}

	@Override
	protected Boolean execute() {
		// Runs the term list task on this task's own thread, so execute returns only once that
		// task has stopped.
		loadTermListTask.run();
		// The term list task has no result if it was cancelled before it started.
		Pair<Boolean, List<TermDatum>> wasCompletedAndTermList = loadTermListTask.getResultSoFar().isPresent()
				? loadTermListTask.getResultSoFar().get()
				: new Pair<>(false, List.of());
		if (isCancelled()) {
			// The JavaFX thread is waiting for this task to finish (WordsToolView.cancelLoading), and the tool expects
			// the callback to have run by then.
			onLoaded.accept(wasCompletedAndTermList.getKey(), wasCompletedAndTermList.getValue());
		} else {
			// Not cancelled, so the callback is queued on the JavaFX thread, and it may run after
			// execute has returned.
			Platform.runLater(() -> onLoaded.accept(wasCompletedAndTermList.getKey(), wasCompletedAndTermList.getValue()));
		}
		// False when the list is incomplete, including when the term list task was cancelled
		// before it started.
		return wasCompletedAndTermList.getKey();
	}
}
