package milalio;

public class Constants {
    /**
     * Upper bound for the computed minCynezoVersion, and the newest key DownloadableCorpus
     * accepts.
     */
    public static final String CYNEZO_VERSION = "6.0.2";

    /** Lower bound for the computed minCynezoVersion (anything below is raised to this) */
    public static final String EARLIEST_RELEASE_SUPPORTING_FILE = "4.0.0";
}
