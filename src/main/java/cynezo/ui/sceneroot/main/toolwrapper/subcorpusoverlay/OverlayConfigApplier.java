/*
 * Turns the elements, attributes and values found in a corpus into the ordered lists, labels and
 * types a subcorpus overlay shows, guided by an optional OverlayConfig. Without a config, elements
 * are ordered by attribute count and attributes by value count, names serve as labels and every
 * attribute counts as STRING. With a config, only the elements and attributes it names are kept,
 * in its order, and its labels, types and move-to-beginning or move-to-end lists apply. Within
 * each attribute, values are sorted numerically when all parse as numbers, otherwise by US
 * collation, before the configured moves.
 */
package cynezo.ui.sceneroot.main.toolwrapper.subcorpusoverlay;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import cynezo.corpus.AttributeValueTree;
import cynezo.util.collection.CollectionUtil;

public class OverlayConfigApplier
{
    /**
     * A fixed US collator orders text by language rules rather than raw char codes, and gives the
     * same order on any system locale.
     */
    private final Collator collator = Collator.getInstance(Locale.US);
    private final OverlayConfig overlayConfig;

    public OverlayConfigApplier(OverlayConfig overlayConfig)
    {
        this.overlayConfig = overlayConfig;
    }

    public List<String> filterAndReorder(String elementName, String attributeName, List<String> strings)
    {
        // Wraps the single list in a one-element, one-attribute tree so it goes through the same
        // filtering and sorting. If the config drops that element or attribute, the empty result
        // makes the index lookup fail and null is returned.
        AttributeValueTree stringsAsTree = new AttributeValueTree(Map.of(elementName, Map.of(attributeName, strings)));
        try {
            return filterAndReorder(stringsAsTree).get(0).getValue().get(0).getValue();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public List<Map.Entry<String, List<Map.Entry<String, List<String>>>>> filterAndReorder(
        AttributeValueTree attributeValueTree)
    {
        // Names and their order come from filterAndReorderAttributes; values are then fetched from
        // the tree and sorted per attribute.
        List<Map.Entry<String, List<String>>> filteredAndReorderedAttributes =
            filterAndReorderAttributes(attributeValueTree);

        return CollectionUtil.map(filteredAndReorderedAttributes, entry -> {
            String elementName = entry.getKey();

            List<Map.Entry<String, List<String>>> attributeEntries = new ArrayList<>();
            for (String attributeName : entry.getValue()) {
                List<String> sortedValues = sortValues(attributeValueTree.getValues(elementName, attributeName),
                    elementName, attributeName);
                attributeEntries.add(Map.entry(attributeName, sortedValues));
            }

            return Map.entry(elementName, attributeEntries);
        });
    }

    public List<Map.Entry<String, List<String>>> filterAndReorderAttributes(AttributeValueTree attributeValueTree)
    {
        List<Map.Entry<String, Map<String, List<String>>>> elementEntries =
            filterAndReorderElements(attributeValueTree.getElementEntries());

        List<Map.Entry<String, List<String>>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> elementEntry : elementEntries) {
            String elementName = elementEntry.getKey();
            Map<String, List<String>> attributeMap = elementEntry.getValue();

            List<Map.Entry<String, List<String>>> attributeEntries =
                filterAndReorderAttributes(elementName, attributeMap.entrySet());
            // Only attribute names are returned here; filterAndReorder looks the values up again
            // from the tree.
            result.add(Map.entry(elementName, CollectionUtil.map(attributeEntries, Map.Entry::getKey)));
        }
        return result;
    }

    public String getElementLabel(String elementName)
    {
        // With a config, the element is expected to be present in it, because the lookup result is
        // used directly. A missing label falls back to the element name.
        if (overlayConfig == null) {
            return elementName;
        }
        String elementLabel = overlayConfig.getElementConfig(elementName).getLabel();
        if (elementLabel == null) {
            elementLabel = elementName;
        }
        return elementLabel;
    }

    public String getAttributeLabel(String elementName, String attributeName)
    {
        if (overlayConfig == null) {
            return attributeName;
        }
        String attributeLabel = overlayConfig.getElementConfig(elementName).getAttributeConfig(attributeName)
            .getLabel();
        if (attributeLabel == null) {
            attributeLabel = attributeName;
        }
        return attributeLabel;
    }

    public AttributeType getAttributeType(String elementName, String attributeName)
    {
        // A missing config and an unset type both mean STRING.
        if (overlayConfig == null) {
            return AttributeType.STRING;
        }
        AttributeType attributeType = overlayConfig.getElementConfig(elementName).getAttributeConfig(attributeName)
            .getType();
        if (attributeType == null) {
            attributeType = AttributeType.STRING;
        }
        return attributeType;
    }

    private List<Map.Entry<String, Map<String, List<String>>>> filterAndReorderElements(
        Set<Map.Entry<String, Map<String, List<String>>>> elementEntries)
    {
        // Without a config, elements with more attributes come first; for example, one with 3
        // attributes precedes one with 1.
        if (overlayConfig == null) {
            return elementEntries.stream()
                .sorted(Comparator.comparingInt(entry -> -entry.getValue().size()))
                .collect(Collectors.toList());
        }

        List<ElementConfig> elementConfigs = overlayConfig.getElementConfigs();
        return filterAndReorderEntries(elementEntries, elementConfigs);
    }

    private List<Map.Entry<String, List<String>>> filterAndReorderAttributes(
        String elementName, Set<Map.Entry<String, List<String>>> attributeEntries)
    {
        if (overlayConfig == null) {
            // Without a config, attributes with fewer values come first; for example, one with 2
            // values precedes one with 40.
            return attributeEntries.stream()
                .sorted(Comparator.comparingInt(entry -> entry.getValue().size()))
                .collect(Collectors.toList());
        }

        List<AttributeConfig> attributeConfigs = overlayConfig.getElementConfig(elementName).getAttributeConfigs();
        return filterAndReorderEntries(attributeEntries, attributeConfigs);
    }

    /**
     * Output follows config order, not input order. Entries with no matching config name are
     * dropped, and a name listed twice adds its entry twice. The cost is configs times entries.
     */
    private <T, U extends OverlayConfigPiece> List<Map.Entry<String, T>> filterAndReorderEntries(
        Collection<Map.Entry<String, T>> entries, List<U> configs)
    {
        List<Map.Entry<String, T>> result = new ArrayList<>();
        for (OverlayConfigPiece config : configs) {
            String configName = config.getName();
            entries.forEach(entry -> {
                if (entry.getKey().equals(configName)) {
                    result.add(entry);
                }
            });
        }
        return result;
    }

    private List<String> sortValues(List<String> values, String elementName, String attributeName)
    {
        // If all values are numbers, sort numerically
        try {
            // Double.parseDouble throws on any non-numeric value, which switches the whole list to
            // text order. For example, 10, 9, 2 sorts to 2, 9, 10, but adding "n/a" gives
            // collation order for all values.
            values = values.stream()
                .sorted(Comparator.comparingDouble(Double::parseDouble))
                .collect(Collectors.toList());
        // Otherwise sort by US locale collation
        } catch (NumberFormatException e) {
            // Each string is converted to a collation key once, so comparisons during the sort do
            // not repeat the collation work.
            values = values.stream()
                .map(collator::getCollationKey)
                .sorted()
                .map(CollationKey::getSourceString)
                .collect(Collectors.toList());
        }

        return moveSpecialValues(values, elementName, attributeName);
    }

    private List<String> moveSpecialValues(List<String> values, String elementName, String attributeName)
    {
        if (overlayConfig == null) {
            return values;
        }

        // Beginning moves run before end moves, so a value in both lists ends up at the end. For
        // example, values a, b, c, d with beginning list d, x and end list a give d, b, c, a; x is
        // absent and is ignored.
        moveSpecialValuesToBeginning(values, elementName, attributeName);
        moveSpecialValuesToEnd(values, elementName, attributeName);

        return values;
    }

    private void moveSpecialValuesToBeginning(List<String> values, String elementName, String attributeName)
    {
        List<String> valuesToMove = overlayConfig.getElementConfig(elementName).getAttributeConfig(attributeName)
            .getMoveToBeginning();
        List<String> removedValues = removeValues(valuesToMove, values);
        // Moved values keep their configured order at the front.
        values.addAll(0, removedValues);
    }

    private void moveSpecialValuesToEnd(List<String> values, String elementName, String attributeName)
    {
        List<String> valuesToMove = overlayConfig.getElementConfig(elementName).getAttributeConfig(attributeName)
            .getMoveToEnd();
        List<String> removedValues = removeValues(valuesToMove, values);
        values.addAll(removedValues);
    }

    /**
     * Removes the first occurrence of each listed value that is present and returns those values
     * in list order. A null list moves nothing.
     */
    private List<String> removeValues(List<String> valuesToRemove, List<String> allValues)
    {
        if (valuesToRemove == null) {
            return new ArrayList<>();
        }

        List<String> removedValues = new ArrayList<>();
        for (String valueToRemove : valuesToRemove) {
            if (allValues.remove(valueToRemove)) {
                removedValues.add(valueToRemove);
            }
        }
        return removedValues;
    }
}
