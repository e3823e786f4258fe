package cynezo.util.memorysaving.caching;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper for a MapWithDiskOverflow object that implements the Map interface.
 * This allows MapWithDiskOverflow objects to be used with APIs that require the Map
 * interface. However, it doesn't implement all Map methods; the others throw
 * {@link UnsupportedOperationException} for performance reasons.
 *
 * @param <K> The type of keys in this map.
 * @param <V> The type of values in this map.
 */
public class MapWrapperForMapWithDiskOverflow<K, V> implements Map<K, V> {

    private final MapWithDiskOverflow<K, V> mapWithDiskOverflow;

    public MapWrapperForMapWithDiskOverflow(MapWithDiskOverflow<K, V> mapWithDiskOverflow) {
        this.mapWithDiskOverflow = mapWithDiskOverflow;
    }

    @Override
    public int size() {
        // The exact count is unknown because a key may be held both in memory and on disk.
        // getSizeOverestimate counts such keys twice.
        throw new UnsupportedOperationException(
                "MapWithDiskOverflow doesn't support this method for performance reasons.");
    }

    @Override
    public boolean isEmpty() {
        return mapWithDiskOverflow.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // The cast is unchecked, so a key of another type is passed to the lookup as it is.
        return mapWithDiskOverflow.containsKey((K)key);
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException(
                "MapWithDiskOverflow doesn't support this method for performance reasons.");
    }

    @Override
    public V get(Object key) {
        // This can throw UncheckedInterruptedException or DBException.VolumeIOError even though
        // the Map signature does not declare them.
        return mapWithDiskOverflow.get((K)key);
    }

    /**
     * Associates the specified value with the specified key in this map.
     * @return Always {@code null}; the previous value isn't returned.
     */
    @Override
    public V put(K key, V value) {
        // A null value removes the key, as in MapWithDiskOverflow.put.
        mapWithDiskOverflow.put(key, value);
        return null;
    }

    @Override
    public V remove(Object key) {
        // This returns the in-memory value when present, otherwise the value removed from disk.
        return mapWithDiskOverflow.remove((K)key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        mapWithDiskOverflow.putAll(m);
    }

    @Override
    public void clear() {
        mapWithDiskOverflow.clear();
    }

    @Override
    public Set<K> keySet() {
        throw new UnsupportedOperationException("MapWithDiskOverflow doesn't support this method for performance reasons.");
    }

    @Override
    public Collection<V> values() {
        throw new UnsupportedOperationException("MapWithDiskOverflow doesn't support this method for performance reasons.");
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException("MapWithDiskOverflow doesn't support this method for performance reasons.");
    }
}
