/*
 * Shows collocation results as a graph in a web page loaded from collocation-graph.html, and
 * connects that page to Java. It works in one of two modes: with a tool view, where every usable
 * tab adds a query node, or with one filterable and no tool view. updateGraph builds a
 * CollocationGraph off the FX thread, then passes it to the page's updateGraph script on the FX
 * thread. Nodes are built before edges, because an edge is only added for a collocate that made it
 * into the node set. Page scripts call back through JsToolBridge to select tabs, select collocates
 * in tables or start searches.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.stage.Popup;
import javafx.util.Pair;

import cynezo.command.CommandInvoker;
import cynezo.corpus.Subcorpus;
import cynezo.ir.search.indexsearch.query.agl.QueryParser;
import cynezo.preferences.PreferencesManager;
import cynezo.ui.node.DynamicWebView;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollFilterable;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollStatistics;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.GraphCollTabView;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationMeasureColumn;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.wizard.GraphCollOptionsView;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.WebViewLogger;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.StatisticsFormatter;
import cynezo.util.collection.CollectionUtil;

import netscape.javascript.JSObject;

public class CollocationGraphView extends DynamicWebView {
    /**
     * Exposed to the page as the window member graphCollTool in loadPage, so page scripts can call
     * its public methods.
     */
    private final JsToolBridge jsToolBridge = new JsToolBridge();
    /**
     * Starts true and is handed to the page as a property object. The auto-zoom button is bound
     * disabled while it is true, so the button can only act once the value is false.
     */
    private final BooleanProperty autoZoomEnabled = new SimpleBooleanProperty(true);
    /**
     * Starts with the "active" style class to match the non-null default filter in graphFilter.
     */
    private final Button graphFilterButton = ButtonUtil.createButton(new FontSizeFontIcon(), TooltipUtil.createTooltip(I18n.getMessageProperty("graphColl.graphFilter.tooltip")),
            "icon-button", "filter-button", "active");
    /**
     * Exactly one of toolView and filterable is non-null, because each public constructor passes
     * null for the other. A null toolView selects the single-filterable path in every method that
     * branches on it.
     */
    private final GraphCollToolView toolView;
    private final GraphCollFilterable filterable;
    /**
     * The graph built by the last updateGraph call. It is written on a background thread and then
     * handed to the page on the FX thread.
     */
    private CollocationGraph graphData;
    /**
     * Caps each query at 100 single and 100 shared collocates, picked by edge-length score. A null
     * filter removes the caps, so every filtered row becomes a node.
     */
    private CollocationGraphFilter graphFilter = new CollocationGraphFilter(100, 100);
    /**
     * When true, each graph update ends with the page's fastForward script. Setting it back to
     * false does not undo a fast-forward that has already run.
     */
    private boolean doFastForward = false;

    public CollocationGraphView(GraphCollToolView toolView) {
        this(toolView, null);
    }

    public CollocationGraphView(GraphCollFilterable filterable) {
        this(null, filterable);
    }

    public CollocationGraphFilter getGraphFilter() {
        return graphFilter;
    }

    public void setGraphFilter(CollocationGraphFilter graphFilter) {
        this.graphFilter = graphFilter;

        // Removing the class first and re-adding it only for a non-null filter keeps at most one
        // "active" class. It also leaves the button unmarked once the caps are cleared.
        graphFilterButton.getStyleClass().remove("active");
        if (graphFilter != null) {
            graphFilterButton.getStyleClass().add("active");
        }

        notifyProcessEnded("Graph filter update");
    }

    /**
     * If the page has already loaded, the script runs at once. Otherwise the flag only takes
     * effect on the next updateGraph.
     */
    public void setDoFastForward(boolean doFastForward) {
        this.doFastForward = doFastForward;
        if (doFastForward && getState() == Worker.State.SUCCEEDED) {
            PlatformUtil.runNowOrLater(() ->
                    webView.getEngine().executeScript("fastForward();")
            );
        }
    }

    @Override
    protected void loadPage() {
        final WebEngine webEngine = webView.getEngine();

        final JSObject window = (JSObject) webEngine.executeScript("window");
        window.setMember("systemOut", WebViewLogger.newInstance());
        // Replaces the page's console.log so its messages go to the WebViewLogger set as systemOut
        // just above.
        webEngine.executeScript("console.log = function(message) { systemOut.println(message); };");

        // Set the auto-zoom with external javascript binding
        window.setMember("autoZoomEnabled", autoZoomEnabled);
        // Set the tool bridge for calling our methods from Javascript
        window.setMember("graphCollTool", jsToolBridge);
    }


    /**
     * Building the graph walks every filtered row of every query, so it runs off the FX thread.
     * The script calls that follow have to run on the FX thread, which is why the second
     * runNowOrLater is nested inside the first. The assertion expects the page load to have
     * succeeded first.
     */
    @Override
    protected void updateGraph() {
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            graphData = createNewGraph();
            PlatformUtil.runNowOrLater(() -> {
                assert (getState() == Worker.State.SUCCEEDED);

                final WebEngine webEngine = webView.getEngine();

                final JSObject window = (JSObject) webEngine.executeScript("window");

                // Set the graphData object in JavaScript
                window.setMember("graphData", graphData);

                // Update the graph
                webEngine.executeScript("updateGraph(graphData);");

                // Repeated after every update while the flag is set, so each new graph is
                // fast-forwarded too.
                if (doFastForward) {
                    webEngine.executeScript("fastForward();");
                }

                notifyGraphUpdate();
            });
        });
    }

    /**
     * The shared-collocates button is only created with a tool view. It is inserted at index 0 so
     * it sits left of the filter and auto-zoom buttons.
     */
    private CollocationGraphView(GraphCollToolView toolView, GraphCollFilterable filterable) {
        this.toolView = toolView;
        this.filterable = filterable;

        graphFilterButton.setOnAction(this::openGraphFilterPopup);

        final Button autoZoomButton = ButtonUtil.createButton(new FontSizeFontIcon(), TooltipUtil.createTooltip(I18n.getMessageProperty("autoZoom.tooltip")),
                "icon-button", "reset-view-button");
        autoZoomButton.setOnAction(this::enableAutoZoom);

        HBox graphControls = new HBox(graphFilterButton, autoZoomButton);
        if (toolView != null) {
            final Button sharedCollocatesButton = ButtonUtil.createButton(new FontSizeFontIcon(), TooltipUtil.createTooltip(
                    I18n.getMessageProperty("graphColl.sharedCollocateInfoButton.tooltip")), "icon-button", "shared-collocate-info-button");
            sharedCollocatesButton.setOnAction(this::openSharedCollocatesOverlay);
            graphControls.getChildren().add(0, sharedCollocatesButton);
        }

        graphControls.getStyleClass().add("collocation-graph-controls");
        // Capping the width and height at the preferred size stops the StackPane from stretching
        // the controls over the web view. The controls stay as a small box in the top-right
        // corner.
        graphControls.setMaxHeight(HBox.USE_PREF_SIZE);
        graphControls.setMaxWidth(HBox.USE_PREF_SIZE);
        StackPane.setAlignment(graphControls, Pos.TOP_RIGHT);
        getChildren().add(graphControls);

        autoZoomButton.disableProperty().bind(autoZoomEnabled);

        final WebEngine webEngine = webView.getEngine();

        // When auto-zoom gets enabled
        // We want to make sure the visualisation
        // is centred while auto-zoom is enabled
        autoZoomEnabled.addListener((o, oldV, newV) -> {
            // Only a change to true runs chart.autoZoom. A change to false does nothing on the
            // Java side.
            if (newV) webEngine.executeScript("chart.autoZoom()");
        });

        webEngine.load(String.valueOf(Thread.currentThread().getContextClassLoader().getResource("collocation-graph.html")));
    }

    private void openSharedCollocatesOverlay(ActionEvent actionEvent) {
        CommandInvoker.invoke(new OpenSharedCollocatesOverlayCommand(toolView));
    }

    /**
     * The popup opens at the button's top-right corner, shifted 4 pixels up and left, and hides on
     * an outside click. An IOException from loading the FXML is rethrown unchecked.
     */
    private void openGraphFilterPopup(ActionEvent actionEvent) {
        try {
            Popup filterPopup = new Popup();
            filterPopup.setAutoHide(true);
            Node popupContent = loadGraphFilterPopupContent(filterPopup::hide);
            popupContent.styleProperty().bind(PreferencesManager.getBaseFontSizeStyleProperty());
            filterPopup.getContent().add(popupContent);
            final Point2D point = graphFilterButton.localToScreen(graphFilterButton.getWidth(), 0);
            filterPopup.show(graphFilterButton.getScene().getWindow(), point.getX() - 4, point.getY() - 4);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The popup view receives the current filter and three callbacks. Applying builds a new filter
     * from the popup, resetting sets the filter to null (no caps), and closing hides the popup.
     */
    private Node loadGraphFilterPopupContent(Runnable closePopupMethod) throws IOException {
        CollocationGraphFilterPopupView popupView = new CollocationGraphFilterPopupView();
        ControlledFxml<CollocationGraphFilterPopupView, Parent> popup = new ControlledFxml<>(popupView, FilterPopupView.class.getResource("FilterPopup.fxml"));
        popupView.setUp(graphFilter,
                graphFilterView -> setGraphFilter(graphFilterView.createFilter()),
                () -> setGraphFilter(null),
                closePopupMethod);
        return popup.getRoot();
    }

    private void enableAutoZoom(ActionEvent actionEvent) {
        autoZoomEnabled.set(true);
    }

    private CollocationGraph createNewGraph() {
        CollocationGraph graphData = new CollocationGraph();

        // Without a tool view, the single filterable is wrapped in a one-element list, so the rest
        // of the build treats both modes as a list of queries.
        final List<? extends GraphCollFilterable> filterables = toolView == null
                ? CollectionUtil.listOf(filterable)
                : toolView.getUsableTabViews();

        // Must run before addEdges, because the returned set decides which collocates get edges.
        final Set<String> collocatesInGraph = addNodes(filterables, graphData);
        addEdges(filterables, graphData, collocatesInGraph);

        return graphData;
    }

    /**
     * Each filterable at index i gets query node "#CyneZo query i". Its rows are split into shared
     * and single collocates, and each group is capped separately by the graph filter. Single nodes
     * carry a size, colour and position scale value plus a measure and frequency tooltip. Shared
     * nodes get only a subcorpus-frequency tooltip, tagged with this filterable's id.
     */
    private <U extends GraphCollFilterable> Set<String> addNodes(List<U> filterables, CollocationGraph graphData) {
        final int tokenCount = getSubcorpusTokenCount();
        Set<String> sharedCollocates = getSharedCollocates(filterables);
        Set<String> collocatesInGraph = new HashSet<>();

        for (int i = 0; i < filterables.size(); i++) {
            U currentFilterable = filterables.get(i);
            // The id is built from the list index, the same way as in addEdges, so the edges reach
            // the matching query node.
            String queryNodeId = "#CyneZo query " + i;
            addQueryNode(graphData, queryNodeId, currentFilterable, tokenCount);
            List<CollocationRow> singleCollocateRows = new ArrayList<>();
            List<CollocationRow> sharedCollocateRows = new ArrayList<>();
            for (CollocationRow row : currentFilterable.getFilteredRows()) {
                if (sharedCollocates.contains(row.collocate)) {
                    sharedCollocateRows.add(row);
                } else {
                    singleCollocateRows.add(row);
                }
            }
            final List<CollocationRow> singleRowsForGraph = graphFilter == null
                    ? singleCollocateRows
                    : filterRowsForGraph(singleCollocateRows, graphFilter.singleCollocates(), currentFilterable);
            for (CollocationRow row : singleRowsForGraph) {
                String collocateNodeTooltipText = row.collocate;
                // The measure label and score are added only when the edge-length column is a
                // CollocationMeasureColumn. The score is formatted with one decimal place and one
                // significant figure.
                final TableColumn<CollocationRow, ?> edgeLengthColumn = currentFilterable.getColumn(currentFilterable.getEdgeLengthColumnName());
                if (edgeLengthColumn instanceof CollocationMeasureColumn) {
                    collocateNodeTooltipText += "\n" + ((CollocationMeasureColumn) edgeLengthColumn).measure.label
                            + ": " + StatisticsFormatter.toDecimalPlacesAndSigFigs(getRowScore(row, currentFilterable), 1, 1);
                }
                collocateNodeTooltipText += "\n" + I18n.getMessage("graphColl.graph.nodeTooltip.collocationFrequency", StatisticsFormatter.formatInteger(row.collocationFrequency))
                        + "\n" + I18n.getMessage(currentFilterable.isDefaultSubcorpus(getSubcorpus())
                            ? "graphColl.graph.nodeTooltip.corpusFrequency"
                            : "graphColl.graph.nodeTooltip.subcorpusFrequency", StatisticsFormatter.formatInteger(row.subcorpusFrequency), StatisticsFormatter.formatRelativeFrequency(row.subcorpusFrequency, tokenCount));
                graphData.addNode(
                        row.collocate,
                        collocateNodeTooltipText,
                        currentFilterable.getScaleValue(row, currentFilterable.getNodeSizeColumnName()),
                        currentFilterable.getScaleValue(row, currentFilterable.getNodeColorColumnName()),
                        currentFilterable.getScaleValue(row, currentFilterable.getNodePositionColumnName()),
                        currentFilterable.id);
                // Recorded so that addEdges skips collocates the cap dropped.
                collocatesInGraph.add(row.collocate);
            }

            final List<CollocationRow> sharedRowsForGraph = graphFilter == null
                    ? sharedCollocateRows
                    : filterRowsForGraph(sharedCollocateRows, graphFilter.sharedCollocates(), currentFilterable);
            for (CollocationRow row : sharedRowsForGraph) {
                String sharedNodeTooltipText = row.collocate + "\n"
                        + I18n.getMessage(currentFilterable.isDefaultSubcorpus(getSubcorpus())
                            ? "graphColl.graph.nodeTooltip.corpusFrequency"
                            : "graphColl.graph.nodeTooltip.subcorpusFrequency", StatisticsFormatter.formatInteger(row.subcorpusFrequency), StatisticsFormatter.formatRelativeFrequency(row.subcorpusFrequency, tokenCount));
                graphData.addNodeForSharedCollocate(row.collocate, sharedNodeTooltipText, currentFilterable.id);
                collocatesInGraph.add(row.collocate);
            }
        }
        return collocatesInGraph;
    }

    /**
     * Returns the collocates that occur in the filtered rows of two or more filterables. Example:
     * A {x,y}, B {y,z}, C {z,w}. B meets the earlier {x,y} in y, and C meets {x,y,z} in z, so the
     * result is {y,z}. With a single filterable the result is empty.
     */
    private <U extends GraphCollFilterable> Set<String> getSharedCollocates(Collection<U> filterables) {
        Set<String> collocatesSoFar = new HashSet<>();
        Set<String> sharedCollocates = new HashSet<>();
        for (U currentFilterable : filterables) {
            Set<String> tabCollocates = currentFilterable.getFilteredRows().stream()
                    .map(row -> row.collocate)
                    .collect(Collectors.toSet());
            Set<String> sharedTabCollocates = new HashSet<>(collocatesSoFar);
            sharedTabCollocates.retainAll(tabCollocates);
            sharedCollocates.addAll(sharedTabCollocates);
            collocatesSoFar.addAll(tabCollocates);
        }
        return sharedCollocates;
    }

    private void addQueryNode(CollocationGraph graphData, String queryNodeId, GraphCollFilterable currentFilterable, int tokenCount) {
        final String queryString = currentFilterable.getQueryString();
        final GraphCollStatistics queryStatistics = currentFilterable.getStatistics();
        // The tooltip shows the query string, the hit count, the hits relative to the token count,
        // the file hits and the subcorpus file count.
        String queryNodeTooltipText = I18n.getMessage("graphColl.graph.queryNodeTooltip",
                queryString,
                StatisticsFormatter.formatInteger(queryStatistics.getSearchHits().intValue()),
                StatisticsFormatter.formatRelativeFrequency(queryStatistics.getSearchHits().intValue(), tokenCount),
                StatisticsFormatter.formatInteger(queryStatistics.getSearchFileHits().intValue()),
                StatisticsFormatter.formatInteger(getSubcorpus().getFileCount()));
        graphData.addNodeForQuery(queryNodeId, queryString, queryNodeTooltipText, currentFilterable.id);
    }

    /**
     * Taken from the tool view when there is one, otherwise from the single filterable.
     */
    private Subcorpus getSubcorpus() {
        return toolView == null
                ? filterable.getSubcorpus()
                : toolView.getSubcorpus();
    }

    /**
     * In single-filterable mode with a GraphCollOptionsView, the count comes from its
     * getSpoofSubcorpusTokenCount instead of the subcorpus.
     */
    private int getSubcorpusTokenCount() {
        return (toolView == null && filterable instanceof GraphCollOptionsView)
                ? ((GraphCollOptionsView) filterable).getSpoofSubcorpusTokenCount()
                : getSubcorpus().getTokenCount();
    }

    /**
     * Sorts the given list in place, highest edge-length score first, and returns a view of its
     * first maxRows rows. Example: scores 3, 9, 5 with maxRows 2 give 9, 5. A maxRows above the
     * list size returns every row.
     */
    private List<CollocationRow> filterRowsForGraph(List<CollocationRow> rowsToFilter, int maxRows, GraphCollFilterable filterable) {
        rowsToFilter.sort(Comparator.comparingDouble((CollocationRow row) -> getRowScore(row, filterable)).reversed());
        return rowsToFilter.subList(0, Math.min(maxRows, rowsToFilter.size()));
    }

    /**
     * Walks all filtered rows again rather than only the capped ones. A shared collocate kept for
     * one query therefore also gets an edge from every other query whose rows contain it, using
     * that query's score as the link strength.
     */
    private <U extends GraphCollFilterable> void addEdges(List<U> filterables, CollocationGraph graphData, Set<String> collocatesInGraph) {
        for (int i = 0; i < filterables.size(); i++) {
            U currentFilterable = filterables.get(i);
            String queryNodeId = "#CyneZo query " + i;
            for (CollocationRow row : currentFilterable.getFilteredRows()) {
                if (collocatesInGraph.contains(row.collocate)) {
                    double linkStrength = getRowScore(row, currentFilterable);
                    graphData.links.add(new CollocationGraph.Link(queryNodeId, row.collocate, linkStrength));
                }
            }
        }
    }

    /**
     * The scale value of the edge-length column. It sorts rows for capping, appears in tooltips
     * and sets link strength.
     */
    private double getRowScore(CollocationRow row, GraphCollFilterable currentFilterable) {
        return currentFilterable.getScaleValue(row, currentFilterable.getEdgeLengthColumnName());
    }

    // Public name to allow calls from JavaScript
    public class JsToolBridge {
        /**
         * Does nothing without a tool view. The tab ids are those of the queries a graph node
         * belongs to.
         */
        public void selectTab(int[] tabIds) {
            if (toolView != null) {
                toolView.selectTab(getTabWithIdIn(tabIds).getKey());
            }
        }

        public void selectCollocateInTable(String collocate, int[] tabIds) {
            // In single-filterable mode the collocate is selected directly. With a tool view, a
            // tab holding it is brought forward first.
            if (toolView == null) {
                filterable.selectCollocate(collocate);
            } else {
                final Pair<Tab, GraphCollTabView> tabAndView = getTabWithIdIn(tabIds);
                toolView.selectTab(tabAndView.getKey());
                tabAndView.getValue().selectCollocate(collocate);
            }
        }

        public void searchCollocate(String collocate) {
            // A search runs only with a tool view and only when the token tag can be turned into a
            // query for this corpus. The query string is then built from the collocate and that
            // tag.
            if (toolView != null && toolView.getTokenTag().isTranslatable(toolView.getCorpus())) {
                toolView.search(QueryParser.createQueryString(collocate, toolView.getTokenTag()));
            }
        }

        public void searchQuery(String queryString) {
            if (toolView != null) {
                toolView.search(queryString);
            }
        }

        /**
         * Prefers the current tab if its id is among tabIds, so picking a shared node does not
         * move away from a tab that already contains it. Otherwise it falls back to the first id.
         * It needs a tool view and a non-empty array.
         */
        private Pair<Tab, GraphCollTabView> getTabWithIdIn(int[] tabIds) {
            final int currentTabId = toolView.getCurrentTabView().id;
            if (IntStream.of(tabIds).anyMatch(x -> x == currentTabId)) {
                return new Pair<>(toolView.getTab(currentTabId), toolView.getTabView(currentTabId));
            }
            return new Pair<>(toolView.getTab(tabIds[0]), toolView.getTabView(tabIds[0]));
        }
    }
}
