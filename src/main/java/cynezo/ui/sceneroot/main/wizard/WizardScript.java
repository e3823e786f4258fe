/*
 * A script choice with a display name and optional URI.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.net.URI;

public interface WizardScript {
    String getName();
    URI getUri();
}
