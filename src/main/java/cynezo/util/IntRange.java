/*
 * Holds a half-open span of ints whose start never exceeds its end; clip and move return new
 * ranges that pass through the same constructor check, and ranges sort by start, then end.
 */
package cynezo.util;

import java.util.Comparator;

import javafx.util.Pair;

/**
 * Immutable integer range, where {@link #start} is inclusive, and {@link #end} is exclusive.
 */
public class IntRange implements Comparable<IntRange> {

    /**
     * Sorts by start first, so [2,5) comes before [3,4); equal starts fall back to end, so [2,4)
     * comes before [2,5).
     */
    private static final Comparator<IntRange> COMPARATOR = Comparator
            .comparingInt(IntRange::getStart)
            .thenComparing(IntRange::getEnd);

    /** Inclusive */
    private final int start;
    /** Exclusive */
    private final int end;

    public IntRange(Pair<Integer, Integer> pair) {
        this(pair.getKey(), pair.getValue());
    }

    public IntRange(int start, int end) {
        // Equal bounds are accepted and give an empty range of length zero.
        if (start > end) {
            throw new IllegalArgumentException(
                    "Start cannot greater than end: IntRange(" + start + ", " + end + ")."
            );
        }
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getLength() {
        return end - start;
    }

    public boolean isEmpty() {
        return start == end;
    }

    /**
     * A window that lies wholly outside this range makes the clipped start pass the end, e.g.
     * [0,5) clipped to 7..9 gives start 7 and end 5, so the constructor throws.
     */
    public IntRange clip(int minStart, int maxEnd) {
        return new IntRange(
                Math.max(minStart, start),
                Math.min(maxEnd, end)
        );
    }

    public IntRange move(int offset) {
        return new IntRange(
                start + offset,
                end + offset
        );
    }

    @Override
    public int compareTo(IntRange o) {
        return COMPARATOR.compare(this, o);
    }

}
