package cynezo.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A view wrapper around a {@link IntRange} that excludes certain members specified as {@link #holes},
 * such that they disappear from iteration through the numbers in the given range.
 * The {@link #size()} method reduces the length of the {@link #range} by the number of such {@link #holes} that
 * have been punched.
 * Elements that exist in {@link #holes} are skipped when iterating over this view.
 * <p>
 * {@link Iterator#remove()} called while using this class' {@link #iterator()} punches a hole
 * for the element last returned by the iterator.
 */
public class NegativeIntSet extends AbstractSet<Integer> {

    private final IntRange range;
    private final Set<Integer> holes;

    public NegativeIntSet(IntRange intRange) {
        this.range = intRange;
        this.holes = new HashSet<>();
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<>() {

            // i counts the elements returned so far. Comparing it with size() makes hasNext
            // account for holes.
            private int i = -1;

            private Integer current = null;

            @Override
            public boolean hasNext() {
                return i + 1 < size();
            }

            @Override
            public Integer next() {
                // A null current means no element has been returned yet.
                if (current == null) {
                    current = range.getStart();
                } else {
                    current++;
                }

                // Skips holes. For example, range (0,5) with holes {1,2} yields 0, 3, 4.
                while (current < range.getEnd() && holes.contains(current)) {
                    current++;
                }

                if (current >= range.getEnd()) {
                    throw new NoSuchElementException("Iterator has no more elements.");
                }

                i++;
                return current;
            }

            @Override
            public void remove() {
                // Punches a hole at the last returned value. i drops by one because size() dropped
                // too.
                NegativeIntSet.this.remove(current);
                i--;
            }

        };
    }

    @Override
    public int size() {
        return range.getLength() - holes.size();
    }

    @Override
    public boolean add(Integer i) {
        // add only fills an existing hole, so it returns false for values already present. The
        // assert only runs with assertions enabled; otherwise out-of-range values simply return
        // false.
        assert range.getStart() <= i && i < range.getEnd();
        return holes.remove(i);
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof Integer) {
            Integer i = (Integer) o;
            if (range.getStart() <= i && i < range.getEnd()) {
                // Non-Integers and values outside the range return false and punch nothing.
                return holes.add(i);
            }
        }
        return false;
    }

}
