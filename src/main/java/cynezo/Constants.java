package cynezo;

import java.io.File;

/**
 * Directory paths below derive from the process working directory, read once when this class
 * loads.
 */
public class Constants {

    public static final String VERSION_NUMBER = "6.0.2";

    /**
     * Working directory CyneZo was run from.
     */
    public static final File INSTALLATION_DIR = new File(System.getProperty("user.dir"));

    /**
     * Default Corpora storage directory
     */
    public static final File CORPORA_DIR = new File(INSTALLATION_DIR, "corpora");

    /**
     * Default Stats storage directory.
     */
    public static final File STATISTICS_DIR = new File(INSTALLATION_DIR, "statistics");

}
