/*
 * Hands out loggers only through a factory method that keeps each new instance in a static list;
 * every logger prints lines to standard output.
 */
package cynezo.ui.util;

import java.util.ArrayList;
import java.util.List;

public class WebViewLogger {
    private static final List<WebViewLogger> LOGGERS = new ArrayList<>();

    public static WebViewLogger newInstance() {
        WebViewLogger webViewLogger = new WebViewLogger();
        LOGGERS.add(webViewLogger);
        return webViewLogger;
    }

    private WebViewLogger() {}

    public void println(String text) {
        System.out.println(text);
    }
}
