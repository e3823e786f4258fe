package cynezo.corpus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import cynezo.ir.search.indexsearch.query.Attribute;
import cynezo.ir.search.indexsearch.query.ElementQuery;

/**
 * A class for storing a mapping of elements, each of which will be associated with zero, one or more attributes,
 * each of which are in turn associated with one or more String values. For instance, consider the following representation,
 * approximating an XML corpus or index:
 * <pre>
 *     &lt;corpus&gt;
 *         &lt;body id=article&gt;
 *             &lt;p region="nw"&gt;text&lt;/p&gt;
 *         &lt;/body&gt;
 *         &lt;div correctness="true" province="Lancaster" country="UK"&gt;
 *             correctly labelled text
 *         &lt;/div&gt;
 *         &lt;div correctness="false" province="" country="UK"&gt;
 *             wrongly labelled text
 *         &lt;/div&gt;
 *         &lt;p documentId="0001" region="nw"&gt;text
 *     &lt;/corpus&gt;
 * </pre>
 * In this example, {@code corpus}, {@code body}, {@code p} and {@code div} would all be elements.
 * For {@code p}, it would have two associated attributes, {@code region} and {@code documentId}.
 * {@code region} would be associated with the value {@code nw} and {@code documentId} with the value {@code 0001}.
 */
public class AttributeValueTree {
    /**
     * Element name to attribute name to values. put and add keep each value list free of
     * duplicates; the map and line constructors do not enforce this.
     */
    private final Map<String, Map<String, List<String>>> elementMap;

    public AttributeValueTree() {
        elementMap = new HashMap<>();
    }

    /**
     * Stores the given map itself, not a copy, so later changes through either reference are
     * shared.
     */
    public AttributeValueTree(final Map<String, Map<String, List<String>>> elementMap) {
        this.elementMap = elementMap;
    }

    /**
     * Copy constructor
     */
    public AttributeValueTree(final AttributeValueTree attributeValues) {
        // Rebuilds every value through put, so the copy shares no nested map or list with the
        // source, and duplicate values collapse to one.
        this();
        for (final Map.Entry<String, Map<String, List<String>>> elementEntry : attributeValues.getElementEntries()) {
            for (final Map.Entry<String, List<String>> attributeEntry : elementEntry.getValue().entrySet()) {
                for (final String value : attributeEntry.getValue()) {
                    put(elementEntry.getKey(), attributeEntry.getKey(), value);
                }
            }
        }
    }


    /**
     * Each line needs at least two tab-separated fields, otherwise lineParts[1] throws; an empty
     * line fails too. A repeated element and attribute pair replaces earlier values instead of
     * merging them.
     */
    public AttributeValueTree(final List<String> linesToParse) {
        elementMap = new HashMap<>();

        /* Expect lines of the format:
         * ELEMENT_NAME \t ATTRIBUTE_NAME \t ATTRIBUTE_VALUES...
         */
        for (final String line : linesToParse) {
            // parse
            final String[] lineParts = line.split("\t");
            final Map<String, List<String>> mapForElement = elementMap.computeIfAbsent(lineParts[0], elementName -> new HashMap<>());
            // Fields from index 2 on, e.g. "p\tregion\tnw\tse" gives p, region, [nw, se]. A
            // two-field line gives an empty list. split drops trailing empty fields, and
            // duplicates within a line are kept.
            final List<String> values = Arrays.stream(lineParts, 2, lineParts.length).collect(Collectors.toList());
            // add
            mapForElement.put(lineParts[1], values);
        }
    }

    /**
     * @return The data in this object represented by a {@link Map}.
     */
    public Map<String, Map<String, List<String>>> asMap() {
        // Live backing map; edits through it bypass the duplicate check in put.
        return elementMap;
    }

    /**
     * @return A Set of all entries in the element maps
     */
    public Set<Map.Entry<String, Map<String, List<String>>>> getElementEntries() {
        return elementMap.entrySet();
    }

    /**
     * @return The attribute map nested under the given element
     */
    public Map<String, List<String>> getAttributeMap(final String elementName) {
        // Null when the element is absent; otherwise the live nested map.
        return elementMap.get(elementName);
    }

    /**
     * @return All the values associated with the attribute
     */
    public List<String> getValues(final String elementName, final String attributeName) {
        final Map<String, List<String>> attributeMap = getAttributeMap(elementName);
        if (attributeMap == null) {
            return new ArrayList<>();
        }

        final List<String> values = attributeMap.get(attributeName);
        // Always a fresh list, never null, so callers may modify it without affecting the tree.
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * @return True if the backing data structure is empty
     */
    public boolean isEmpty() {
        // add can leave an element with no attributes, and such an element still makes this false.
        return elementMap.isEmpty();
    }

    /**
     * @return True if the backing data contains an element matching the argument
     */
    public boolean contains(final String elementName) {
        return elementMap.containsKey(elementName);
    }

    /**
     * @return True if the backing data contains an attribute for the given element
     */
    public boolean contains(final String elementName, final String attributeName) {
        final Map<String, List<String>> attributesForElement = elementMap.get(elementName);
        if (attributesForElement != null) {
            return attributesForElement.containsKey(attributeName);
        }
        return false;
    }

    /**
     * @return True if the backing data contains an attribute value for the given attribute name/element combination
     */
    public boolean contains(final String elementName, final String attributeName, final String attributeValue) {
        final Map<String, List<String>> attributesForElement = elementMap.get(elementName);
        if (attributesForElement != null) {
            final List<String> valuesForAttribute = attributesForElement.get(attributeName);
            if (valuesForAttribute != null) {
                return valuesForAttribute.contains(attributeValue);
            }
        }
        return false;
    }

    /**
     * Adds the value to the given element's attribute, unless it is already present
     */
    public void put(final String elementName, final String attributeName, final String attributeValue) {
        final Map<String, List<String>> attributesForElement = elementMap.computeIfAbsent(elementName, elemName -> new HashMap<>());
        final List<String> valuesForAttribute = attributesForElement.computeIfAbsent(attributeName, attrName -> new ArrayList<>());
        // The linear contains check keeps values unique and in insertion order.
        if (!valuesForAttribute.contains(attributeValue)) {
            valuesForAttribute.add(attributeValue);
        }
    }

    /**
     * Removes the mapping from the given combination of element, attribute and value
     */
    public void remove(final String elementName, final String attributeName, final String attributeValue) {
        final Map<String, List<String>> attributesForElement = elementMap.get(elementName);
        if (attributesForElement != null) {
            final List<String> valuesForAttribute = attributesForElement.get(attributeName);
            if (valuesForAttribute != null) {
                // Removes one equal value. Emptied attribute and element entries are pruned so the
                // contains checks turn false once nothing remains.
                valuesForAttribute.remove(attributeValue);
                if (valuesForAttribute.isEmpty()) {
                    attributesForElement.remove(attributeName);
                    if (attributesForElement.isEmpty()) {
                        elementMap.remove(elementName);
                    }
                }
            }
        }
    }

    /**
     * Removes the given attribute and all its values from the given element
     */
    public void remove(final String elementName, final String attributeName) {
        final Map<String, List<String>> attributesForElement = elementMap.get(elementName);
        if (attributesForElement != null) {
            attributesForElement.remove(attributeName);
            if (attributesForElement.isEmpty()) {
                elementMap.remove(elementName);
            }
        }
    }

    /**
     * Inserts the mappings in the given {@link AttributeValueTree} which are not already present in this one
     */
    public void add(final AttributeValueTree other) {
        for (final Map.Entry<String, Map<String, List<String>>> entry : other.getElementEntries()) {
            final String keyToAdd = entry.getKey();
            final Map<String, List<String>> mapToAdd = entry.getValue();

            // Creates the element entry even when the other tree maps it to no attributes.
            final Map<String, List<String>> initialMap = elementMap.computeIfAbsent(keyToAdd, key -> new HashMap<>());
            addToMap(initialMap, mapToAdd);
        }
    }

    public List<ElementQuery> getElementQueries() {
        final List<ElementQuery> elementQueries = new ArrayList<>(elementMap.size());
        for (final Map.Entry<String, Map<String, List<String>>> elementAttributes : getElementEntries()) {
            // Names and values are regex-quoted so characters such as '.' match literally. Values
            // become alternatives, e.g. [a.b, c] gives "\Qa.b\E|\Qc\E". An attribute with no
            // values gets an empty pattern.
            final ElementQuery elementQuery = new ElementQuery(Pattern.quote(elementAttributes.getKey()), ElementQuery.Type.WHOLE_ELEMENT);

            for (final Map.Entry<String, List<String>> attributeAndValues : elementAttributes.getValue().entrySet()) {
                final String attributeName = attributeAndValues.getKey();
                final String value = attributeAndValues.getValue().stream().map(Pattern::quote).collect(Collectors.joining("|"));
                elementQuery.addAttribute(new Attribute(attributeName, value));
            }

            elementQueries.add(elementQuery);
        }
        return elementQueries;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final AttributeValueTree otherTree = (AttributeValueTree) other;
        // Compares nested lists, so the same values in a different order are not equal.
        return elementMap.equals(otherTree.elementMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elementMap);
    }

    @Override
    public String toString() {
        // One line per element and attribute, in the tab-separated form the list constructor
        // parses. Order follows HashMap iteration and is unspecified.
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Map.Entry<String, Map<String, List<String>>> elementAttributes : getElementEntries()) {
            final String elementName = elementAttributes.getKey();
            for (final Map.Entry<String, List<String>> attributeAndValues : elementAttributes.getValue().entrySet()) {
                final String attributeName = attributeAndValues.getKey();
                final List<String> values = attributeAndValues.getValue();
                stringBuilder.append(elementName)
                        .append("\t")
                        .append(attributeName)
                        .append("\t")
                        .append(String.join("\t", values))
                        .append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Appends only values not already present, keeping the existing order.
     */
    private void addToMap(final Map<String, List<String>> initialMap, final Map<String, List<String>> mapToAdd) {
        for (final Map.Entry<String, List<String>> entry : mapToAdd.entrySet()) {
            final String keyToAdd = entry.getKey();
            final List<String> valuesToAdd = entry.getValue();

            final List<String> initialValues = initialMap.computeIfAbsent(keyToAdd, key -> new ArrayList<>());
            for (final String item : valuesToAdd) {
                if (!initialValues.contains(item)) {
                    initialValues.add(item);
                }
            }
        }
    }
}
