package cynezo.ir.search;

/**
 * A Token needs exactly one WORD segment, and getPieces needs one complete
 * WORD_OPENING_XML/WORD_CLOSING_XML pair.
 */
public enum TokenSegmentType {

    /* Non-word, non-punctuation xml tag */
    STRUCTURE_XML,
    /* Attributes of a non-word, non-punctuation element */
    STRUCTURE_XML_ATTRIBUTES,
    /* XML of opening <w> element */
    WORD_OPENING_XML,
    /* XML of closing <w> element */
    WORD_CLOSING_XML,
    /* XML of opening punctuation element */
    PUNCTUATION_OPENING_XML,
    /* XML of closing punctuation element */
    PUNCTUATION_CLOSING_XML,
    /* Inner word content of the <w> element */
    WORD,
    /* Inner punctuation content of the punctuation element */
    PUNCTUATION,
    /* Other stuff, such as whitespace */
    OTHER;

    /**
     * The switch has no default, so adding a constant without a case here fails to compile.
     */
    public String getStyleClass() {
        return switch (this) {
            case STRUCTURE_XML -> "structure-xml";
            case STRUCTURE_XML_ATTRIBUTES -> "structure-xml-attributes";
            case WORD_OPENING_XML -> "word-opening-xml";
            case WORD_CLOSING_XML -> "word-closing-xml";
            case PUNCTUATION_OPENING_XML -> "punctuation-opening-xml";
            case PUNCTUATION_CLOSING_XML -> "punctuation-closing-xml";
            case WORD -> "word-text";
            case PUNCTUATION -> "punctuation-text";
            case OTHER -> "other-text";
        };
    }

}
