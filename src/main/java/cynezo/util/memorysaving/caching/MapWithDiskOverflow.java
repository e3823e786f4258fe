package cynezo.util.memorysaving.caching;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cynezo.util.CleanerProvider;
import cynezo.util.UncheckedInterruptedException;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.serializer.SerializerJava;

/**
 * A map that transparently overflows to disk when it uses too much memory.
 * <p>
 * Once a batch of entries has been moved to disk, it will remain there until it
 * is removed from the map, even if it later uses very little memory.
 * <p>
 * This is partially mitigated by the {@code promoteEntriesToMemoryOnUse}
 * setting, which is false by default. It copies entries to memory whenever they
 * are read from disk, but they aren't removed from the disk map.
 *
 * @param <K> The type of keys in this map.
 * @param <V> The type of values in this map.
 */
public class MapWithDiskOverflow<K, V> {

    /**
     * The next number to use in the names of disk map files.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

    /**
     * Used to notice when garbage collection is probably happening, which is when the soft
     * references will be enqueued.
     */
    private static final ReferenceQueue<DummyReferent> REFERENCE_QUEUE = new ReferenceQueue<>();

    /**
     * Enqueued references that have not yet been handled.
     */
    private static final List<DummySoftReference> REFERENCES_TO_HANDLE = new ArrayList<>();

    private final Serializer<K> keySerializer;
    private final Serializer<V> valueSerializer;
    private final boolean promoteEntriesToMemoryOnUse;
    private final double batchProportion;
    private final int minimumInMemory;
    private final CleanupProcess cleanupProcess;
    private DB diskDb;
    /**
     * Every disk access is skipped while this is 0, so it must change with every insert into or
     * removal from diskMap.
     */
    private int diskMapSize; // Number of entries in diskMap, tracked separately
    private HTreeMap<K, V> diskMap;
    private Map<K, V> memoryMap;
    private DummySoftReference softReference;
    /**
     * While false, the current reference stays queued instead of being dropped, and the overflow
     * happens on a later call.
     */
    private boolean overflowEnabled = true; // Disabled during forEach or removeIf

    public MapWithDiskOverflow() throws UncheckedInterruptedException {
        this(false);
    }

    public MapWithDiskOverflow(Serializer<K> keySerializer, Serializer<V> valueSerializer) {
        // By default a batch is 10% of the in-memory entries, and at least 1,000 entries are kept
        // in memory.
        this(keySerializer, valueSerializer, false, 0.1, 1_000);
    }

    public MapWithDiskOverflow(boolean promoteEntriesToMemoryOnUse) throws UncheckedInterruptedException {
        this(promoteEntriesToMemoryOnUse, 0.1, 1_000);
    }

    public MapWithDiskOverflow(boolean promoteEntriesToMemoryOnUse,
                               double batchProportion, int minimumInMemory) throws UncheckedInterruptedException {
        this(new SerializerJava(), new SerializerJava(),
             promoteEntriesToMemoryOnUse, batchProportion, minimumInMemory);
    }

    public MapWithDiskOverflow(Serializer<K> keySerializer,
                               Serializer<V> valueSerializer,
                               boolean promoteEntriesToMemoryOnUse,
                               double batchProportion,
                               int minimumInMemory) throws UncheckedInterruptedException, DBException.VolumeIOError {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.promoteEntriesToMemoryOnUse = promoteEntriesToMemoryOnUse;
        this.batchProportion = batchProportion;
        this.minimumInMemory = minimumInMemory;
        // This must exist before setNewDbAndMaps, which stores the new DB in it.
        this.cleanupProcess = new CleanupProcess();
        setNewDbAndMaps();
        // The cleaner gets cleanupProcess, which holds no pointer back to this map, so the map can
        // still become unreachable.
        CleanerProvider.CLEANER.register(this, cleanupProcess);
        // This is created last; it refers to the map only weakly.
        this.softReference = new DummySoftReference(this, REFERENCE_QUEUE);
    }

    /**
     * Close the database when we're no longer reachable, but without having a
     * strong pointer to the map itself.
     */
    private static class CleanupProcess implements Runnable {

        /**
         * This is replaced on every clear, so the cleaner always closes the current DB.
         */
        private DB diskDb;

        @Override
        public void run() {
            diskDb.close();
        }
    }

    public boolean isEmpty() {
        updateSoftReference();
        return memoryMap.size() == 0 && diskMapSize == 0;
    }

    public boolean containsKey(K key) {
        updateSoftReference();
        return memoryMap.containsKey(key) || (diskMapSize > 0 && diskMap.containsKey(key));
    }

    public V get(K key) throws UncheckedInterruptedException, DBException.VolumeIOError {
        updateSoftReference();
        V value = memoryMap.get(key);
        // Null from memory means absent, because put never stores a null value.
        if (value == null && diskMapSize > 0) {
            value = getFromDiskMap(key);
            // The promoted entry also stays on disk. The memory copy shadows it, and remove
            // deletes both.
            if (value != null && promoteEntriesToMemoryOnUse) {
                memoryMap.put(key, value);
            }
        }
        return value;
    }

    public void put(K key, V value) throws UncheckedInterruptedException, DBException.VolumeIOError {
        updateSoftReference();
        if (value == null) {
            // null values are treated as removals
            remove(key);
        } else {
            // Only memory is written. An older disk copy of this key is shadowed because reads
            // check memory first, and it is overwritten when this entry later moves to disk.
            memoryMap.put(key, value);
        }
    }

    public V remove(K key) throws UncheckedInterruptedException, DBException.VolumeIOError {
        updateSoftReference();
        V memoryValue = memoryMap.remove(key);
        V diskValue = removeFromDiskMapIfPresent(key);
        // The memory value is the newer one when both exist.
        return memoryValue == null ? diskValue : memoryValue;
    }

    public void putAll(Map<? extends K, ? extends V> m) throws UncheckedInterruptedException, DBException.VolumeIOError {
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public void clear() throws UncheckedInterruptedException, DBException.VolumeIOError {
        // Closing deletes the DB file, because of fileDeleteAfterClose. The new DB gets a new file
        // name.
        diskDb.close();
        setNewDbAndMaps();
        updateSoftReference();
    }

    /**
     * A key held both in memory and on disk is counted twice.
     */
    public int getSizeOverestimate() {
        return memoryMap.size() + diskMapSize;
    }

    public V getOrDefault(K key, V defaultValue) {
        V value = get(key);
        return value == null ? defaultValue : value;
    }

    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) throws UncheckedInterruptedException, DBException.VolumeIOError {
        V value = get(key);
        // The function gets null for an absent key. If it returns null, the key is removed.
        V newValue = remappingFunction.apply(key, value);
        put(key, newValue);
        return newValue;
    }

    public void forEach(BiConsumer<? super K, ? super V> action) {
        // Disk offloading is disabled during the iteration.
        updateSoftReference();
        // While this is false, no entries move to disk, so memoryMap is never changed by this
        // class during its own iteration.
        overflowEnabled = false;
        AtomicInteger i = new AtomicInteger(0); // Allows us to update the soft reference every 100 calls
        memoryMap.forEach((key, value) -> {
            action.accept(key, value);
            if (i.incrementAndGet() % 100 == 0) updateSoftReference(); // Reset soft reference so we don't overflow too much while iterating
        });
        if (diskMapSize > 0) {
            diskMap.forEach((key, value) -> {
                if (!memoryMap.containsKey(key)) { // To avoid double-processing the same key
                    action.accept(key, value);
                }
                if (i.incrementAndGet() % 100 == 0) updateSoftReference(); // Reset soft reference so we don't overflow too much while iterating
            });
        }
        overflowEnabled = true;
        updateSoftReference(); // Handle references enqueued while overflow was disabled
    }

    public void removeIf(BiPredicate<K, V> filter) {
        // See {@link #forEach}
        updateSoftReference();
        overflowEnabled = false;
        AtomicInteger i = new AtomicInteger(0);
        memoryMap.entrySet().removeIf(entry -> {
            if (i.incrementAndGet() % 100 == 0) updateSoftReference();
            K key = entry.getKey();
            boolean shouldRemove = filter.test(key, entry.getValue());
            if (shouldRemove) {
                // This changes only the disk map, not the memory map being iterated.
                removeFromDiskMapIfPresent(key); // Also remove any copy in the disk map
            }
            return shouldRemove;
        });
        if (diskMapSize > 0) {
            diskMap.entrySet().removeIf(entry -> {
                if (i.incrementAndGet() % 100 == 0) updateSoftReference();
                K key = entry.getKey();
                // Keys that are also in memory were judged in the first pass and kept, so they are
                // kept here as well.
                if (!memoryMap.containsKey(key)) { // To avoid double-processing the same key
                    boolean shouldRemove = filter.test(key, entry.getValue());
                    if (shouldRemove) {
                        // Removing through the entry set goes around removeFromDiskMapIfPresent,
                        // so the count is updated by hand.
                        diskMapSize--;
                    }
                    return shouldRemove;
                } else {
                    return false;
                }
            });
        }
        overflowEnabled = true;
        updateSoftReference();
    }

    @Override
    public boolean equals(Object other) {
        updateSoftReference();
        return other == this; // Identity equality only
    }

    @Override
    public int hashCode() {
        updateSoftReference();
        // No two maps share a DB, so this agrees with identity equality.
        return Objects.hash(diskDb);
    }

    private void setNewDbAndMaps() throws UncheckedInterruptedException, DBException.VolumeIOError {
        // Each DB gets its own file name within the process, e.g. diskOverflowMap0, then
        // diskOverflowMap1.
        int id = NEXT_ID.getAndIncrement();
        String cacheAlias = "diskOverflowMap" + id;
        File diskDbFile = new File(CacheManager.CACHE_DIR, cacheAlias);
        // The file is deleted when the DB closes, and the DB is closed at JVM shutdown if it is
        // still open.
        DBMaker.Maker diskDbMaker = DBMaker.fileDB(diskDbFile).fileDeleteAfterClose().closeOnJvmShutdown();
        if (System.getProperty("os.arch").contains("64")) { // Memory mapped files only on 64-bit systems
            diskDbMaker.fileMmapEnable().cleanerHackEnable();
        }
        try {
            diskDb = diskDbMaker.make();
            // The cleaner now closes this DB instead of the one it replaces.
            cleanupProcess.diskDb = diskDb;
            diskMapSize = 0;
            diskMap = diskDb.<K, V>hashMap("diskMap", keySerializer, valueSerializer).create();
        } catch (DBException.VolumeIOError e) { // Cause may be an interruption
            // A partly created file is not left in the cache directory.
            diskDbFile.delete();
            // An interrupted file channel is reported as an interruption, not as an I/O error.
            if (e.getCause() instanceof ClosedByInterruptException) {
                throw new UncheckedInterruptedException((ClosedByInterruptException) e.getCause());
            } else {
                throw e;
            }
        }
        // The access-ordered LinkedHashMap (third argument true) iterates least recently used
        // entries first, and moveLruEntriesToDisk relies on that. Rebuilding through putAll keeps
        // that order.
        memoryMap = new ShrinkableMap<>(m -> {
            // For example, 1,000 entries with batchProportion 0.1 give (int) (1000 * 1.1 / 0.75) =
            // 1466.
            int initialCapacity = (int) (m.size() * (1.0 + batchProportion) / 0.75); // Room to grow by one batch without resizing
            LinkedHashMap<K, V> linkedHashMap = new LinkedHashMap<K, V>(initialCapacity, 0.75f, true);
            linkedHashMap.putAll(m);
            return linkedHashMap;
        });
    }

    /**
     * Called when the map is used, to reset soft reference and process enqueued references
     */
    private void updateSoftReference() {
        // The queue is processed first, because it may set a new softReference, and that is the
        // one that gets touched.
        processReferenceQueue();
        updateSoftReferenceTimestamp();
    }

    /**
     * Process references in the reference queue and replace the processed references
     */
    private void processReferenceQueue() {
        // Process references on the reference queue
        // Only references of this map, or of maps that no longer exist, are handled here
        List<DummySoftReference> ownReferences = new ArrayList<>();
        // The queue and list are shared by all maps, which may be used from different threads.
        synchronized (REFERENCES_TO_HANDLE) {
            DummySoftReference ref;
            while ((ref = (DummySoftReference) REFERENCE_QUEUE.poll()) != null) {
                REFERENCES_TO_HANDLE.add(ref);
            }
            for (DummySoftReference queuedReference : REFERENCES_TO_HANDLE) {
                MapWithDiskOverflow<?, ?> owner = queuedReference.mapWithDiskOverflowWeakReference.get();
                // References of other live maps stay in the list until their owner's next call.
                // References of maps that were collected are handled here so they can be dropped.
                if (owner == null || owner == this) {
                    ownReferences.add(queuedReference);
                }
            }
        }

        // Handle references and prepare to replace them
        // Replacements are made only after all references have been handled
        List<DummySoftReference> handledReferences = new ArrayList<>();
        // This runs outside the lock because handling can write to disk.
        for (DummySoftReference referenceToHandle : ownReferences) {
            boolean handled = referenceToHandle.handle();
            if (handled) {
                handledReferences.add(referenceToHandle);
            }
        }

        // Remove and replace handled references
        synchronized (REFERENCES_TO_HANDLE) {
            REFERENCES_TO_HANDLE.removeAll(handledReferences);
        }
        // Replacement needs softReference to be null, and handling the current reference sets it
        // to null first.
        for (DummySoftReference softReference : handledReferences) {
            softReference.replace();
        }
    }

    /**
     * Callback to handle enqueued soft references.
     *
     * @param reference The enqueued reference.
     * @return {@code true} if the enqueued reference has been handled, {@code false} if handling is deferred.
     */
    private boolean handleSoftReferenceEnqueue(DummySoftReference reference) {
        if (reference == softReference) { // Only the current reference triggers an overflow
            // Returning false keeps the reference in REFERENCES_TO_HANDLE.
            if (!overflowEnabled) return false;
            // For example, 5,000 entries give min(500, 4000) = 500, and 1,050 entries give
            // min(105, 50) = 50. Below minimumInMemory the result is negative and nothing moves.
            int batchSize = (int)Math.min(memoryMap.size() * batchProportion, memoryMap.size() - minimumInMemory);
            moveLruEntriesToDisk(batchSize);
            // This makes the assertion in createNewSoftReference hold.
            softReference = null;
        }
        return true;
    }

    /**
     * Create the soft reference to use until the next garbage collection.
     */
    private void createNewSoftReference() {
        assert(softReference == null);
        softReference = new DummySoftReference(this, REFERENCE_QUEUE);
    }

    private void moveLruEntriesToDisk(int numberToMove) throws UncheckedInterruptedException, DBException.VolumeIOError {
        if (numberToMove > 0) {
            List<K> keysToRemove = new ArrayList<>(Math.min(numberToMove, memoryMap.size()));
            // Iterating the entry set does not change the access order, so the first entries are
            // still the least recently used.
            memoryMap.entrySet().stream()
                                .limit(numberToMove)
                                .forEach(entry -> {
                                    V oldDiskValue = putInDiskMap(entry.getKey(), entry.getValue());
                                    // A non-null old value means a stale copy was overwritten and
                                    // the count is unchanged.
                                    if (oldDiskValue == null) {
                                        diskMapSize++;
                                    }
                                    // Queue for removal outside of the forEach, as the
                                    // underlying LinkedHashMap can't be modified while
                                    // its entry set is being iterated over
                                    keysToRemove.add(entry.getKey());
                                });
            for (K key : keysToRemove) {
                // Removing entries can make ShrinkableMap rebuild its underlying map.
                memoryMap.remove(key);
            }
        }
    }

    private V getFromDiskMap(K key) throws UncheckedInterruptedException, DBException.VolumeIOError {
        return convertExceptions(() -> diskMap.get(key));
    }

    private V putInDiskMap(K key, V value) throws UncheckedInterruptedException, DBException.VolumeIOError {
        return convertExceptions(() -> diskMap.put(key, value));
    }

    private V removeFromDiskMapIfPresent(K key) throws UncheckedInterruptedException, DBException.VolumeIOError {
        V diskValue = null;
        if (diskMapSize > 0) {
            diskValue = removeFromDiskMap(key);
            if (diskValue != null) {
                diskMapSize--;
            }
        }
        return diskValue;
    }

    private V removeFromDiskMap(K key) throws UncheckedInterruptedException, DBException.VolumeIOError {
        return convertExceptions(() -> diskMap.remove(key));
    }

    /**
     * Runs an action and attempts to convert DB exceptions into unchecked interruption
     * exceptions if appropriate.
     */
    private <T> T convertExceptions(Supplier<T> supplier) throws UncheckedInterruptedException, DBException.VolumeIOError {
        try {
            return supplier.get();
        } catch (DBException.VolumeIOError e) { // Cause may be an interruption
            if (e.getCause() instanceof ClosedByInterruptException) {
                throw new UncheckedInterruptedException((ClosedByInterruptException)e.getCause());
            } else {
                throw e;
            }
        }
    }

    /**
     * Accesses the soft reference so that it counts as recently used.
     */
    private void updateSoftReferenceTimestamp() {
        // In HotSpot, how long a soft reference survives depends on the time since its last get,
        // so this delays overflow of maps in active use.
        softReference.get();
    }

    /**
     * A soft reference with a fake referent. This isn't used for
     * caching, but only to watch when a garbage collection is happening, which is probably
     * a good time to swap a map's oldest entries onto disk.
     */
    private static class DummySoftReference extends SoftReference<DummyReferent> {

        /**
         * This is weak so that neither the reference nor the shared list keeps the map alive,
         * which would stop the cleaner from running.
         */
        private final WeakReference<MapWithDiskOverflow<?, ?>> mapWithDiskOverflowWeakReference;

        /**
         * Creates a new soft reference that refers to {@link DummyReferent},
         * watched by the given reference queue
         *
         * @param mapWithDiskOverflow The map this object is associated with.
         * @param referenceQueue The reference queue to watch for soft references to this object.
         */
        public DummySoftReference(final MapWithDiskOverflow<?, ?> mapWithDiskOverflow, final ReferenceQueue<? super DummyReferent> referenceQueue) {
            // Nothing else refers to the new referent, so the GC may clear this reference when
            // memory is short, and that enqueues it.
            super(new DummyReferent(), referenceQueue);
            this.mapWithDiskOverflowWeakReference = new WeakReference<>(mapWithDiskOverflow);
        }

        /**
         * Handles an enqueued reference.
         *
         * @return {@code true} if the object should be replaced, {@code false} otherwise.
         */
        public boolean handle() {
            MapWithDiskOverflow<?, ?> map = mapWithDiskOverflowWeakReference.get();
            if (map != null) {
                return map.handleSoftReferenceEnqueue(this);
            }
            // The map is gone, so there is nothing to defer and the reference is dropped.
            return true;
        }

        /**
         * Replaces the old soft reference with a new one.
         */
        public void replace() {
            doToMap(MapWithDiskOverflow::createNewSoftReference);
        }

        private void doToMap(Consumer<MapWithDiskOverflow<?, ?>> action) {
            MapWithDiskOverflow<?, ?> mapWithDiskOverflow = mapWithDiskOverflowWeakReference.get();
            if (mapWithDiskOverflow != null) {
                action.accept(mapWithDiskOverflow);
            }
        }
    }

    /**
     * An empty class used to allow a MapWithDiskOverflow to create a soft reference
     * probing for garbage collections without reserving much memory.
     */
    private static class DummyReferent {}
}
