/*
 * Holds a Miniconda installation directory and an environment name, defaulting to a "miniconda"
 * subdirectory of Constants.INSTALLATION_DIR and to "cynezo". java.io.File and String are
 * immutable, so deepCopy can pass the same references to the private constructor and still produce
 * an independent copy.
 */
package cynezo.preferences;

import java.io.File;

import cynezo.Constants;

public class MinicondaPreferences implements DeepCopyable {
    private File installationDir;
    private String cynezoEnvironmentName;

    public MinicondaPreferences() {
        this(
            new File(Constants.INSTALLATION_DIR, "miniconda"),
            "cynezo"
        );
    }

    private MinicondaPreferences(File installationDir, String cynezoEnvironmentName) {
        this.installationDir = installationDir;
        this.cynezoEnvironmentName = cynezoEnvironmentName;
    }

    public File getInstallationDir() {
        return installationDir;
    }

    /**
     * Stores the directory without checking that it exists.
     */
    public void setInstallationDir(File newInstallationDir) {
        this.installationDir = newInstallationDir;
    }

    public String getCynezoEnvironmentName() {
        return cynezoEnvironmentName;
    }

    public void setCynezoEnvironmentName(String newCynezoEnvironmentName) {
        this.cynezoEnvironmentName = newCynezoEnvironmentName;
    }

    @Override
    public MinicondaPreferences deepCopy() {
        return new MinicondaPreferences(
            installationDir,
            cynezoEnvironmentName
        );
    }
}
