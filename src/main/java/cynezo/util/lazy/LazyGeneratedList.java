/*
 * Builds a list on demand from a supplier and caches each produced element in computedElements,
 * filling the cache in batches of up to bufferSize generator calls. A null from the generator
 * marks the end, and the number cached at that moment becomes the size. A size given up front
 * instead caps generation, so the generator is not called once that many elements exist. Lookups,
 * iteration, size, isEmpty, subList and map all go through get or attemptToComputeNext, which
 * share the cache and the size field, so any read past the cache extends it.
 */
package cynezo.util.lazy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A <a href="https://en.wikipedia.org/wiki/Lazy_evaluation">lazy</a>
 * generated list (similar to a {@link java.util.stream.Stream} where no indexed access should be possible).
 */
public class LazyGeneratedList<E> extends AbstractList<E> implements LazyList<E> {

    /**
     * Called once per new element; returning null ends the list, so null can never be stored as an
     * element.
     */
    private final Supplier<E> generator;
    private final List<E> computedElements;
    /**
     * Empty until the end is known; once set, mayHaveNext stops generation when computedElements
     * reaches it.
     */
    private Optional<Integer> size;
    private int bufferSize = 500000;

    public LazyGeneratedList(Supplier<E> generator) {
        this(generator, Optional.empty());
    }

    public LazyGeneratedList(Supplier<E> generator, int size) {
        this(generator, Optional.of(size));
    }

    public LazyGeneratedList(Supplier<E> generator, Optional<Integer> size) {
        this(List.of(), generator, size);
    }

    /**
     * initialItems take indices 0 onward in order and count toward a given size; e.g. two items
     * with size 5 leave room for three generator calls.
     */
    public LazyGeneratedList(Collection<E> initialItems, Supplier<E> generator, Optional<Integer> size) {
        this.generator = generator;
        this.size = size;
        this.computedElements = new ArrayList<>(initialItems);
    }
    
    /**
     * Sets the number of elements to compute at once. The best value will be individual
     * to the application, with too small or too large leading to worse performance.
     * The default is 500000
     * @param bufferSize how many elements to compute at once
     * @return this same list, with the modified buffer size
     */
    public LazyGeneratedList<E> withBufferSize(int bufferSize){
        this.bufferSize = bufferSize;
        return this;
    }

    @Override
    public boolean isKnownComplete() {
        return !this.mayHaveNext();
    }

    @Override
    public boolean hasIndex(int index) {
        if (index < 0) {
            return false;
        }
        // A known size answers without generating anything; otherwise the list is filled up to
        // index, and a failing get means the index is absent.
        if (this.size.isPresent()) {
            return index < this.size.get();
        }
        try {
            this.get(index);
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public int numberOfElementsComputed() {
        return this.computedElements.size();
    }

    @Override
    public void computeUpTo(int limit) {
        // Work happens a whole batch at a time, so the computed count can pass limit:
        // computeUpTo(10) with the default buffer computes up to 500000 elements unless the end
        // comes first.
        while (!isKnownComplete() && computedElements.size() < limit) {
            this.attemptToComputeNext();
        }
    }

    @Override
    public <F> LazyGeneratedList<F> map(Function<? super E, ? extends F> function) {
        // Shared cursor for the new generator: each call reads the next index of this list, so
        // mapped elements come in order and source elements already cached are reused.
        AtomicInteger i = new AtomicInteger(0);
        return new LazyGeneratedList<F>(() -> {
            // If already computed use computed version, otherwise lazy call is enough
            final E unmappedItem;
            try {
                unmappedItem = this.get(i.getAndIncrement());
            }catch(IndexOutOfBoundsException e){
                // Returning null ends the mapped list where this one ends; a function result of
                // null would end it at that point too.
                return null;
            }
            // Finally, apply function to item
            return function.apply(unmappedItem);
        }, this.size).withBufferSize(this.bufferSize);
    }

    @Override
    public E get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index " + index + " is less than 0.");
        }
        // Rejects indices at or past a known size before any generation happens.
        if (this.size.isPresent() && index >= this.size.get()) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for list of size " + this.size.get() + ".");
        }
        // Compute elements up to index
        while (this.mayHaveNext() && index >= this.computedElements.size()) {
            this.attemptToComputeNext();
        }
        // Reached when the generator ended before index; e.g. if it returns null on its fifth
        // call, size becomes 4 and get(7) throws naming size 4.
        if (index < this.computedElements.size()) {
            return this.computedElements.get(index);
        }
        // Compute failed
        throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for list of size " + this.computedElements.size() + ".");
    }

    @Override
    public int size() {
        // Compute elements up to size
        while (this.size.isEmpty()) {
            this.attemptToComputeNext();
        }
        // The loop above ends only once a null from the generator fixes size; a size given at
        // construction is returned without generating.
        return this.size.get();
    }

    @Override
    public boolean isEmpty() {
        // With nothing cached and no size, one batch settles the answer: either an element appears
        // or the generator ends at once and size becomes 0. With a known size of 3 and nothing
        // cached, it returns false without generating.
        if (this.size.isEmpty() && this.computedElements.isEmpty()) {
            this.attemptToComputeNext();
        }
        return this.computedElements.isEmpty() && this.isKnownComplete();
    }

    @NotNull
    @Override
    public Spliterator<E> spliterator() {
        // Without a size the spliterator walks the lazy iterator; with one, the sized spliterator
        // can call size() without generating anything.
        if (this.size.isEmpty()) {
            return Spliterators.spliteratorUnknownSize(this.iterator(), Spliterator.ORDERED);
        } else {
            return Spliterators.spliterator(this, Spliterator.ORDERED);
        }
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Position of the last element returned; -1 before the first next.
            private int index = -1;

            @Override
            public boolean hasNext() {
                assert index < computedElements.size();
                // At the end of the cache another batch is pulled; if the generator has already
                // ended, the count stays the same and hasNext returns false.
                if (index + 1 == computedElements.size()) {
                    attemptToComputeNext();
                }
                return index + 1 < computedElements.size();
            }

            @Override
            public E next() {
                E result;
                try {
                    // next goes through get, so it works without a prior hasNext and extends the
                    // cache as needed.
                    result = get(index + 1);
                } catch (IndexOutOfBoundsException e) {
                    throw new NoSuchElementException("Iterator has no more elements.", e);
                }
                index++;
                return result;
            }
        };
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // With a known size, AbstractList's view and checks apply since size() is cheap; otherwise
        // the range is checked by generating and a fixed-length view is returned.
        if (this.size.isPresent()) {
            return super.subList(fromIndex, toIndex);
        } else {
            this.subListRangeCheck(fromIndex, toIndex);
            return new AbstractList<E>() {
                @Override
                public E get(int index) {
                    if (index < 0) {
                        throw new IndexOutOfBoundsException("Index " + index + " is less than 0.");
                    }
                    if (index >= this.size()) {
                        throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for list of size " + this.size() + ".");
                    }
                    // Offsets into the parent; e.g. for subList(2, 5), get(1) reads parent index
                    // 3.
                    return LazyGeneratedList.this.get(fromIndex + index);
                }

                @Override
                public int size() {
                    return toIndex - fromIndex;
                }
            };
        }
    }

    private void subListRangeCheck(int fromIndex, int toIndex) {
        if (fromIndex < 0) {
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }
        // An empty range starting at 0 is always valid
        if (toIndex == 0) {
            return;
        }
        // Computing index toIndex - 1 proves the whole range exists; subList(2, 5) computes
        // through index 4 or fails reporting toIndex = 5.
        try {
            this.get(toIndex - 1);
        } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        }
    }

    private void attemptToComputeNext() {
        // Each pass makes up to bufferSize generator calls and stops early once the end is known,
        // because setting size makes mayHaveNext false.
        for (int i = 0; this.mayHaveNext() && i < this.bufferSize; i++) {
            final E next = this.generator.get();
            if (next == null) {
                // Invariant: the end may only arrive exactly at a given size, never before it.
                assert this.size.isEmpty() || this.size.get() == this.computedElements.size();
                this.size = Optional.of(this.computedElements.size());
            } else {
                this.computedElements.add(next);
            }
        }
    }

    private boolean mayHaveNext() {
        // True while the size is unknown or the cache is still short of it.
        return this.size.isEmpty() || this.computedElements.size() < this.size.get();
    }
}
