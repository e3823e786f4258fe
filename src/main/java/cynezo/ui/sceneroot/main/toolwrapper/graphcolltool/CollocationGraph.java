package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds graph data: nodes keyed by id and links in insertion order. Adding a node with an id
 * already present replaces the earlier node.
 */
public class CollocationGraph {

    private final Map<String, Node> nodes = new HashMap<>();
    private Node[] nodesArray;

    /**
     * Links refer to nodes by id string; callers append to this list directly.
     */
    public final List<Link> links = new ArrayList<>();
    private Link[] linksArray;

    /**
     * Builds a new array on each call, in HashMap order rather than insertion order.
     */
    public Node[] getNodes() {
        nodesArray = nodes.values().toArray(Node[]::new);
        return nodesArray;
    }

    public Link[] getLinks() {
        linksArray = links.toArray(Link[]::new);
        return linksArray;
    }

    /**
     * Adds a node for a search term associated with a given tab to the graph under construction.
     *
     * @param id           id of the node to add
     * @param queryString  search term (node)
     * @param tabId        id of the tab the node is associated with
     */
    public void addNodeForQuery(String id, String queryString, String tooltipText, int tabId) {
        // Group 0 marks a search term; size, shade and position stay 0 for it.
        nodes.put(id, new Node(
                id,
                queryString,
                tooltipText,
                0,
                0,
                0,
                0,
                new int[]{tabId}
        ));
    }

    /**
     * Adds a single collocate (node) associated with a tab to the graph under construction.
     *
     * @param id                 collocate (node)
     * @param size               size of the node
     * @param leftRightPosition  left-right position of the node
     * @param tabId              id of the tab the collocate is associated with
     */
    public void addNode(String id, String tooltipText, double size, double shade, double leftRightPosition, int tabId) {
        // Group 1 marks a single-tab collocate, labelled with its id.
        nodes.put(id, new Node(
                id,
                id,
                tooltipText,
                1,
                size,
                shade,
                leftRightPosition,
                new int[]{tabId}
        ));
    }

    /**
     * Adds a shared collocate (node) associated with a tab to the graph under construction.
     *
     * @param id       collocate (node)
     * @param tabId    id of the tab the collocate is associated with
     */
    public void addNodeForSharedCollocate(String id, String tooltipText, int tabId) {
        // Keeps the tab ids of any node already under this id and puts the new tab first, e.g.
        // existing [3, 1] plus tab 5 gives [5, 3, 1]. A repeated tab id is kept twice. The
        // replacing node always gets group 2, zero size, shade and position, and the new tooltip.
        Node existingNode = nodes.get(id);
        int[] tabIds = new int[]{tabId};
        if (existingNode != null) {
            int[] existingTabIds = existingNode.tabIds;
            tabIds = new int[existingTabIds.length + 1];
            tabIds[0] = tabId;
            System.arraycopy(existingTabIds, 0, tabIds, 1, existingTabIds.length);
        }
        nodes.put(id, new Node(
                id,
                id,
                tooltipText,
                2,
                0,
                0,
                0,
                tabIds
        ));
    }

    /**
     * Each node represents a search term, a regular collocate, or a shared collocate.
     * A node is connected to one or more tabs:
     * - A search term has a link to exactly one tab.
     * - A collocate also has a link to exactly one tab.
     * - A shared collocate has a link to the tabs that share the same collocate.
     */
    public static class Node {

        /** node identifier, unique within the graph. */
        public String id;

        /** text label to display for node. */
        public String label;

        public String tooltipText;

        /** the node group. */
        public int group;

        /** the node size value. */
        public double size;
        public double shade;

        public double leftRightPosition;

        /** the ids of the tabs connected to the node. */
        public int[] tabIds;

        public Node(String id, String label, String tooltipText, int group, double size, double shade, double leftRightPosition, int[] tabIds) {
            this.id = id;
            this.label = label;
            this.tooltipText = tooltipText;
            this.group = group;
            this.size = size;
            this.shade = shade;
            this.leftRightPosition = leftRightPosition;
            this.tabIds = tabIds;
        }
    }

    /**
     * A link connects a source node to a target node.
     */
    public static class Link {

        /** pointer to the source node. */
        public String source;

        /** pointer to the target node. */
        public String target;

        /** the strength of the link. */
        public double strength;

        public Link(String source, String target, double strength) {
            this.source = source;
            this.target = target;
            this.strength = strength;
        }
    }

}
