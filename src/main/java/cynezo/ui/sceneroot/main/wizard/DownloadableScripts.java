/*
 * Holds the parsed content of an XML list of downloadable scripts. The root element is named
 * corpora, and unknown elements are ignored. The version strings and the script entries map to
 * plain fields through getters and setters. Every script element sits directly under the root,
 * with no wrapper, and each one becomes an entry of scriptList.
 */
package cynezo.ui.sceneroot.main.wizard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "corpora")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadableScripts {
    public static final String CYNEZO_VERSION_FIELD_NAME = "cynezoVersion";
    public static final String MIN_CYNEZO_VERSION_FIELD_NAME = "minCynezoVersion";

    @JsonProperty(CYNEZO_VERSION_FIELD_NAME)
    private String cynezoVersion;
    @JsonProperty(MIN_CYNEZO_VERSION_FIELD_NAME)
    private String minCynezoVersion;
    @JsonProperty("script")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<DownloadableScript> scriptList;

    public String getCynezoVersion() {
        return cynezoVersion;
    }

    public void setCynezoVersion(String cynezoVersion) {
        this.cynezoVersion = cynezoVersion;
    }

    public String getMinCynezoVersion() {
        return minCynezoVersion;
    }

    public void setMinCynezoVersion(String minCynezoVersion) {
        this.minCynezoVersion = minCynezoVersion;
    }

    public List<DownloadableScript> getScriptList() {
        return scriptList;
    }

    public void setScriptList(List<DownloadableScript> scriptList) {
        this.scriptList = scriptList;
    }
}
