package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.time.temporal.TemporalAccessor;
import java.util.Arrays;

import cynezo.util.LanguageCodeUtil;

/**
 * A spaCy or PyMUSAS model release that can be installed with pip. Its version <code>a.b.c</code> is made up of the
 * major and minor version of spaCy (or PyMUSAS) that it works with, <code>a.b</code>, and the model's own version
 * <code>c</code>.
 */
public class DownloadableSpacyModel {
    /** The package name, e.g. <code>en_core_web_sm</code>. */
    public final String name;
    /** The name and version, e.g. <code>en_core_web_sm-3.7.1</code>. */
    public final String fullName;
    public final String fullVersion;
    public final String majorMinorVersion;
    public final String modelVersion;
    public final String languageCode;
    public final String language;
    /** The parts of the name after the language code, e.g. <code>core</code>, <code>web</code> and <code>sm</code>. */
    public final String[] otherNameParts;
    public final String licenseName;
    public final String infoUrl;
    public final String downloadUrl;
    public final TemporalAccessor date;
    public final long sizeInBytes;

    /**
     * A summary of several models, without a version.
     */
    public DownloadableSpacyModel(String name, String language, String licenseName, long sizeInBytes) {
        this.name = name;
        this.language = language;
        this.licenseName = licenseName;
        this.sizeInBytes = sizeInBytes;
        // All release fields stay null here, so code handling a summary must not read its version,
        // URLs or date.
        fullName = fullVersion = majorMinorVersion = modelVersion = languageCode = infoUrl = downloadUrl = null;
        otherNameParts = null;
        date = null;
    }

    /**
     * @param fullName The name and version, separated by a hyphen.
     */
    public DownloadableSpacyModel(String fullName, String licenseName, String infoUrl, String downloadUrl,
                                  TemporalAccessor date, long sizeInBytes) {
        this.fullName = fullName;
        this.licenseName = licenseName;
        this.infoUrl = infoUrl;
        this.downloadUrl = downloadUrl;
        this.date = date;
        this.sizeInBytes = sizeInBytes;

        // The name and version split at the last hyphen, e.g. en_core_web_sm-3.7.1 gives
        // en_core_web_sm and 3.7.1. A fullName without a hyphen makes substring throw.
        name = fullName.substring(0, fullName.lastIndexOf('-'));
        fullVersion = fullName.substring(fullName.lastIndexOf('-') + 1);
        // The version splits at its last dot, e.g. 3.7.1 gives 3.7 and 1. A version without a dot
        // throws here.
        majorMinorVersion = fullVersion.substring(0, fullVersion.lastIndexOf('.'));
        modelVersion = fullVersion.substring(fullVersion.lastIndexOf('.') + 1);
        // The first underscore part is the language code. A name without underscores leaves
        // otherNameParts empty.
        String[] nameParts = name.split("_");
        languageCode = nameParts[0];
        language = LanguageCodeUtil.getDisplayName(languageCode);
        otherNameParts = Arrays.copyOfRange(nameParts, 1, nameParts.length);
    }
}
