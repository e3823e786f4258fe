/*
 * Abstract WebView holder that calls updateGraph whenever no tracked process is running. Processes
 * are counted by representative object, and the page load is one of them: a new load registers the
 * load-state property, and a successful load runs the subclass's loadPage before releasing that
 * entry. Other code can register work with notifyProcessRunning and notifyProcessEnded to hold off
 * the redraw until it finishes.
 */
package cynezo.ui.node;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import cynezo.ui.util.WebViewUtil;
import cynezo.util.concurrent.AtomicObjectCounterProperty;

public abstract class DynamicWebView extends StackPane {

	protected final WebView webView = new WebView();
	
	protected final ReadOnlyObjectProperty<Worker.State> stateProperty = this.webView.getEngine().getLoadWorker().stateProperty();
	private final AtomicObjectCounterProperty currentProcessCount = new AtomicObjectCounterProperty();
	
	private Runnable graphUpdateListener = () -> {};
	
	public DynamicWebView() {
		this.webView.setContextMenuEnabled(false);
		WebViewUtil.makeUnusedScrollPropagate(this.webView);
		this.getChildren().add(this.webView);
		// The first load is counted from construction, so updateGraph cannot fire before the page
		// has loaded once.
		this.notifyProcessRunning(this.stateProperty);
		this.stateProperty.addListener((obs, oldState, newState) -> {
			// Leaving SUCCEEDED means a reload started and adds an entry; reaching SUCCEEDED
			// releases it. Other transitions, such as RUNNING to FAILED, leave the count
			// unchanged.
			if(oldState == Worker.State.SUCCEEDED) {
				//a new load has started
				this.notifyProcessRunning(this.stateProperty);
			} else if(newState == Worker.State.SUCCEEDED) {
				//just finished loading
				this.loadPage();
				// loadPage runs before the decrement, so the page is prepared before a drop to
				// zero triggers updateGraph.
				this.notifyProcessEnded(this.stateProperty);
			}
		});
		this.currentProcessCount.addListener(obs -> {
			if(this.currentProcessCount.get() == 0) {
				this.updateGraph();
			}
		});
	}

	public Worker.State getState() {
		return this.stateProperty.get();
	}
	
	public String getSvgString() {
		if(this.getState() == Worker.State.SUCCEEDED) {
			// Calls a getSvgString function in the loaded page's script; while no load has
			// succeeded this returns null instead of running the script.
			return (String) this.webView.getEngine().executeScript("getSvgString();");
		} else {
			return null;
		}
	}
	
	protected abstract void loadPage();

	protected abstract void updateGraph();

	public void notifyProcessRunning(Object processRepresentative) {
		this.currentProcessCount.increment(processRepresentative);
	}
	
	public void notifyProcessEnded(Object processRepresentative) {
		this.currentProcessCount.decrement(processRepresentative);
	}

	public void setOnGraphUpdate(Runnable updateListener) {
		this.graphUpdateListener = updateListener;
	}
	
	protected void notifyGraphUpdate() {
		this.graphUpdateListener.run();
	}
}
