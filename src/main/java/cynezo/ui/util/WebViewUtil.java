package cynezo.ui.util;

import javafx.scene.Parent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.web.WebView;

public class WebViewUtil {

    /** Whether the page can scroll by the given JavaFX scroll deltas (positive deltas scroll up and left). */
    private static final String CAN_SCROLL_FUNCTION = """
            (function(deltaX, deltaY) {
                var element = document.scrollingElement;
                if (!element) {
                    return false;
                }
                return deltaY > 0 && element.scrollTop > 0
                    || deltaY < 0 && element.scrollTop + element.clientHeight < element.scrollHeight
                    || deltaX > 0 && element.scrollLeft > 0
                    || deltaX < 0 && element.scrollLeft + element.clientWidth < element.scrollWidth;
            })""";

    /**
     * A web view consumes all scroll events, even when its page cannot scroll any further. This passes such scroll
     * events on to the web view's parent instead, so that e.g. a surrounding scroll pane scrolls.
     */
    public static void makeUnusedScrollPropagate(WebView webView) {
        webView.addEventFilter(ScrollEvent.SCROLL, event -> {
            Parent parent = webView.getParent();
            // Asks the page synchronously on every scroll event. Any result other than true, e.g.
            // when there is no scrolling element, lets the event pass on.
            Object canScroll = webView.getEngine().executeScript(
                    CAN_SCROLL_FUNCTION + "(" + event.getDeltaX() + ", " + event.getDeltaY() + ")");
            if (parent != null && !Boolean.TRUE.equals(canScroll)) {
                event.consume();
                // The original event is consumed so the web view ignores it, and a copy retargeted
                // to the parent is fired there instead.
                parent.fireEvent(event.copyFor(parent, parent));
            }
        });
    }
}
