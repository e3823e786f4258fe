/*
 * Starts the program by handing the command-line arguments unchanged to CyneZoXApplication.main.
 */
package cynezo;

import cynezo.ui.CyneZoXApplication;

public class Launcher {

    public static void main(String[] args) {
        CyneZoXApplication.main(args);
    }
}
