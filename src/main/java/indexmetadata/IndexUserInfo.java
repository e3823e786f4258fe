/*
 * Collects user-supplied metadata for an index, such as names, language, tagger details, tag and
 * tagset names, licensing and storage options, in public fields. Apart from name, which is final
 * and set once by the constructor, every field is set through a with* method that assigns it and
 * returns this, so calls chain in any order, e.g. new
 * IndexUserInfo("x").withLanguage("en").withCompression(false). The descriptive text setters pass
 * input through convertEmptyStringToNull, while the tagger, annotation, tag and tagset setters
 * store values unchanged. Unset fields stay null except useCompression and encryptionRegex, which
 * have defaults.
 */
package indexmetadata;

import java.util.regex.Pattern;

/**
 * Simple class for supplying and retrieving user provided details such as the name of the index, language, version, etc.
 */
public class IndexUserInfo {
	
	// *****************************************************************************************************************************************
	// * INSTANCE VARIABLES
	// *****************************************************************************************************************************************
	
	public final String name;
	public String shortName;
	public String source;
	public String description;
	public String language;
	
	/**
	 * Tagger, annotation, tag and tagset fields keep empty strings, since their setters skip the
	 * empty-to-null conversion.
	 */
	public String grammaticalTaggerName;
	public String grammaticalTaggerVersion;
	public String semanticTaggerName;
	public String semanticTaggerVersion;
	
	public String version;
	
	public String annotationDescription;
	public String headwordTag;
	public String posTag;
	public String posTagset;
	public String semanticTag;
	public String semanticTagset;
	public String wordClassTag;
	public String wordClassTagset;
	public String dependencyTag;
	public String dependencyTagset;
	
	public String textDates;
	public String textTypes;
	public String modeOfCommunication;
	public String compilers;
	
	public String contact;
	public String citation;
	public String infoUrl;
	
	public String licenseName;
	public String licenseUrl;
	
	/**
	 * On by default; only withCompression or direct assignment changes it.
	 */
	public boolean useCompression = true;
	public java.util.regex.Pattern encryptionRegex = Pattern.compile("(?!a)a"); // NB. This pattern will never match anything!
	/**
	 * No default, so it is null until withCheckpointFrequency is called.
	 */
	public CheckpointFrequency checkpointFrequency;
	
	// *****************************************************************************************************************************************
	// * CONSTRUCTORS
	// *****************************************************************************************************************************************
	
	/**
	 * By default, use compression and no encryption. These options can be changed 
	 * via the {@link #withCompression(boolean)} and {@link #withEncryption(Pattern)} methods.
	 * The index name is not validated here.
	 */
	public IndexUserInfo(final String indexName) {
		
        // The name is not checked or converted, so an empty or null name is stored as given.
        this.name = indexName;
        
	}
	
	// *****************************************************************************************************************************************
	// * METHODS
	// *****************************************************************************************************************************************

	public IndexUserInfo withShortName(final String shortName) {
		
	    // Example: withShortName("") stores null, while withShortName("ab") stores "ab"; the same
	    // conversion applies in every other setter that calls convertEmptyStringToNull.
	    this.shortName = convertEmptyStringToNull(shortName);
        return this;
        
	}
	
	public IndexUserInfo withSource(final String source) {
        
	    this.source = convertEmptyStringToNull(source);
        return this;
        
    }
	
	public IndexUserInfo withLanguage(final String language) {
		
	    this.language = convertEmptyStringToNull(language);
        return this;
        
	}
	
	/**
	 * Both tagger fields are overwritten together, each stored exactly as passed, so an empty
	 * version string stays empty rather than becoming null.
	 */
	public IndexUserInfo withGrammaticalTagger(final String grammaticalTaggerName, final String grammaticalTaggerVersion) {
	    
	    this.grammaticalTaggerName = grammaticalTaggerName;
	    this.grammaticalTaggerVersion = grammaticalTaggerVersion;
        return this;
        
    }
	
	/**
	 * Same pairing as the grammatical tagger: name and version are replaced in one call with no
	 * empty-to-null conversion.
	 */
	public IndexUserInfo withSemanticTagger(final String semanticTaggerName, final String semanticTaggerVersion) {
        
	    this.semanticTaggerName = semanticTaggerName;
        this.semanticTaggerVersion = semanticTaggerVersion;
        return this;
        
    }
	
	/**
	 * Stored as given; an empty description is kept as an empty string.
	 */
	public IndexUserInfo withAnnotationDescription(final String annotationDescription) {
        
	    this.annotationDescription = annotationDescription;
	    return this;
        
	}
	
	public IndexUserInfo withHeadwordTag(final String headwordTag) {
        
	    this.headwordTag = headwordTag;
	    return this;
        
	}

	/**
	 * Tag and tagset have separate setters, so one may be set without the other.
	 */
	public IndexUserInfo withPosTag(final String posTag) {
        
	    this.posTag = posTag;
	    return this;
        
	}

	public IndexUserInfo withPosTagset(final String posTagset) {
        
	    this.posTagset = posTagset;
	    return this;
        
	}

	public IndexUserInfo withSemanticTag(final String semanticTag) {
        
	    this.semanticTag = semanticTag;
	    return this;
        
	}

	public IndexUserInfo withSemanticTagset(final String semanticTagset) {
        
	    this.semanticTagset = semanticTagset;
	    return this;
        
	}
	
	public IndexUserInfo withWordClassTag(final String wordClassTag) {
        
	    this.wordClassTag = wordClassTag;
	    return this;
        
	}
	
	public IndexUserInfo withWordClassTagset(final String wordClassTagset) {
        
	    this.wordClassTagset = wordClassTagset;
	    return this;
        
	}
	
	/**
	 * Like the other tag setters, accepts null or empty values without conversion.
	 */
	public IndexUserInfo withDependencyTag(final String dependencyTag) {
        
	    this.dependencyTag = dependencyTag;
	    return this;
        
	}
	
	public IndexUserInfo withDependencyTagset(final String dependencyTagset) {
        
	    this.dependencyTagset = dependencyTagset;
	    return this;
        
	}
	
	/**
	 * Empty input becomes null, so callers can tell an unset version by testing for null alone.
	 */
	public IndexUserInfo withVersion(final String version) {
		
	    this.version = convertEmptyStringToNull(version);
        return this;
        
	}
	
	public IndexUserInfo withTextDates(final String textDates) {
		
	    this.textDates = convertEmptyStringToNull(textDates);
        return this;
        
	}
	
	public IndexUserInfo withTextTypes(final String textTypes) {
		
	    this.textTypes = convertEmptyStringToNull(textTypes);
        return this;
        
	}
	
	public IndexUserInfo withModeOfCommunication(final String modeOfCommunication) {
		
	    this.modeOfCommunication = convertEmptyStringToNull(modeOfCommunication);
        return this;
        
	}
	
	public IndexUserInfo withCompilers(final String compilers) {
		
	    this.compilers = convertEmptyStringToNull(compilers);
        return this;
        
	}
	
	public IndexUserInfo withContact(final String contact) {
		
	    this.contact = convertEmptyStringToNull(contact);
        return this;
        
	}
	
	public IndexUserInfo withCitation(final String citation) {
		
	    this.citation = convertEmptyStringToNull(citation);
        return this;
        
	}
	
	/**
	 * The parameter named url fills infoUrl; no format check is made, only the empty-to-null
	 * conversion.
	 */
	public IndexUserInfo withInfoUrl(final String url) {
		
	    this.infoUrl = convertEmptyStringToNull(url);
        return this;
        
	}
	
	public IndexUserInfo withLicenseName(final String licenseName) {
		
	    this.licenseName = convertEmptyStringToNull(licenseName);
        return this;
        
	}
	
	/**
	 * Stored without any URL validation; empty input becomes null.
	 */
	public IndexUserInfo withLicenseUrl(final String licenseUrl) {
		
	    this.licenseUrl = convertEmptyStringToNull(licenseUrl);
        return this;
        
	}
	
	public IndexUserInfo withDescription(final String description) {
		
	    this.description = convertEmptyStringToNull(description);
        return this;
        
	}
	
	/**
	 * Overrides the default of true set on the field.
	 */
	public IndexUserInfo withCompression(final boolean useCompression) {
		
	    this.useCompression = useCompression;
        return this;
        
	}
	
	/**
	 * Replaces the default never-matching pattern; the argument is stored as passed, including
	 * null.
	 */
	public IndexUserInfo withEncryption(final Pattern encryptionRegex) {
		
	    this.encryptionRegex = encryptionRegex;
        return this;
        
	}
	
	/**
	 * Stored as passed; passing null returns the field to its unset state.
	 */
	public IndexUserInfo withCheckpointFrequency(final CheckpointFrequency checkpointFrequency) {
		
	    this.checkpointFrequency = checkpointFrequency;
	    return this;
	    
	}
	
	/**
	 * Returns null for null or empty input and the string itself otherwise; a whitespace-only
	 * string such as " " is kept, since only isEmpty is tested.
	 */
	private String convertEmptyStringToNull(final String str) {
		
		return str != null && !str.isEmpty() ? str : null;
		
	}
	
}
