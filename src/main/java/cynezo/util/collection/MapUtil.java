package cynezo.util.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.util.Pair;

public class MapUtil {

    /**
     * Creates a new map given the pairs provided.
     */
    @SafeVarargs
    public static <K ,V> Map<K, V> mapOf(Pair<K, V>... entries) {
        Map<K, V> map = new HashMap<>();
        MapUtil.putAll(map, Pair::getKey, Pair::getValue, entries);
        return map;
    }

    /**
     * Puts all the elements in collection into the map using the key function + value function.
     */
    public static <K, V, E> void putAll(Map<K, V> map, Collection<E> collection, Function<E, K> keyFunction, Function<E, V> valueFunction) {
        // Elements with equal keys overwrite, so the last one wins. The key function is applied
        // before the value function for each element.
        collection.forEach(element -> map.put(keyFunction.apply(element), valueFunction.apply(element)));
    }

    /**
     * Puts all the entries given into the map using the key function + value function.
     */
    @SafeVarargs
    public static <K, V, E> void putAll(Map<K, V> map, Function<E, K> keyFunction, Function<E, V> valueFunction, E... entries) {
        // Entries are put in array order, so a later pair with a repeated key replaces the earlier
        // one.
        Arrays.stream(entries).forEach(element -> map.put(keyFunction.apply(element), valueFunction.apply(element)));
    }
}
