/*
 * Hands lines typed by the user to a running R script; getLine blocks until one arrives and strips
 * surrounding spaces and tabs.
 */
package cynezo.ui.sceneroot.main.wizard;

import cynezo.util.concurrent.Channel;

public class RTextChannel {
    private final Channel<String> channel = new Channel<>();

    public void putLine(String line) {
        channel.put(line);
    }

    public String getLine() throws InterruptedException {
        return channel.takeInterruptibly().replaceAll("^[ \t]+|[ \t]+$", "");
    }
}
