/*
 * Fills a term row's tooltip with a sample concordance. execute turns the term into a query
 * string, searches the corpus index within the subcorpus file extents, sets up a KWIC sample view
 * from FXML, and installs that view as the tooltip graphic. When no query can be built, or the
 * work is interrupted without a cancel, the tooltip shows a message instead. Every tooltip change
 * is posted to the JavaFX application thread.
 */
package cynezo.ui.sceneroot.main.toolwrapper.wordstool;

import java.nio.channels.ClosedByInterruptException;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Tooltip;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.corpus.TokenTagMapping;
import cynezo.corpus.termlist.TermUtil;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ir.search.indexsearch.query.Query;
import cynezo.ui.sceneroot.main.toolwrapper.KwicSampleTooltipView;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.wordstool.hopscotch.Hopscotch;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.ErrorUtil;
import cynezo.util.InterruptionChecker;
import cynezo.util.concurrent.Task;

public class PopulateRowTooltipTask extends Task<Boolean> {
	private final Tooltip tooltip;
	private final Corpus corpus;
	private final Subcorpus subcorpus;
	private final TokenTag tokenTag;
	private final Hopscotch hopscotch;
	private final List<String> term;
	private final ToolWrapperView toolWrapperView;

	public PopulateRowTooltipTask(
			Tooltip tooltip,
			Corpus corpus,
			Subcorpus subcorpus,
			TokenTag tokenTag,
			Hopscotch hopscotch,
			List<String> term,
			ToolWrapperView toolWrapperView) {
		this.tooltip = tooltip;
		this.corpus = corpus;
		this.subcorpus = subcorpus;
		this.tokenTag = tokenTag;
		this.hopscotch = hopscotch;
		this.term = term;
		this.toolWrapperView = toolWrapperView;
	}

	@Override
	protected Boolean execute() throws Exception {
		String termQueryString;
		try {
			// Any Throwable from building the query string, not only exceptions, is reported as a
			// term with no query and ends the task with false.
			termQueryString = TermUtil.getTermQueryString(term, hopscotch, tokenTag);
		} catch (Throwable e) {
			Platform.runLater(() -> {
				tooltip.textProperty().bind(I18n.getMessageProperty("words.termHasNoQuery"));
				tooltip.setGraphic(null);
			});
			return false;
		}

		try {
			IndexSearcher indexSearcher = new IndexSearcher(corpus.getIndexDir());
			// Interruption is checked between the costly steps, so a cancelled task stops before
			// searching or building the view.
			InterruptionChecker.throwExceptionIfInterrupted();
			Query query = corpus.getQueryParser().parse(termQueryString);

			ControlledFxml<KwicSampleTooltipView, Parent> sampleTooltip =
					new ControlledFxml<>(KwicSampleTooltipView.class, "KwicSampleTooltip.fxml");
			KwicSampleTooltipView tooltipView = sampleTooltip.getController();

			InterruptionChecker.throwExceptionIfInterrupted();
			List<CorpusExtent> fileExtents = indexSearcher.search(query, subcorpus.getFileExtents()).fileExtents;

			InterruptionChecker.throwExceptionIfInterrupted();
			tooltipView.setUp(
					fileExtents,
					corpus,
					subcorpus,
					5,
					Optional.empty(),
					Optional.empty(),
					getTextLayer(tokenTag, corpus));
			// Passes the query string so the sample view can open a full concordance of the same
			// term.
			tooltipView.enableFullConcordance(toolWrapperView, termQueryString);

			Platform.runLater(() -> {
				tooltip.setGraphic(sampleTooltip.getRoot());
			});
			return true;
		} catch (InterruptedException | ClosedByInterruptException e) {
			if (isCancelled()) {
				return false;
			} else {
				e.printStackTrace();
				Platform.runLater(() -> {
					tooltip.textProperty().bind(ErrorUtil.getIndentedErrorDisplay(e));
					tooltip.setGraphic(null);
				});
			}
		}
		return false;
	}

	private TextLayer getTextLayer(TokenTag tokenTag, Corpus corpus) {
		List<TokenTag> baseTokenTags = tokenTag.getBaseTokenTags(corpus);

		// Units not based on words are shown together with the word tokens.
		boolean isTokenTagBasedOnWord =
				baseTokenTags.contains(TokenTag.WORD_TOKEN_TAG)
				|| baseTokenTags.contains(TokenTag.LOWERCASE_WORD_TOKEN_TAG);
		// Example: for a token tag X that is not based on words, the layer uses a supraunit named
		// "X & " plus the word tag's name, which maps the word tag first and then X.
		if (!isTokenTagBasedOnWord) {
			// Make a temporary supraunit combining the word token tag and this token tag.
			String tempSupraunitName = tokenTag.getCanonicalName() + " & " + TokenTag.WORD_TOKEN_TAG.getCanonicalName();
			tokenTag = new Supraunit(
					tempSupraunitName,
					List.of(
							new TokenTagMapping(TokenTag.WORD_TOKEN_TAG.getCanonicalName()),
							new TokenTagMapping(tokenTag.getCanonicalName())));
		}
		return new TextLayer(tokenTag, corpus);
	}
}
