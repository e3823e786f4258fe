/*
 * Wraps a map whose storage does not shrink after removals, and rebuilds it through the supplied
 * constructor function once the entry count falls below a fraction of its peak. Each operation
 * updates the peak size seen since the last rebuild. Reads check before delegating and writes
 * check after. The constructor function receives the current map and returns the replacement
 * filled with its entries; at creation and on clear it is given an empty HashMap. Key and entry
 * views read whichever map is current, so they stay backed by this object across rebuilds.
 */
package cynezo.util.memorysaving.caching;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A wrapper for map types whose internal size can keep growing after items are removed.
 * This class reconstructs the underlying map if utilization drops too much, so the
 * unused capacity is released.
 *
 * @param <K> The type of keys in this map.
 * @param <V> The type of values in this map.
 */
public class ShrinkableMap<K, V> implements Map<K, V> {

    private final Function<Map<K, V>, Map<K, V>> mapConstructor;
    /**
     * At 0 or below, no rebuild ever happens, since a size is never negative.
     */
    private final double minimumUtilization;
    private Map<K, V> map;
    /**
     * Largest entry count seen since the last rebuild or clear; after a rebuild it resets to the
     * new map's size.
     */
    private int maxSizeSinceShrink;

    public ShrinkableMap(Function<Map<K, V>, Map<K, V>> mapConstructor) {
        this(mapConstructor, 0.7);
    }

    public ShrinkableMap(Function<Map<K, V>, Map<K, V>> mapConstructor, double minimumUtilization) {
        this.mapConstructor = mapConstructor;
        this.minimumUtilization = minimumUtilization;
        this.map = mapConstructor.apply(new HashMap<K, V>());
        this.maxSizeSinceShrink = map.size();
    }

    @Override
    public int size() {
        shrinkIfNecessary();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        shrinkIfNecessary();
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        shrinkIfNecessary();
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        shrinkIfNecessary();
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        shrinkIfNecessary();
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        V oldValue = map.put(key, value);
        shrinkIfNecessary();
        return oldValue;
    }

    @Override
    public V remove(Object key) {
        // The check runs after the removal so that the reduced size is the one compared with the
        // peak.
        V oldValue = map.remove(key);
        shrinkIfNecessary();
        return oldValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        map.putAll(m);
        shrinkIfNecessary();
    }

    @Override
    public void clear() {
        // A fresh map replaces the old one instead of emptying it, so the old storage is dropped
        // at once.
        this.map = mapConstructor.apply(new HashMap<K, V>());
        this.maxSizeSinceShrink = map.size();
    }

    @Override
    public Set<K> keySet() {
        shrinkIfNecessary();
        return viewOfCurrentMap(Map::keySet);
    }

    @Override
    public Collection<V> values() {
        shrinkIfNecessary();
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                return map.values().iterator();
            }

            @Override
            public int size() {
                return map.size();
            }

            @Override
            public boolean contains(Object o) {
                return map.containsValue(o);
            }
        };
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        shrinkIfNecessary();
        return viewOfCurrentMap(Map::entrySet);
    }

    /**
     * A set view that reads the given set of whichever map is current, so that it stays backed by this map after a
     * shrink replaces the underlying one.
     */
    private <T> Set<T> viewOfCurrentMap(Function<Map<K, V>, Set<T>> setOfMap) {
        return new AbstractSet<T>() {
            @Override
            public Iterator<T> iterator() {
                // The set is looked up on each call, but an iterator already handed out keeps
                // walking the map that was current when it was created.
                return setOfMap.apply(map).iterator();
            }

            @Override
            public int size() {
                return map.size();
            }

            @Override
            public boolean contains(Object o) {
                return setOfMap.apply(map).contains(o);
            }

            @Override
            public boolean remove(Object o) {
                return setOfMap.apply(map).remove(o);
            }
        };
    }

    private void shrinkIfNecessary() {
        maxSizeSinceShrink = Math.max(maxSizeSinceShrink, map.size());
        // Example: with 0.7 and a peak of 10, the threshold is 7, so a size of 6 triggers a
        // rebuild; an empty map never does, since 0 < 0 is false.
        if (map.size() < minimumUtilization * maxSizeSinceShrink) {
            shrink();
        }
    }

    private void shrink() {
        // The old map is passed in so the constructor can copy its entries; afterwards this object
        // no longer refers to the old map.
        map = mapConstructor.apply(map);
        maxSizeSinceShrink = map.size();
    }
}
