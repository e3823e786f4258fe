/*
 * Shows summary rows as a sunburst chart in a web page loaded from the classpath. setUp stores the
 * subcorpus name and rows and wires the auto-zoom, expand and close buttons. loadPage sends the
 * page's console.log output to a Java logger and exposes autoZoomEnabled to the script.
 * updateGraph builds a HierarchyGraph off the FX thread, then passes it to the page's updateGraph
 * function on the FX thread. setUp must run before updateGraph, since the tree is built from the
 * stored fields.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;

import cynezo.ui.node.DynamicWebView;
import cynezo.ui.node.FontSizeFontIcon;
import cynezo.ui.util.ButtonUtil;
import cynezo.ui.util.PlatformUtil;
import cynezo.ui.util.TooltipUtil;
import cynezo.ui.util.WebViewLogger;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.BindingUtil;
import cynezo.util.StatisticsFormatter;

import netscape.javascript.JSObject;

public class SunburstGraphView extends DynamicWebView {
    
    /**
     * Starts true. While it is true the auto-zoom button is disabled, and each change to true runs
     * chart.autoZoom().
     */
    private final BooleanProperty autoZoomEnabled = new SimpleBooleanProperty(true);
    /**
     * Toggled by the expand button and reset to false on close. It drives the expand button's icon
     * and tooltip.
     */
    private final ReadOnlyBooleanWrapper isExpandedProperty = new ReadOnlyBooleanWrapper(false);
    
    private final Button autoZoomButton = ButtonUtil.createButton(new FontSizeFontIcon(),
            TooltipUtil.createTooltip(I18n.getMessageProperty("autoZoom.tooltip")),
            "icon-button",
            "reset-view-button");
    /**
     * The tooltip text switches between the shrink and expand messages as the expanded state
     * changes.
     */
    private final Tooltip expandButtonTooltip = TooltipUtil.createTooltip(
            BindingUtil.mapToCollapsedPropertyHandlingNull(isExpandedProperty, expanded ->
                    I18n.getMessageProperty(expanded
                            ? "kwic.summaryTable.graph.shrink.tooltip"
                            : "kwic.summaryTable.graph.expand.tooltip")));
    /**
     * The icon shows compress when expanded and expand otherwise.
     */
    private final Button expandButton = ButtonUtil.createButton(
            new FontSizeFontIcon(BindingUtil.mapToProperty(isExpandedProperty, expanded ->
                    expanded
                            ? "fas-compress-alt"
                            : "fas-expand-alt")),
            expandButtonTooltip,
            "icon-button");
    private final Button closeButton = ButtonUtil.createButton(
            new FontSizeFontIcon("fas-times"),
            TooltipUtil.createTooltip(I18n.getMessageProperty("kwic.summaryTable.graph.close.tooltip")),
            "icon-button");    
    
    private final HBox graphControls = new HBox(
            autoZoomButton,
            expandButton,
            closeButton);
    
    /**
     * Null until setUp is called.
     */
    private String subcorpusName;
    private ObservableList<SummaryTableRow> rows;
    
    public SunburstGraphView() {
        graphControls.getStyleClass().add("sunburst-graph-controls");
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the controls keep their preferred size
        // instead of stretching across the StackPane.
        graphControls.setMaxHeight(Double.NEGATIVE_INFINITY);
        graphControls.setMaxWidth(Double.NEGATIVE_INFINITY);
        StackPane.setAlignment(graphControls, Pos.TOP_RIGHT);
        webView.getEngine().load(String.valueOf(Thread.currentThread().getContextClassLoader().getResource("sunburst-graph.html")));
    }
    
    public void setUp(String subcorpusName,
                      ObservableList<SummaryTableRow> rows,
                      EventHandler<ActionEvent> onClose) {
        
        this.subcorpusName = subcorpusName;
        this.rows = rows;
        
        // Auto zoom button
        autoZoomButton.setOnAction(actionEvent -> enableAutoZoom());
        // The button can only be clicked after auto zoom has been turned off.
        autoZoomButton.disableProperty().bind(autoZoomEnabled);
        
        // A change to false does nothing here; only true triggers a zoom in the page.
        BindingUtil.addEagerListener(autoZoomEnabled, () -> {
            if (autoZoomEnabled.get()) {
                webView.getEngine().executeScript("chart.autoZoom()");
            }
        });
    
        // Expand button
        expandButton.setOnAction(actionEvent -> toggleExpanded());
    
        // Close button
        closeButton.setOnAction(actionEvent -> {
            // The caller's handler runs first, then the view collapses and auto zoom is switched
            // back on, so the next showing starts from the default state.
            onClose.handle(actionEvent);
            isExpandedProperty.set(false);
            enableAutoZoom();
        });
    }
    
    /**
     * Callers can observe the expanded state but cannot set it.
     */
    public ReadOnlyBooleanProperty getIsExpandedProperty() {
        return isExpandedProperty.getReadOnlyProperty();
    }
    
    public void showControls() {
        // JavaFX rejects the same node added twice to a parent's children, so it is added only
        // when absent.
        if (!getChildren().contains(graphControls)) {
            getChildren().add(graphControls);
        }
    }
    
    public void hideControls() {
        // If the controls are not shown, remove changes nothing.
        getChildren().remove(graphControls);
    }
    
    @Override
    protected void loadPage() {
        // Sets up the JavaScript side: console.log is replaced to forward messages to
        // systemOut.println, and the autoZoomEnabled property object is placed on window.
        final WebEngine webEngine = webView.getEngine();
        
        // Print JavaScript console logs to System.out
        final JSObject window = (JSObject) webEngine.executeScript("window");
        window.setMember("systemOut", WebViewLogger.newInstance());
        webEngine.executeScript("console.log = function(message) { " +
                "systemOut.println(message); " +
                "};");
    
        // Expose the auto-zoom property boolean to the JavaScript engine
        window.setMember("autoZoomEnabled", autoZoomEnabled);
    }
    
    @Override
    protected void updateGraph() {
        // The tree is built off the FX thread. The WebEngine must be used on the FX thread, so the
        // script call is scheduled back there.
        PlatformUtil.runNowOrLaterOffFxThread(() -> {
            final HierarchyGraph graphData = new HierarchyGraph(subcorpusName,
                    rows,
                    SummaryTableRow::getHits,
                    (name, rows) -> {
                        // Both sums are taken as doubles and cast to int. For example, two rows
                        // with 3 and 5 hits give "Freq.: 8".
                        final int frequency = (int) rows.stream()
                                .mapToDouble(SummaryTableRow::getHits).sum();
                        final int tokenCount = (int) rows.stream()
                                .mapToDouble(SummaryTableRow::getTokenCount).sum();
                        return name
                                + "\nFreq.: "
                                + StatisticsFormatter.formatInteger(frequency)
                                + "\nRel. freq.: "
                                + StatisticsFormatter.formatRelativeFrequency(frequency, tokenCount)
                                + "\nTokens: "
                                + StatisticsFormatter.formatInteger(tokenCount);
                    });
            
            PlatformUtil.runNowOrLater(() -> {
                // Expects the page to have finished loading before the graph is pushed.
                assert getState() == Worker.State.SUCCEEDED;
                
                final WebEngine webEngine = webView.getEngine();
                final JSObject window = (JSObject) webEngine.executeScript("window");
                
                // The script reads the tree through the public fields name, value, tooltip and
                // children.
                window.setMember("graphData", graphData);
                webEngine.executeScript("updateGraph(graphData);");
                
                notifyGraphUpdate();
            });
        });
    }
    
    private void enableAutoZoom() {
        autoZoomEnabled.set(true);
    }
    
    private void toggleExpanded() {
        isExpandedProperty.set(!isExpandedProperty.get());
    }
}
