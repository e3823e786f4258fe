package cynezo.ir.search.indexsearch.query.agl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cynezo.util.collection.CollectionUtil;

/**
 * A class to represent parse trees that we use to analyse the syntax of queries
 * to our search engine.
 * 
 * Each node has a name, an optional value and a list of subtrees, which gives
 * a lightweight tree that is easy to query.
 */
public class SimpleParseTree {
    private final String name;
    private final String value;
    private final List<SimpleParseTree> subtrees = new ArrayList<>();

    public SimpleParseTree(String name) {
        // A null value means the node carries no value.
        this(name, null);
    }

    public SimpleParseTree(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void addSubtree(SimpleParseTree subtree) {
        subtrees.add(subtree);
    }

    public void addSubtrees(Collection<SimpleParseTree> subtrees) {
        this.subtrees.addAll(subtrees);
    }

    // Accessors
    
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public List<SimpleParseTree> getSubtrees() {
        // This is the live list, so changes made through it change this tree.
        return subtrees;
    }

    public List<SimpleParseTree> getSubtrees(String name) {
        // Every subtree must have a non-null name, or this throws a NullPointerException.
        return CollectionUtil.filter(subtrees, subtree -> subtree.name.equals(name));
    }

    public SimpleParseTree getSubtree(int index) {
        // Throws IndexOutOfBoundsException if index is not in [0, size).
        return subtrees.get(index);
    }

    /**
     * Gets the one subtree with the specified name, and throws an exception if
     * there isn't exactly one.
     */
    public SimpleParseTree getSubtree(String name) {
        List<SimpleParseTree> subtreesWithName = getSubtrees(name);
        if (subtreesWithName.size() == 1)
            return subtreesWithName.get(0);
        if (subtreesWithName.isEmpty())
            throw new IllegalArgumentException("No subtrees have the name \"" + name + "\".");
        throw new IllegalArgumentException("Multiple subtrees have the name \"" + name + "\".");
    }

    /**
     * A node with a value but no subtrees still counts as a leaf.
     */
    public boolean isLeaf() {
        return subtrees.isEmpty();
    }
}
