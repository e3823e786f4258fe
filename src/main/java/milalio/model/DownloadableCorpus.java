/*
 * Describes one downloadable corpus for the XML catalogue. The constructor copies descriptive
 * fields and counts from IndexMetadata, stores the archive's file name, and derives the earliest
 * compatible version by looking the corpus's version up in a static table of ascending version
 * ranges. The no-arg constructor and setters serve Jackson when reading the catalogue back.
 */
package milalio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import indexmetadata.IndexMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

import milalio.Constants;
import milalio.VersionComparator;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadableCorpus {
    /**
     * The first and lowest key of the table; corpus versions below it are rejected.
     */
    private static final String MIN_EXPECTED_VERSION = "1.1.0.24";

    /** Maps the version of a corpus to the earliest #CyneZo version the corpus is compatible with. */
    private static final Map<String, String> earliestCompatibleVersionMap = new LinkedHashMap<>();
    static {
        // Keys must be added in ascending version order: the lookup walks them in insertion order,
        // which LinkedHashMap keeps, and stops at the first key above the version.
        earliestCompatibleVersionMap.put(MIN_EXPECTED_VERSION, MIN_EXPECTED_VERSION);

        earliestCompatibleVersionMap.put("2.1.0", "2.1.0");
        earliestCompatibleVersionMap.put("5.5.1.3", "5.5.1.3");

        earliestCompatibleVersionMap.put(Constants.CYNEZO_VERSION, "5.5.1.3");
    }

    private String name;
    private String version;
    private String language;
    private String annotationDescription;
    private long tokenCount;
    private long wordCount;

    private String shortName;
    private String description;
    private String textDates;
    private String textTypes;
    private String modeOfCommunication;
    private String compilers;
    private String contact;
    private String citation;
    private String infoUrl;
    private String licenseName;
    private String licenseUrl;

    /**
     * Version recorded in the corpus metadata; the next field is derived from it only in the
     * two-argument constructor, so setting it later does not update the earliest compatible
     * version.
     */
    private String cynezoVersion;
    private String earliestCompatibleCynezoVersion;

    /**
     * Holds whatever name the constructor is given; the indexer passes the archive's bare file
     * name, not a path.
     */
    private String filename;

    /**
     * Leaves every field null or zero; Jackson needs it to create instances when deserializing.
     */
    public DownloadableCorpus() {}

    public DownloadableCorpus(IndexMetadata indexMetadata, String filename) {
        name = indexMetadata.getName();
        version = indexMetadata.getVersion();
        language = indexMetadata.getLanguage();
        annotationDescription = indexMetadata.getAnnotationDescription();
        tokenCount = indexMetadata.getNumberOfTokens();
        wordCount = indexMetadata.getNumberOfWords();

        shortName = indexMetadata.getShortName();
        description = indexMetadata.getDescription();
        textDates = indexMetadata.getTextDates();
        textTypes = indexMetadata.getTextTypes();
        modeOfCommunication = indexMetadata.getModeOfCommunication();
        compilers = indexMetadata.getCompilers();
        contact = indexMetadata.getContact();
        citation = indexMetadata.getCitation();
        infoUrl = indexMetadata.getInfoUrl();
        licenseName = indexMetadata.getLicenseName();
        licenseUrl = indexMetadata.getLicenseUrl();

        cynezoVersion = indexMetadata.getCynezoVersion();
        // An out-of-range version throws IllegalArgumentException here, so the corpus is never
        // built.
        earliestCompatibleCynezoVersion = getEarliestCompatibleVersion(cynezoVersion);
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAnnotationDescription() {
        return annotationDescription;
    }

    public void setAnnotationDescription(String annotationDescription) {
        this.annotationDescription = annotationDescription;
    }

    public long getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(long tokenCount) {
        this.tokenCount = tokenCount;
    }

    public long getWordCount() {
        return wordCount;
    }

    public void setWordCount(long wordCount) {
        this.wordCount = wordCount;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTextDates() {
        return textDates;
    }

    public void setTextDates(String textDates) {
        this.textDates = textDates;
    }

    public String getTextTypes() {
        return textTypes;
    }

    public void setTextTypes(String textTypes) {
        this.textTypes = textTypes;
    }

    public String getModeOfCommunication() {
        return modeOfCommunication;
    }

    public void setModeOfCommunication(String modeOfCommunication) {
        this.modeOfCommunication = modeOfCommunication;
    }

    public String getCompilers() {
        return compilers;
    }

    public void setCompilers(String compilers) {
        this.compilers = compilers;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getCitation() {
        return citation;
    }

    public void setCitation(String citation) {
        this.citation = citation;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public String getCynezoVersion() {
        return cynezoVersion;
    }

    public void setCynezoVersion(String cynezoVersion) {
        this.cynezoVersion = cynezoVersion;
    }

    public String getEarliestCompatibleCynezoVersion() {
        return earliestCompatibleCynezoVersion;
    }

    public void setEarliestCompatibleCynezoVersion(String earliestCompatibleCynezoVersion) {
        this.earliestCompatibleCynezoVersion = earliestCompatibleCynezoVersion;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    private String getEarliestCompatibleVersion(String cynezoVersion) {
        String candidate = null;

        for (Map.Entry<String, String> entry : earliestCompatibleVersionMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The comparator pads the shorter version with zeros, so 2.1 counts as equal to the
            // key 2.1.0.
            int comparison = VersionComparator.VERSION_COMPARATOR.compare(cynezoVersion, key);

            if (comparison == 0) {
                return value;
            } else if (comparison > 0) {
                candidate = value;
            } else {
                // No candidate means even the first key is higher, so the version is below the
                // table's range, as with 1.0.
                if (candidate == null) {
                    throw new IllegalArgumentException("Corpus has #CyneZo X version " + cynezoVersion + ", which is below the minimum expected (" + MIN_EXPECTED_VERSION + ").");
                } else {
                    return candidate;
                }
            }
        }

        // Reached only when every key is lower, as with 7.0, so the version is above the newest
        // known one.
        throw new IllegalArgumentException("Corpus has #CyneZo X version " + cynezoVersion + ", which is higher than the latest version this metadata aggregator is aware of (" + Constants.CYNEZO_VERSION + ").");
    }
}
