/*
 * Root object of the XML catalogue, written as a corpora element holding the tool's version, the
 * computed minimum compatible version and one element per corpus; it carries data only, with plain
 * getters and setters.
 */
package milalio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * Unknown elements are skipped when reading a catalogue back, rather than failing.
 */
@JacksonXmlRootElement(localName="corpora")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadableCorpora {
    public static final String CYNEZO_VERSION_FIELD_NAME = "cynezoVersion";
    public static final String MIN_CYNEZO_VERSION_FIELD_NAME = "minCynezoVersion";

    @JsonProperty(CYNEZO_VERSION_FIELD_NAME)
    private String cynezoVersion;

    @JsonProperty(MIN_CYNEZO_VERSION_FIELD_NAME)
    private String minCynezoVersion;

    /**
     * With wrapping off, each corpus becomes a repeated corpus element directly under the root,
     * not nested in a list element.
     */
    @JsonProperty("corpus")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<DownloadableCorpus> corpusList;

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

    public List<DownloadableCorpus> getCorpusList() {
        return corpusList;
    }

    public void setCorpusList(List<DownloadableCorpus> corpusList) {
        this.corpusList = corpusList;
    }
}
