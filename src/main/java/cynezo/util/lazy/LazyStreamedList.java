/*
 * Wraps a stream as a list whose elements are pulled from the stream's iterator on demand and
 * cached in computedElements, in batches of up to bufferSize. The iterator running dry fixes the
 * size at the number cached; a size given up front stops pulling once that many are cached. Size,
 * isEmpty, iteration, subList and map all go through get or attemptToComputeNext, sharing the
 * cache and the size field.
 */
package cynezo.util.lazy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A <a href="https://en.wikipedia.org/wiki/Lazy_evaluation">lazy</a>
 * implementation of a streamed list (similar to a {@link Stream}).
 */
public class LazyStreamedList<E> extends AbstractList<E> implements LazyList<E> {

    /**
     * Sole source of new elements; null elements are cached like any other, since the end is
     * signalled by hasNext.
     */
    private final Iterator<E> iterator;
    private final List<E> computedElements;
    /**
     * Empty until the iterator runs out; once set, no element is pulled past it.
     */
    private Optional<Integer> size;
    private int bufferSize = 500000;

    public LazyStreamedList(Stream<E> stream) {
        this(stream, Optional.empty());
    }

    public LazyStreamedList(Stream<E> stream, int size) {
        this(stream, Optional.of(size));
    }

    public LazyStreamedList(Stream<E> stream, Optional<Integer> size) {
        // Taking the iterator is a terminal stream operation, so the stream cannot be reused after
        // construction.
        this.iterator = stream.iterator();
        this.size = size;
        this.computedElements = new ArrayList<>();
    }
    
    /**
     * Sets the number of elements to compute at once. The best value will be individual
     * to the application, with too small or too large leading to worse performance.
     * The default is 500000
     * @param bufferSize how many elements to compute at once
     * @return this same list, with the modified buffer size
     */
    public LazyStreamedList<E> withBufferSize(int bufferSize){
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
        // A known size answers without pulling anything; otherwise the cache is filled up to index
        // and a failing get means absent.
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
        // Pulls whole batches, so with the default buffer computeUpTo(10) may cache up to 500000
        // elements unless the stream ends first.
        while (!isKnownComplete() && computedElements.size() < limit) {
            this.attemptToComputeNext();
        }
    }

    @Override
    public <F> LazyStreamedList<F> map(Function<? super E, ? extends F> function) {
        // stream() is built on this list's spliterator, so the mapped list reads this one lazily,
        // in order and through its cache, and keeps the same size and buffer size.
        return new LazyStreamedList<F>(this.stream().map(function), this.size).withBufferSize(this.bufferSize);
    }

    @Override
    public E get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index " + index + " is less than 0.");
        }
        // Rejects indices at or past a known size before pulling anything.
        if (this.size.isPresent() && index >= this.size.get()) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for list of size " + this.size.get() + ".");
        }
        // Compute elements up to index
        while (this.mayHaveNext() && index >= this.computedElements.size()) {
            this.attemptToComputeNext();
        }
        // Falls through when the stream ended before index; e.g. with four elements, get(7) throws
        // naming size 4.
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
        // The loop above ends only once the iterator runs dry and fixes size; a size given at
        // construction is returned at once.
        return this.size.get();
    }

    @Override
    public boolean isEmpty() {
        // One batch settles an unknown, empty cache: either an element arrives or the stream is
        // empty and size becomes 0. A known size with nothing cached yields false without pulling.
        if (this.size.isEmpty() && this.computedElements.isEmpty()) {
            this.attemptToComputeNext();
        }
        return this.computedElements.isEmpty() && this.isKnownComplete();
    }

    @NotNull
    @Override
    public Spliterator<E> spliterator() {
        // Unknown size uses the lazy iterator; a known size lets the sized spliterator call size()
        // without pulling.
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
                // At the end of the cache another batch is pulled; an exhausted stream leaves the
                // count unchanged and hasNext false.
                if (index + 1 == computedElements.size()) {
                    attemptToComputeNext();
                }
                return index + 1 < computedElements.size();
            }

            @Override
            public E next() {
                E result;
                try {
                    // Goes through get, so next works without hasNext and extends the cache as
                    // needed.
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
        // Known size uses AbstractList's view; otherwise the range is checked by pulling and a
        // fixed-length view is returned.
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
                    // Offsets into the parent; for subList(2, 5), get(1) reads parent index 3.
                    return LazyStreamedList.this.get(fromIndex + index);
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
        // Pulling through index toIndex - 1 proves the whole range exists, or the failure reports
        // toIndex.
        try {
            this.get(toIndex - 1);
        } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        }
    }

    private void attemptToComputeNext() {
        // Up to bufferSize pulls per pass, stopping early once size is set and mayHaveNext turns
        // false.
        for (int i = 0; this.mayHaveNext() && i < this.bufferSize; i++) {
            if (this.iterator.hasNext()) {
                final E next = this.iterator.next();
                this.computedElements.add(next);
            } else {
                // Invariant: the stream may only run out exactly at a given size.
                assert this.size.isEmpty() || this.size.get() == this.computedElements.size();
                this.size = Optional.of(this.computedElements.size());
            }
        }
    }

    private boolean mayHaveNext() {
        // True while the size is unknown or the cache is still short of it.
        return this.size.isEmpty() || this.computedElements.size() < this.size.get();
    }
}
