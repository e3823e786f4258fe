package cynezo.util.collection;

import java.io.File;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cynezo.preferences.PreferencesManager;
import cynezo.util.CleanerProvider;
import cynezo.util.memorysaving.caching.CacheManager;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.IndexTreeList;
import org.mapdb.Serializer;

/**
 * A list that keeps its first items in memory (as many as the disk caching preference's "max items before caching")
 * and the rest on disk, in a MapDB file in the {@link CacheManager#CACHE_DIR cache directory}. Items read from disk
 * are deserialized copies.
 *
 * @param <E> The type of items in this list.
 */
public class CachingList<E extends Serializable> extends AbstractList<E> implements RandomAccess {

    /**
     * The next number to use in the names of disk list files.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

    /**
     * The open disk databases of all caching lists, closed (and so deleted) by {@link #destroyCaches()}.
     */
    private static final Set<DB> DISK_DBS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Read once, when the list is made. A later change to the preference affects only new lists.
     */
    private final int maxItemsInMemory = PreferencesManager.getDiskCaching().getMaxItemsBeforeCaching();
    private final CleanupProcess cleanupProcess = new CleanupProcess();
    private List<E> memoryList; // The first items; only full when diskList is not empty
    private DB diskDb;
    private IndexTreeList<E> diskList; // The items after those in memoryList

    public CachingList() {
        setNewDbAndLists();
        CleanerProvider.CLEANER.register(this, cleanupProcess);
    }

    /**
     * Takes over the given list's storage. moveToNewListAndClear then gives that list new storage,
     * so the two never share a database.
     */
    private CachingList(CachingList<E> listToEmpty) {
        memoryList = listToEmpty.memoryList;
        diskDb = listToEmpty.diskDb;
        diskList = listToEmpty.diskList;
        // The cleaner action holds only the database, because a reference to this list would keep
        // the list reachable.
        cleanupProcess.diskDb = diskDb;
        CleanerProvider.CLEANER.register(this, cleanupProcess);
    }

    /**
     * Closes and deletes the disk caches of all caching lists. To be called when the application exits.
     */
    public static void destroyCaches() {
        // Iterating a synchronized set requires holding its lock.
        synchronized (DISK_DBS) {
            DISK_DBS.forEach(DB::close);
            DISK_DBS.clear();
        }
    }

    /**
     * Moves all items to a new list, without copying them, and leaves this list empty.
     *
     * @return The new list, with the items this list had.
     */
    public CachingList<E> moveToNewListAndClear() {
        CachingList<E> newList = new CachingList<>(this);
        setNewDbAndLists();
        return newList;
    }

    @Override
    public E get(int index) {
        // E.g. with 3 items in memory, index 4 is disk index 1.
        return index < memoryList.size() ? memoryList.get(index) : diskList.get(index - memoryList.size());
    }

    @Override
    public int size() {
        return memoryList.size() + diskList.size();
    }

    @Override
    public E set(int index, E element) {
        return index < memoryList.size()
               ? memoryList.set(index, element)
               : diskList.set(index - memoryList.size(), element);
    }

    @Override
    public void add(int index, E element) {
        if (index <= memoryList.size()) {
            memoryList.add(index, element);
            if (memoryList.size() > maxItemsInMemory) {
                // The overflowing last memory item becomes the first disk item, which keeps memory
                // full before the disk is used. E.g. with max 2, adding x at 0 to [a, b] leaves
                // [x, a] in memory and puts b first on disk.
                addToDiskList(0, memoryList.remove(memoryList.size() - 1));
            }
        } else {
            addToDiskList(index - memoryList.size(), element);
        }
        modCount++;
    }

    private void addToDiskList(int diskIndex, E element) {
        // The disk list only accepts indexes of existing items for insertion
        if (diskIndex == diskList.size()) {
            diskList.add(element);
        } else {
            diskList.add(diskIndex, element);
        }
    }

    @Override
    public E remove(int index) {
        E removed;
        if (index < memoryList.size()) {
            removed = memoryList.remove(index);
            if (!diskList.isEmpty()) {
                // Refills memory from the front of the disk list, so memory stays full while the
                // disk holds items.
                memoryList.add(diskList.remove(0));
            }
        } else {
            removed = diskList.remove(index - memoryList.size());
        }
        modCount++;
        return removed;
    }

    @Override
    public void clear() {
        memoryList.clear();
        diskList.clear();
        modCount++;
    }

    private void setNewDbAndLists() {
        // Each database gets its own file name within this run, e.g. cachingList0, cachingList1.
        File diskDbFile = new File(CacheManager.CACHE_DIR, "cachingList" + NEXT_ID.getAndIncrement());
        // The file is deleted when the database closes, and the database is closed at JVM shutdown
        // if it is still open.
        diskDb = DBMaker.fileDB(diskDbFile).fileDeleteAfterClose().closeOnJvmShutdown().make();
        DISK_DBS.add(diskDb);
        cleanupProcess.diskDb = diskDb;
        memoryList = new ArrayList<>();
        // Items are stored with Java serialization, so each disk read returns a new copy.
        diskList = diskDb.indexTreeList("diskList", (Serializer<E>) Serializer.JAVA).create();
    }

    /**
     * Closes the disk database when the list is no longer reachable, without a strong reference to the list itself.
     */
    private static class CleanupProcess implements Runnable {

        private DB diskDb;

        @Override
        public void run() {
            diskDb.close();
        }
    }
}
