/*
 * Holds the cache directory under the installation directory and prepares it when the class is
 * first initialized: it creates the directory if absent, and otherwise empties whatever it still
 * contains.
 */
package cynezo.util.memorysaving.caching;

import java.io.File;
import java.nio.file.Files;

import cynezo.Constants;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;

import org.apache.commons.io.FileUtils;

public class CacheManager {

    public static final File CACHE_DIR = new File(Constants.INSTALLATION_DIR, "cache");

    static {
        if (!CACHE_DIR.isDirectory()) {
            try {
                Files.createDirectories(CACHE_DIR.toPath());
            } catch (Throwable e) {
                // Failures are shown to the user rather than thrown, so class initialization still
                // completes even if the directory could not be made ready.
                Alerter.showErrorAndWait(I18n.getMessageProperty("cache.creationError", CACHE_DIR.getAbsolutePath()), e);
            }
        } else {
            try {
                FileUtils.cleanDirectory(CACHE_DIR);
            } catch (Throwable e) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("cache.clearError", CACHE_DIR.getAbsolutePath()), e);
            }
        }
    }
}
