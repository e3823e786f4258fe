/*
 * Immutable record of which taggers and tagsets annotated a corpus and which token tags hold its
 * headword, POS, semantic, word-class and dependency annotations. getTokenTagName maps one of five
 * fixed query attribute names to the corpus's actual tag name, falling back to the query name
 * itself.
 */
package cynezo.corpus;

public record TaggingDetails(
        String grammaticalTaggerName, String grammaticalTaggerVersion,
        String semanticTaggerName, String semanticTaggerVersion,
        String headwordTag,
        String posTag, String posTagset,
        String semanticTag, String semanticTagset,
        String wordClassTag, String wordClassTagset,
        String dependencyTag, String dependencyTagset) {

    public static final String HEADWORD_TAG_NAME = "hw";
    public static final String POS_TAG_NAME = "pos";
    public static final String SEMANTIC_TAG_NAME = "sem";
    public static final String WORD_CLASS_TAG_NAME = "class";
    public static final String DEPENDENCY_TAG_NAME = "dep";

	/**
	 * With every field null, getTokenTagName returns its argument unchanged for any input.
	 */
	public TaggingDetails() {
		this(
				null, null,
				null, null,
				null,
				null, null,
				null, null,
				null, null,
				null, null
		);
	}

    public String getTokenTagName(String tokenQueryAttributeName) {
        // For example, with posTag "ptag" the query name "pos" maps to "ptag", but with posTag
        // null it stays "pos". Any name outside the five constants passes straight through.
        return switch (tokenQueryAttributeName) {
	        case HEADWORD_TAG_NAME -> headwordTag == null
					                          ? tokenQueryAttributeName : headwordTag;
	        case POS_TAG_NAME -> posTag == null
					                     ? tokenQueryAttributeName : posTag;
	        case SEMANTIC_TAG_NAME -> semanticTag == null
					                          ? tokenQueryAttributeName : semanticTag;
	        case WORD_CLASS_TAG_NAME -> wordClassTag == null
					                            ? tokenQueryAttributeName : wordClassTag;
	        case DEPENDENCY_TAG_NAME -> dependencyTag == null
					                            ? tokenQueryAttributeName : dependencyTag;
	        default -> tokenQueryAttributeName;
        };
	}

}
