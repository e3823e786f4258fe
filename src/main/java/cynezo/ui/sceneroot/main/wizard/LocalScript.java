package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.net.URI;

/**
 * An R script in a file on this computer, e.g. one saved in the wizard's scripts folder.
 *
 * @param file The script file.
 */
public record LocalScript(File file) implements WizardScript {
    @Override
    public String getName() {
        // This is the file's own name, extension included. The file need not exist.
        return file.getName();
    }

    @Override
    public URI getUri() {
        return file.toURI();
    }
}
