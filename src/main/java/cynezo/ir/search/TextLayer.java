package cynezo.ir.search;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import cynezo.corpus.Corpus;
import cynezo.corpus.TokenTag;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.ui.util.i18n.InternationallyNamedBase;
import cynezo.ui.util.i18n.QuasiMutableString;
import cynezo.util.collection.CollectionUtil;

/**
 * Specifies which types of annotation are to be included in the concordance lines,
 * i.e. which annotation is visible to the user.
 */
public class TextLayer extends InternationallyNamedBase
{
    /**
     * These shared layers have a fixed display name, and their tokenTag and corpus fields are
     * null.
     */
    public static final TextLayer STRUCTURES = new TextLayer(
        new InternationalString("xmlDetailOptions.structures"), TokenSegmentType.STRUCTURE_XML);
    public static final TextLayer ALL_ANNOTATION = new TextLayer(
        new InternationalString("xmlDetailOptions.allAnnotation"),
        TokenSegmentType.STRUCTURE_XML, TokenSegmentType.STRUCTURE_XML_ATTRIBUTES,
        TokenSegmentType.WORD_OPENING_XML, TokenSegmentType.WORD_CLOSING_XML,
        TokenSegmentType.PUNCTUATION_OPENING_XML, TokenSegmentType.PUNCTUATION_CLOSING_XML,
        TokenSegmentType.WORD, TokenSegmentType.PUNCTUATION, TokenSegmentType.OTHER
    );
    public final TokenTag tokenTag;
    public final Corpus corpus;
    public final Set<TokenSegmentType> segmentTypes;
    public final Set<String> elements;
    public final Set<Pair<String, String>> attributes;

    /**
     * Constructor for a layer for words and punctuation.
     *
     * @param tokenTag
     *     The token tag representing this layer.
     * @param corpus
     *     The corpus to which this layer is applicable.
     */
    public TextLayer(TokenTag tokenTag, Corpus corpus)
    {
        this(tokenTag, corpus, TokenSegmentType.PUNCTUATION, TokenSegmentType.OTHER);
    }

    /**
     * Constructor for an arbitrary set of segment types.
     *
     * @param tokenTag
     *     The token tag representing this layer.
     * @param corpus
     *     The corpus to which this layer is applicable.
     * @param segmentTypes
     *     The segment types included in this layer.
     */
    public TextLayer(TokenTag tokenTag, Corpus corpus, TokenSegmentType ... segmentTypes)
    {
        this(tokenTag, corpus, Arrays.asList(segmentTypes));
    }

    public TextLayer(TokenTag tokenTag, Corpus corpus, Collection<TokenSegmentType> segmentTypes)
    {
        this(tokenTag, corpus, Map.of(), segmentTypes);
    }

    public TextLayer(QuasiMutableString internationalName, TokenSegmentType ... segmentTypes)
    {
        // Always passes an empty map, so getName's null-map check is not reached through this
        // constructor.
        this(internationalName, null, null, Map.of(), Arrays.asList(segmentTypes));
    }

    /**
     * Constructor for displaying specified XML elements and attributes.
     *
     * @param elementAttributes
     *     Maps element names to sets of their included attribute names.
     */
    public TextLayer(Map<String, Collection<String>> elementAttributes)
    {
        // With no token tag, the name is built from the map. The layer has no segment types.
        this(null, null, elementAttributes, List.of());
    }

    public TextLayer(TokenTag tokenTag, Corpus corpus, Map<String, Collection<String>> elementAttributes,
        Collection<TokenSegmentType> segmentTypes)
    {
        this(getName(tokenTag, elementAttributes), tokenTag, corpus, elementAttributes, segmentTypes);
    }

    private static QuasiMutableString getName(
        TokenTag tokenTag, Map<String, Collection<String>> elementAttributes)
    {
        // Naming rules: without a tag, the name comes from the map, and a null map throws. With a
        // tag and no attributes, it is the tag's name. With both, the names are combined.
        if (tokenTag == null)
            return new QuasiMutableString(getName(elementAttributes));
        if (elementAttributes == null || elementAttributes.isEmpty())
            return tokenTag.getInternationalNameProperty();
        return new InternationalString(
            "xmlDetailOptions.tokenTagWithXmlAttributes",
            tokenTag.getInternationalNameProperty(),
            getName(elementAttributes)
        );
    }

    private static String getName(
        Map<String, Collection<String>> elementAttributes)
    {
        if (elementAttributes == null)
            throw new IllegalArgumentException("Display name must be provided if both " +
                "tokenTag and elementAttributes are null.");

        // {"p": ["id", "n"]} gives "p:id,n". Entries are joined by spaces in the map's iteration
        // order.
        return elementAttributes.entrySet().stream().map(
            pair -> pair.getKey() + ':' + String.join(",", pair.getValue())
        ).collect(Collectors.joining(" "));
    }

    /**
     * Constructor. Basic setting of everything, no checking of layer definition.
     * Inaccessible outside this class. Others can delegate to it.
     *
     * @param internationalName
     *     The name to display to the user.
     * @param tokenTag
     *     The token tag representing this layer.
     * @param corpus
     *     The corpus over which this layer is applicable.
     * @param elementAttributes
     *     Maps element names to sets of their included attribute names.
     * @param segmentTypes
     *     The segment types included in this layer.
     */
    private TextLayer(QuasiMutableString internationalName, TokenTag tokenTag,
        Corpus corpus, Map<String, Collection<String>> elementAttributes,
        Collection<TokenSegmentType> segmentTypes)
    {
        super(internationalName);
        this.tokenTag = tokenTag;
        this.corpus = corpus;
        // elementAttributes must not be null here.
        this.segmentTypes = CollectionUtil.asSet(segmentTypes);
        // Names are lowercased with Locale.ROOT, so matching ignores case and does not depend on
        // the default locale.
        this.elements = CollectionUtil.asSet(
            CollectionUtil.map(elementAttributes.keySet(), s -> s.toLowerCase(Locale.ROOT))
        );
        // An element with an empty attribute collection appears in elements but adds no pairs
        // here.
        this.attributes = elementAttributes.entrySet().stream().
            flatMap(pair -> pair.getValue().stream().map(
                s -> new Pair<>(pair.getKey().toLowerCase(Locale.ROOT),
                    s.toLowerCase(Locale.ROOT)))
            ).collect(Collectors.toSet());
    }

    public String stringify(List<Token> tokens)
    {
        // Tokens are concatenated with no separator; each token decides its own text for this
        // layer.
        return tokens.stream().map(token -> token.toString(this)).collect(Collectors.joining());
    }

    @Override
    public String toString()
    {
        return getCanonicalName();
    }
}
