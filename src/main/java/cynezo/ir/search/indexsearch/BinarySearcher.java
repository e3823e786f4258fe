/*
 * Finds the lower-bound index of a value in a list sorted by a key function, and answers
 * membership checks from that index. Plain lists are searched recursively over a fixed range. A
 * LazyList not yet known complete is first extended in chunks until its computed tail reaches the
 * value, then searched the same way.
 */
package cynezo.ir.search.indexsearch;

import java.util.List;
import java.util.function.Function;

import cynezo.util.lazy.LazyList;

public class BinarySearcher {

    public static <U extends Comparable<U>> boolean contains(List<U> items, U desiredValue) {
        return contains(items, u -> u, desiredValue);
    }

    public static <T, U extends Comparable<U>> boolean contains(List<T> items, Function<T, U> getItemValue,
            U desiredValue) {
        // The index equals the list size when every value is smaller, so get throws and the catch
        // turns that into false.
        int index = binarySearch(items, getItemValue, desiredValue);
        try {
            T item = items.get(index);
            // A lower bound only guarantees a value not less than the target, so equality is still
            // checked: for [2, 5] and 3 the index is 1, but 5 differs.
            return getItemValue.apply(item).equals(desiredValue);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public static <U extends Comparable<U>> int binarySearch(List<U> items, U desiredValue) {
        return binarySearch(items, x -> x, desiredValue);
    }

    public static <T, U extends Comparable<U>> int binarySearch(List<T> items, Function<T, U> getItemValue,
            U desiredValue) {
        return binarySearch(items, getItemValue, desiredValue, 0);
    }

    public static <T, U extends Comparable<U>> int binarySearch(List<T> items, Function<T, U> getItemValue,
            U desiredValue, int leftIndex) {
        // An incomplete lazy list has no size to rely on yet, so the right bound stays open and
        // the lazy search clamps it later.
        int rightIndex = (items instanceof LazyList<T> lazyItems && !lazyItems.isKnownComplete())
                ? Integer.MAX_VALUE
                : items.size();
        return binarySearch(items, getItemValue, desiredValue, leftIndex, rightIndex);
    }

    public static <T, U extends Comparable<U>> int binarySearch(List<T> items, Function<T, U> getItemValue,
            U desiredValue, int leftIndex, int rightIndex) {
        if (items instanceof LazyList<T> lazyItems && !lazyItems.isKnownComplete()) {
            return lazyListBinarySearch(lazyItems, getItemValue, desiredValue, leftIndex, rightIndex);
        }
        return normalBinarySearch(items, getItemValue, desiredValue, leftIndex, rightIndex);
    }

    /**
     * Searches for {@code desiredValue} in the items between {@code leftIndex} (inclusive) and {@code rightIndex}
     * (exclusive).
     *
     * @return The first index in that range whose item value is not less than {@code desiredValue}, or
     *         {@code rightIndex} if there is none.
     */
    private static <T, U extends Comparable<U>> int normalBinarySearch(List<T> items, Function<T, U> getItemValue,
            U desiredValue, int leftIndex, int rightIndex) {
        if (leftIndex >= rightIndex) {
            return leftIndex;
        }

        // Trace for [2, 4, 4, 7] seeking 4: range [0,4) has mid 2, [0,2) has mid 1, [0,1) has mid
        // 0 (2 < 4), then [1,1) returns 1, the first 4.
        int middleIndex = (leftIndex + rightIndex) / 2;

        T middleItem = items.get(middleIndex);
        U middleItemValue = getItemValue.apply(middleItem);

        int comparison = desiredValue.compareTo(middleItemValue);

        // Equal values also go left, which makes the result the first match rather than any match.
        if (comparison <= 0) {
            return normalBinarySearch(items, getItemValue, desiredValue, leftIndex, middleIndex);
        } else {
            return normalBinarySearch(items, getItemValue, desiredValue, middleIndex + 1, rightIndex);
        }
    }

    private static <T, U extends Comparable<U>> int lazyListBinarySearch(LazyList<T> lazyList,
            Function<T, U> getItemValue, U desiredValue, int leftIndex, int rightIndex) {
        // Computing one past leftIndex makes the element at leftIndex available if the list has
        // one.
        lazyList.computeUpTo(leftIndex + 1);
        if (lazyList.numberOfElementsComputed() < leftIndex) {
            throw new IllegalArgumentException(
                    "Cannot perform a binary search between indices [" + leftIndex + ", " + rightIndex + ") when the list only has "
                            + lazyList.numberOfElementsComputed() + " elements.");
        }
        // The list ends exactly at leftIndex, so no element in the range qualifies.
        if (lazyList.numberOfElementsComputed() == leftIndex) {
            return leftIndex;
        }

        // Get elements until the rightmost computed element is no longer less than the desired value, or there is
        // no more to compute
        while (rightIndex > lazyList.numberOfElementsComputed()
                && getItemValue.apply(lazyList.get(lazyList.numberOfElementsComputed() - 1))
                .compareTo(desiredValue) < 0) { // the rightmost computed element is less than the desired value
            // The list is sorted and its last computed element is below the target, so every
            // computed element is too, and the answer lies at or beyond the computed count.
            leftIndex = lazyList.numberOfElementsComputed();
            lazyList.computeUpTo(lazyList.numberOfElementsComputed() + 500000);

            if (lazyList.numberOfElementsComputed() == leftIndex) {
                // there are no more elements to compute
                assert leftIndex == lazyList.size();
                return leftIndex;
            }
        }

        // An open right bound here means the loop stopped because the last computed element is not
        // less than the target. Excluding that element from the range makes it the default answer:
        // with 10 computed elements the search covers [leftIndex, 9) and returns 9 when nothing
        // earlier qualifies.
        if (rightIndex > lazyList.numberOfElementsComputed()) {
            // we now know exactly
            rightIndex = lazyList.numberOfElementsComputed() - 1;
        }
        return normalBinarySearch(lazyList, getItemValue, desiredValue, leftIndex, rightIndex);
    }
}
