package cynezo.ir.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cynezo.ir.search.indexsearch.CorpusExtent;
import cynezo.ir.search.indexsearch.CorpusPosition;

/**
 * A search match displayed in a concordance line.
 * <p>
 * These are immutable. Construction is critical to memory consumption, and hence care
 * is taken here over minimising the number of objects created by this class.
 */
public class ContextWindow implements Serializable
{
    private final CorpusExtent nodeExtent;
    private final String fileName;
    private final List<Token> leftContext;
    private final List<Token> node;
    private final List<Token> rightContext;
    private final Map<String, List<String>> attributes;

    /**
     * Constructor. The left and right context lists supplied will be shrunk when the
     * constructor is called, because large chunks of unused space can otherwise
     * sometimes be created, resulting in significant wasted memory use.
     *
     * @param nodePosition A CorpusPosition for the node, as a starting position. May be
     * converted to an extent internally.
     * @param fileName The name of the file.
     * @param leftContext The tokens representing the left context.
     * @param node The tokens representing the matching text.
     * @param rightContext The tokens representing the right context.
     * @param attributes A map from XML attribute names to values.
     */
    public ContextWindow(CorpusPosition nodePosition, String fileName,
        List<Token> leftContext, List<Token> node, List<Token> rightContext,
        Map<String, List<String>> attributes)
    {
        // The node extent starts at the node's first token and spans node.size() tokens.
        nodeExtent = new CorpusExtent(nodePosition.getItemId(),
            nodePosition.getTokenNumber(), node.size());
        this.fileName = fileName;
        // An ArrayList argument is kept rather than copied, so later changes made by the caller
        // show up here. Other list types are copied.
        this.leftContext = reduceListMemorySize(leftContext);
        this.node = reduceListMemorySize(node);
        this.rightContext = reduceListMemorySize(rightContext);
        this.attributes = attributes;
    }

    /**
     * Returns the position of the first token in the left context.
     *
     * @return
     *     A CorpusExtent for the full left context.
     */
    public CorpusExtent getLeftExtent()
    {
        // The left context ends where the node starts. A node at token 50 with 5 left tokens gives
        // start 45 and length 5.
        return new CorpusExtent(nodeExtent.getItemId(),
            nodeExtent.getStartTokenNumber() - leftContext.size(),
            leftContext.size());
    }

    /**
     * Returns the position of this node (i.e. the matching text).
     *
     * @return
     *     A CorpusExtent for this ContextWindow.
     */
    public CorpusExtent getNodeExtent()
    {
        return nodeExtent;
    }

    /**
     * Returns the position of the first token in the right context.
     *
     * @return
     *     A CorpusExtent for the full right context.
     */
    public CorpusExtent getRightExtent()
    {
        // The right context starts at the node's end token number, plus one when the node's end
        // punctuation number is non-zero.
        int tokenIndex = nodeExtent.getEndTokenNumber() +
            (nodeExtent.getEndPunctuationNumber() == 0 ? 0 : 1);
        return new CorpusExtent(nodeExtent.getItemId(), tokenIndex,
            rightContext.size());
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns up to the maximum number of tokens specified for the left context.
     *
     * @param contextRadius
     *     The radius of the context to retrieve.
     *
     * @return
     *     A list of tokens representing the left context.
     */
    public List<Token> getLeftContext(final int contextRadius)
    {
        final int radius = Math.min(contextRadius, leftContext.size());
        // Takes the tokens nearest the node: 10 left tokens with radius 3 gives indexes 7 to 9.
        // The copy keeps callers from altering this window.
        return new ArrayList<>(leftContext.subList(leftContext.size() - radius, leftContext.size()));
    }

    /**
     * Returns the tokens that make up the part of the document which matched the search.
     *
     * @return
     *     A list of tokens representing the node.
     */
    public List<Token> getNode()
    {
        // The copy keeps callers from altering this window.
        return new ArrayList<>(node);
    }

    /**
     * Returns up to the maximum number of tokens specified for the right context.
     *
     * @param contextRadius
     *     The radius of the context to retrieve.
     *
     * @return
     *     A list of tokens representing the right context.
     */
    public List<Token> getRightContext(final int contextRadius)
    {
        final int radius = Math.min(contextRadius, rightContext.size());
        // Takes the first radius tokens, which are those nearest the node.
        return new ArrayList<>(rightContext.subList(0, radius));
    }

    public List<String> getAttributeValues(String elementName, String attributeName)
    {
        // Keys are the element name and attribute name joined by one space.
        return attributes.get(elementName + ' ' + attributeName);
    }

    @Override
    public String toString()
    {
        // Fields are tab-separated and always rendered with ALL_ANNOTATION, whatever layer is
        // being displayed.
        return fileName + '\t' +
            TextLayer.ALL_ANNOTATION.stringify(leftContext) + '\t' +
            TextLayer.ALL_ANNOTATION.stringify(node) + '\t' +
            TextLayer.ALL_ANNOTATION.stringify(rightContext) + '\t' + nodeExtent;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;
        ContextWindow otherWindow = (ContextWindow) other;
        // Equality and hashing use only the node extent, so windows for the same match are equal
        // even if their contexts or file names differ.
        return nodeExtent.equals(otherWindow.nodeExtent);
    }

    @Override
    public int hashCode()
    {
        return nodeExtent.hashCode();
    }

    /**
     * Creates a new ArrayList from the supplied List, unless it's already an ArrayList.
     * This is to shed any unused memory involved in the list.
     *
     * @param list
     *     The list to resize if necessary.
     * @return
     *     An ArrayList with the same contents as the supplied List.
     */
    private List<Token> reduceListMemorySize(List<Token> list)
    {
        return list instanceof ArrayList ? list : new ArrayList<>(list);
    }
}
