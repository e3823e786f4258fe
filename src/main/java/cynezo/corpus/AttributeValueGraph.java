/*
 * Holds an adjacency map from each vertex string to its neighbour strings, plus a set of excluded
 * element-attribute keys, built by Jackson from the edges and excludedAttributes properties. The
 * two query methods read these stored collections directly.
 */
package cynezo.corpus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

public class AttributeValueGraph {

    private final Map<String, Set<String>> edges;
    private final Set<String> excludedAttributes;

    @JsonCreator
    public AttributeValueGraph(@JsonProperty("edges") final Map<String, Set<String>> edges, @JsonProperty("excludedAttributes") final Set<String> excludedAttributes) {
        this.edges = edges;
        this.excludedAttributes = excludedAttributes;
    }

    public Map<String, Set<String>> getEdges() {
        return edges;
    }

    public Set<String> getExcludedAttributes() {
        return excludedAttributes;
    }

    /**
     * Checks both directions, so an edge stored only as b to a still matches (a, b); a vertex with
     * no entry counts as having no neighbours.
     */
    public boolean containsUndirectedEdge(final String vertex1, final String vertex2) {
        return edges.getOrDefault(vertex1, Set.of()).contains(vertex2) || edges.getOrDefault(vertex2, Set.of()).contains(vertex1);
    }

    /**
     * Keys must be stored as element name, a tab, then attribute name; for example ("p", "region")
     * looks up "p\tregion".
     */
    public boolean isAttributeExcluded(final String elementName, final String attributeName) {
        return excludedAttributes.contains(elementName + "\t" + attributeName);
    }
}
