// Stand-in for install4j's com.install4j.api.launcher.SplashScreen: there is no install4j splash screen when the program runs from the build.
package com.install4j.api.launcher;

public class SplashScreen {

    /**
     * Empty body here; install4j's own hide() closes the splash screen.
     */
    public static void hide() {
    }
}
