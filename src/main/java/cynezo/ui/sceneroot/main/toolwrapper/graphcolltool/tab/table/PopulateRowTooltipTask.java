/*
 * Builds a KWIC sample tooltip for a collocation row as a background task. It loads the tooltip
 * view, collects the row's distinct extents, and, when the token tag and window allow it, creates
 * left and right context filters that keep lines whose collocate falls within the window. On a tab
 * view it also enables opening the full concordance. The finished graphic is placed on the tooltip
 * on the FX thread. Interruption is checked between steps, and a cancelled task returns false
 * instead of failing.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import java.nio.channels.ClosedByInterruptException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Tooltip;

import cynezo.corpus.Corpus;
import cynezo.corpus.Supraunit;
import cynezo.corpus.TokenTag;
import cynezo.corpus.TokenTagMapping;
import cynezo.ir.search.TextLayer;
import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.sceneroot.main.toolwrapper.KwicSampleTooltipView;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter.ContextFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollFilterable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.InterruptionChecker;
import cynezo.util.concurrent.Task;

public class PopulateRowTooltipTask extends Task<Boolean> {

	private final Tooltip tooltip;
	private final CollocationRow row;
	private final GraphCollFilterable graphCollFilterable;
	private final int windowStartPosition;
	private final int windowEndPosition;


	public PopulateRowTooltipTask(
		Tooltip tooltip, CollocationRow row, GraphCollFilterable graphCollFilterable,
		int windowStartPosition, int windowEndPosition
	) {
		this.tooltip = tooltip;
		this.row = row;
		this.graphCollFilterable = graphCollFilterable;
		this.windowStartPosition = windowStartPosition;
		this.windowEndPosition = windowEndPosition;
	}


	@Override
	protected Boolean execute() throws Exception {
		try {
			// Interruption checks between the costly steps let a cancelled task stop early.
			InterruptionChecker.throwExceptionIfInterrupted();

			ControlledFxml<KwicSampleTooltipView, Parent> sampleTooltip =
				new ControlledFxml<>(KwicSampleTooltipView.class, "KwicSampleTooltip.fxml");
			KwicSampleTooltipView tooltipView = sampleTooltip.getController();

			InterruptionChecker.throwExceptionIfInterrupted();

			// Duplicate extents are removed, so each appears once in the sample.
			List<CorpusExtent> fileExtents =
				row.distribution.getExtents().stream()
					.distinct()
					.collect(Collectors.toList());

			InterruptionChecker.throwExceptionIfInterrupted();

			Corpus corpus = graphCollFilterable.getCorpus();
			TokenTag tokenTag = graphCollFilterable.getTokenTag();
			int maxKwicRadius = PreferencesManager.getKwic().getMaxContextRadius();
			// With a maximum radius of 10, a window of -3..5 allows filtering, while -12..5 does
			// not, because the displayed context could not reach the collocate.
			boolean isFilteringPossible = tokenTag.isTranslatable(corpus)
				&& windowStartPosition >= -maxKwicRadius && windowEndPosition <= maxKwicRadius;
			Optional<ColumnFilter<CorpusExtent>> leftFilter = Optional.empty();
			Optional<ColumnFilter<CorpusExtent>> rightFilter = Optional.empty();

			if (isFilteringPossible) {
				// Tooltip can be populated with concordance lines filtered for collocation.
				String collocateQueryString = QueryParser.createQueryString(row.collocate, tokenTag);
				Function<List<CorpusExtent>, CorpusExtent> queryMatcher =
					ContextFilter.createQueryMatcher(corpus, collocateQueryString);
				// Left positions are counted as positive distances. Window -4..-2 gives
				// rangeClosed(2,4) = {2,3,4}, and window -3..2 gives {1,2,3}, because max(1, ...)
				// keeps position 0 out.
				if (windowStartPosition < 0)
					leftFilter = Optional.of(
						new ColumnFilter<>(
							new ContextFilter(
								collocateQueryString,
								queryMatcher,
								true,
								IntStream.rangeClosed(Math.max(1, -windowEndPosition), -windowStartPosition).boxed()
									.collect(Collectors.toSet())),
							false
						)
					);
				// Window 2..5 gives {2,3,4,5}, and window -3..2 gives {1,2}.
				if (windowEndPosition > 0)
					rightFilter = Optional.of(
						new ColumnFilter<>(
							new ContextFilter(
								collocateQueryString,
								queryMatcher,
								false,
								IntStream.rangeClosed(Math.max(1, windowStartPosition), windowEndPosition).boxed()
									.collect(Collectors.toSet())),
							false
						)
					);
			}

			// Context radius covers the collocation window, but is at least 5 tokens
			tooltipView.setUp(fileExtents, graphCollFilterable.getCorpus(), graphCollFilterable.getSubcorpus(),
				Math.max(5, Math.max(-windowStartPosition, windowEndPosition)),
				leftFilter, rightFilter, getTextLayer(tokenTag, corpus)
			);

			// Only a tab view exposes the tool wrapper that the full concordance link needs, so
			// other filterables get no link.
			if (graphCollFilterable instanceof GraphCollTabView) {
				ToolWrapperView toolWrapperView =
					((GraphCollTabView) graphCollFilterable).getGraphCollToolView().getToolWrapperView();
				String queryString = graphCollFilterable.getQueryString();
				// Without position filters, the full concordance falls back to the prefiltered
				// extents, labelled with a message built from the collocate and the query.
				if (isFilteringPossible)
					tooltipView.enableFullConcordance(toolWrapperView, queryString);
				else
					tooltipView.enableFullConcordanceViaPrefilteredExtents(toolWrapperView,
						I18n.getMessage("kwicSampleTooltip.collocationsQuery", row.collocate, queryString));
			}

			// The tooltip is a UI node, so its graphic is set on the FX application thread.
			Platform.runLater(() -> tooltip.setGraphic(sampleTooltip.getRoot()));
			return true;
		}
		catch (InterruptedException | ClosedByInterruptException e) {
			// An interruption caused by cancellation ends quietly with false. Any other
			// interruption is rethrown.
			if (isCancelled()) {
				return false;
			} else {
				throw e;
			}
		}
	}


	/**
	 * Returns the text layer for the tooltip. A tag that is not built on the word or lowercase
	 * word tag is wrapped in a temporary Supraunit, mapping the word tag first and then the tag,
	 * named by joining both canonical names with " & ".
	 */
	private TextLayer getTextLayer(TokenTag tokenTag, final Corpus corpus) {
		// If the tag is not based on words, combine it with the word tag so the text layer includes the words
		List<TokenTag> baseTokenTags = tokenTag.getBaseTokenTags(corpus);
		boolean isTokenTagBasedOnWord = baseTokenTags.contains(TokenTag.WORD_TOKEN_TAG)
			|| baseTokenTags.contains(TokenTag.LOWERCASE_WORD_TOKEN_TAG);
		if (!isTokenTagBasedOnWord) {
			String tempSupraunitName = tokenTag.getCanonicalName() + " & " + TokenTag.WORD_TOKEN_TAG.getCanonicalName();
			tokenTag = new Supraunit(tempSupraunitName,
				List.of(
					new TokenTagMapping(TokenTag.WORD_TOKEN_TAG.getCanonicalName()),
					new TokenTagMapping(tokenTag.getCanonicalName())
				)
			);
		}
		return new TextLayer(tokenTag, corpus);
	}


}
