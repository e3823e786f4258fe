package cynezo.ui.sceneroot.main.wizard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;

/**
 * An R script offered for download, as listed in the script catalogue (<code>script-info.xml</code>).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadableScript implements WizardScript {
    /**
     * Filled only by deserialization, as there are no setters. Catalogue properties without a
     * field here are ignored.
     */
    private String name;
    private URI uri;
    private String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public URI getUri() {
        return uri;
    }

    public String getDescription() {
        return description;
    }
}
