package cynezo.util;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * An implementation of a {@link java.util.Set} that efficiently adds and removes from the first position.
 * This essentially consists of a {@link TreeSet} that can be `hacked' to be one member larger.
 * When a smaller item (by the TreeSet's comparator) than anything in the set is added,
 * it is put into {@link #optionalHead} instead of {@link #treeSet};
 * if {@link #optionalHead} was already occupied, its previous item is moved into {@link #treeSet}.
 * If an item is removed from the front of the set when {@link #optionalHead} is occupied,
 * then it just makes the value in {@link #optionalHead} empty, bypassing the need for modifying {@link #treeSet}.
 * Any other added item is inserted directly into {@link #treeSet}.
 *
 * @param <E> The type of the items stored in the sorted set.
 */
public class HeadReplacementTreeSet<E> extends AbstractSet<E> {

    /**
     * Invariant: when optionalHead is present, it is strictly smaller than every element of
     * treeSet, so it is always the set's first element.
     */
    private final TreeSet<E> treeSet;
    private final Comparator<E> comparator;
    private Optional<E> optionalHead = Optional.empty();

    public HeadReplacementTreeSet(Comparator<E> comparator) {
        this.treeSet = new TreeSet<>(comparator);
        this.comparator = comparator;
    }

    /**
     * Returns null when both the head slot and the tree are empty.
     */
    public E pollFirst() {
        if (optionalHead.isPresent()) {
            E first = optionalHead.get();
            optionalHead = Optional.empty();
            return first;
        }

        return treeSet.pollFirst();
    }

    @Override
    public boolean add(E e) {
        if (optionalHead.isPresent()) {
            int comparison = comparator.compare(e, optionalHead.get());
            if (comparison == 0) { // e equals current head
                return false; // don't add duplicate
            }

            if (comparison < 0) { // new first item
                // The old head is larger than e, so moving it into the tree keeps the invariant.
                treeSet.add(optionalHead.get()); // needs to be stored in set
                optionalHead = Optional.of(e); // new highest priority item
                return true;
            }

            // Otherwise there's already something ahead of e
            return treeSet.add(e);
        }

        // optionalHead is not yet used

        if (treeSet.isEmpty()) {
            // No ordering overhead so add it here
            return treeSet.add(e);
        }

        // The head slot is only used once the tree has a first element to compare with. An empty
        // tree takes e directly.
        E head = treeSet.first();
        int comparison = comparator.compare(e, head);

        if (comparison == 0) { // e equals current head
            return false; // don't add duplicate
        }

        if (comparison < 0) { // new first item
            // e stays out of the tree, so polling it later needs no tree removal.
            optionalHead = Optional.of(e);
            return true;
        }

        // Otherwise there's already something ahead of e
        return treeSet.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<>() {
            private final Iterator<E> setIterator;

            private int i;

            {
                setIterator = treeSet.iterator();
                i = -1;
            }

            @Override
            public boolean hasNext() {
                // size() counts the head slot, so the iteration length includes it.
                return (i + 1) < size();
            }

            @Override
            public E next() {
                i++;
                // Position 0 is the head slot when it is filled. All later positions come from the
                // tree iterator.
                if (i == 0 && optionalHead.isPresent()) {
                    return optionalHead.get();
                } else {
                    return setIterator.next();
                }
            }

            @Override
            public void remove() {
                if (i < 0) {
                    throw new IllegalStateException("Iterator.next() hasn't been called yet so there's no item to remove.");
                }
                // Decrementing i afterwards keeps hasNext in step with the reduced size().
                if (i == 0 && optionalHead.isPresent()) {
                    optionalHead = Optional.empty();
                } else {
                    setIterator.remove();
                }
                // Keep the position consistent with the reduced size
                i--;
            }
        };
    }

    @Override
    public int size() {
        return treeSet.size() + (optionalHead.isPresent() ? 1 : 0);
    }

}
