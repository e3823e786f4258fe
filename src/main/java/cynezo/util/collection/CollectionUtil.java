package cynezo.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import cynezo.util.lazy.LazyList;
import cynezo.util.lazy.LazyStreamedList;

/**
 * Static helpers for collections. Most results are new ArrayList or HashSet copies the caller may
 * modify. asList and asSet can return the argument itself, and the List-based subList methods
 * return views.
 */
@SuppressWarnings("unused")
public class CollectionUtil {

    /**
     * Creates a new list containing the elements given.
     */
    public static <E> List<E> listOf(E... elements) {
        // Copied into an ArrayList so the result can grow and is not backed by the varargs array.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * Creates a new list containing the elements (produced by the supplier).
     */
    public static <E> List<E> listOf(Supplier<E> supplier, int size) {
        // The supplier is called once per index, so size calls in total.
        return listOf(i -> supplier.get(), size);
    }

    /**
     * Creates a new list containing the elements (produced by the indexToElementFunction).
     */
    public static <E> List<E> listOf(Function<Integer, E> indexToElementFunction, int size) {
        // A size of zero or less gives an empty list. The function sees indexes 0 to size - 1 in
        // order.
        return IntStream.range(0, size).mapToObj(indexToElementFunction::apply).collect(toList());
    }

    /**
     * Creates a new set containing the elements given.
     */
    public static <E> Set<E> setOf(E... elements) {
        // Duplicate arguments collapse into one entry.
        return new HashSet<>(Arrays.asList(elements));
    }

    /**
     * Collector for creating a modifiable list from a stream.
     */
    public static <E> Collector<E, ?, List<E>> toMutableList() {
        // Unlike Collectors.toList, this always builds an ArrayList.
        return toList();
    }

    /**
     * Collector for creating a modifiable set from a stream.
     */
    public static <E> Collector<E, ?, Set<E>> toMutableSet() {
        return toSet();
    }

    /**
     * If the collection is a list, it will just be cast and returned.
     * If not, it will be copied to a new modifiable list.
     */
    @SuppressWarnings("unchecked")
    public static <E> List<E> asList(Collection<E> collection) {
        // Returns the same instance for lists, so changes to the result also change the argument.
        if (collection instanceof List) {
            return (List<E>) collection;
        }
        return new ArrayList<>(collection);
    }

    /**
     * Returns the collection contents sorted in a modifiable list.
     */
    public static <E extends Comparable<E>> List<E> asSortedList(Collection<E> collection) {
        List<E> sortedList = new ArrayList<>(collection);
        // A null comparator sorts by natural order, so null elements throw.
        sortedList.sort(null);
        return sortedList;
    }

    /**
     * Returns the collection contents sorted in a modifiable list.
     */
    public static <E> List<E> asSortedList(Collection<E> collection, Comparator<E> comparator) {
        List<E> sortedList = new ArrayList<>(collection);
        sortedList.sort(comparator);
        return sortedList;
    }

    /**
     * If the collection is a set, it will just be cast and returned.
     * If not, it will be copied to a new modifiable set.
     */
    @SuppressWarnings("unchecked")
    public static <E> Set<E> asSet(Collection<E> collection) {
        // Returns the same instance for sets, so changes to the result also change the argument.
        if (collection instanceof Set) {
            return (Set<E>) collection;
        }
        return new HashSet<>(collection);
    }

    /**
     * Creates a modifiable map from the collection using the given functions.
     */
    public static <E, K, V> Map<K, V> asMap(Collection<E> collection, Function<E, K> keyFunction, Function<E, V> valueFunction) {
        // Presized for one entry per element. Elements with equal keys overwrite, so the last one
        // wins.
        Map<K, V> map = new HashMap<>(collection.size());
        MapUtil.putAll(map, collection, keyFunction, valueFunction);
        return map;
    }

    /**
     * Returns any one element from the collection given.
     */
    public static <E> E getAny(Collection<E> collection) {
        // Throws NoSuchElementException on an empty collection.
        return collection.stream().findAny().orElseThrow();
    }

    /**
     * Gets list item or null if negative or out of range.
     */
    public static <E> E getOrNull(List<E> list, int index) {
        return (index < 0 || index >= list.size()) ? null : list.get(index);
    }

    /**
     * Gets final item in list.
     */
    public static <E> E getFinal(List<E> list) {
        // Throws IndexOutOfBoundsException on an empty list, as do setFinal and removeFinal.
        return list.get(list.size() - 1);
    }

    /**
     * Sets the final item in the list.
     *
     * @return The previous final item.
     */
    public static <E> E setFinal(List<E> list, E element) {
        return list.set(list.size() - 1, element);
    }

    /**
     * Removes the final item from the list.
     */
    public static <E> E removeFinal(List<E> list) {
        return list.remove(list.size() - 1);
    }

    /**
     * Gets all items at or after the beginIndex in the list.
     */
    public static <E> List<E> subListFrom(List<E> list, int beginIndex) {
        return subList(list, beginIndex, list.size());
    }

    /**
     * Gets all items at or after the beginIndex in the array as a list.
     */
    public static <E> List<E> subListFrom(E[] array, int beginIndex) {
        // The array versions do not clamp. Indexes outside the array throw.
        return subList(array, beginIndex, array.length);
    }

    /**
     * Gets all items before the endIndex in the list.
     */
    public static <E> List<E> subListUpTo(List<E> list, int endIndex) {
        return subList(list, 0, endIndex);
    }

    /**
     * Gets all items before the endIndex in the array as a list.
     */
    public static <E> List<E> subListUpTo(E[] array, int endIndex) {
        return subList(array, 0, endIndex);
    }

    /**
     * Gets all items at or after the beginIndex and before the endIndex.
     */
    public static <E> List<E> subList(List<E> list, int beginIndex, int endIndex) {
        // Clamps both ends into the list and never lets begin pass end. With size 5, (-2, 9) gives
        // [0, 5) and (4, 2) gives the empty range [2, 2).
        beginIndex = Math.max(beginIndex, 0);
        endIndex = Math.min(endIndex, list.size());
        beginIndex = Math.min(beginIndex, endIndex);
        // This is a view backed by the list. Writes go through, and structural changes to the list
        // invalidate it.
        return list.subList(beginIndex, endIndex);
    }

    /**
     * Gets all items at or after the beginIndex and before the endIndex in the array as a list.
     */
    public static <E> List<E> subList(E[] array, int beginIndex, int endIndex) {
        // Copies, so the result is independent of the array. If beginIndex >= endIndex the result
        // is empty.
        List<E> list = new ArrayList<>();
        for (int i = beginIndex; i < endIndex; i++) {
            list.add(array[i]);
        }
        return list;
    }

    /**
     * Returns the indices of the values given.
     */
    @SuppressWarnings("unchecked")
    public static <E> List<Integer> indicesOf(List<E> list, E... values) {
        // Set.of throws if the values contain a duplicate or a null.
        return indicesOf(list, Set.of(values));
    }

    /**
     * Returns the indices of the values given.
     */
    public static <E> List<Integer> indicesOf(List<E> list, Collection<E> values) {
        // asSet skips the copy when values is already a set, so lookups stay cheap for the scan
        // below.
        return indicesOf(list, asSet(values));
    }

    /**
     * Returns the indices of the values given.
     */
    public static <E> List<Integer> indicesOf(List<E> list, Set<E> values) {
        // Indexes come out ascending, each at most once, and include every occurrence of every
        // value.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (values.contains(list.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Returns the index of value in list unless index (-1) if not found (like normal java list).
     * Only difference is fromIndex is included in the search.
     */
    public static <E> int indexOf(List<E> list, E value, int fromIndex) {
        // Indexes found in the sublist are shifted back by fromIndex. With [a, b, a], value a and
        // fromIndex 1, the sublist [b, a] gives 1, so the result is 2.
        int indexInSubList = subListFrom(list, fromIndex).indexOf(value);
        return indexInSubList == -1 ? -1 : fromIndex + indexInSubList;
    }

    /**
     * Divides the collection into buckets based on the return value of the bucketAssignmentFunction.
     */
    public static <E, V> Map<V, List<E>> divideIntoBuckets(Collection<E> collection, Function<E, V> bucketAssignmentFunction) {
        // Each bucket keeps the encounter order of its elements. The order of the buckets
        // themselves follows HashMap.
        Map<V, List<E>> buckets = new HashMap<>();
        collection.forEach(element -> {
            V value = bucketAssignmentFunction.apply(element);
            List<E> bucket = buckets.computeIfAbsent(value, v -> new ArrayList<>());
            bucket.add(element);
        });
        return buckets;
    }

    /**
     * Splits the list up given the indexes.
     */
    public static <E> List<List<E>> split(List<E> list, int... indexes) {
        // Indexes must be ascending and within the list, or subList throws. The pieces are views
        // of the list. With size 5 and indexes 2, 4, the pieces are [0, 2), [2, 4) and [4, 5).
        List<List<E>> splitList = new ArrayList<>(indexes.length + 1);
        int previousIndex = 0;
        for (int index : indexes) {
            splitList.add(list.subList(previousIndex, index));
            previousIndex = index;
        }
        // The tail goes through the clamping helper, so a last index equal to the size gives an
        // empty final piece.
        splitList.add(subListFrom(list, previousIndex));
        return splitList;
    }

    /**
     * Copies the list to the map function to a new modifiable list.
     */
    public static <E, F> List<F> map(List<? extends E> list, Function<E, F> function) {
        return list.stream().map(function).collect(toList());
    }

    /**
     * Copies the set to the map function to a new modifiable set.
     */
    public static <E, F> Set<F> map(Set<? extends E> set, Function<E, F> function) {
        return set.stream().map(function).collect(toSet());
    }

    /**
     * Copies the collection to the map function to a new modifiable list.
     */
    public static <E, F> List<F> map(Collection<? extends E> collection, Function<E, F> function) {
        return collection.stream().map(function).collect(toList());
    }

    /**
     * Copies the collection to the map function to a new modifiable set.
     */
    public static <E, F> Set<F> mapToSet(Collection<? extends E> collection, Function<E, F> function) {
        return collection.stream().map(function).collect(toSet());
    }

    /**
     * Maps the items to a lazy list or, if a lazy list, will return a new lazy list with the appended map function.
     */
    @SuppressWarnings("unchecked")
    public static <E, F> LazyList<F> lazilyMap(Collection<? extends E> collection, Function<E, F> function) {
        // A LazyList gets the function appended to its own mapping. Otherwise the stream is
        // wrapped with the source size and is not consumed here.
        return collection instanceof LazyList<? extends E> lazyList
                ? ((LazyList<E>) lazyList).map(function)
                : new LazyStreamedList<>(collection.stream().map(function), collection.size());
    }

    /**
     * Returns the first item that matches the predicate.
     */
    public static <E> E getFirst(List<E> list, Predicate<E> predicate) {
        return getFirstOrEmpty(list, predicate).orElseThrow();
    }

    /**
     * Returns the first item that matches the predicate.
     */
    public static <E> E getFirstOrNull(List<E> list, Predicate<E> predicate) {
        return getFirstOrEmpty(list, predicate).orElse(null);
    }

    /**
     * Returns the first item (optional) that matches the predicate.
     */
    public static <E> Optional<E> getFirstOrEmpty(List<E> list, Predicate<E> predicate) {
        // findFirst throws NullPointerException if the first match is a null element. For
        // getFirst, no match throws NoSuchElementException.
        return list.stream().filter(predicate).findFirst();
    }

    /**
     * Returns the list filtered to only items that obey the predicate.
     */
    public static <E> List<E> filter(List<E> list, Predicate<E> predicate) {
        return list.stream().filter(predicate).collect(toList());
    }

    /**
     * Returns the set filtered to only items that obey the predicate.
     */
    public static <E> Set<E> filter(Set<E> set, Predicate<E> predicate) {
        return set.stream().filter(predicate).collect(toSet());
    }

    /**
     * Returns the collection filtered to only items that obey the predicate.
     */
    public static <E> List<E> filter(Collection<E> collection, Predicate<E> predicate) {
        return collection.stream().filter(predicate).collect(toList());
    }

    /**
     * Copies the list to the map function to a new modifiable list without nulls.
     */
    public static <E, F> List<F> mapAndFilterOutNull(List<? extends E> list, Function<E, F> function) {
        // Nulls are removed after mapping, so the function itself still receives null source
        // elements.
        return list.stream().map(function).filter(Objects::nonNull).collect(toList());
    }

    /**
     * Copies the set to the map function to a new modifiable set without nulls.
     */
    public static <E, F> Set<F> mapAndFilterOutNull(Set<? extends E> set, Function<E, F> function) {
        return set.stream().map(function).filter(Objects::nonNull).collect(toSet());
    }

    /**
     * Copies the collection to the map function to a new modifiable list without nulls.
     */
    public static <E, F> List<F> mapAndFilterOutNull(Collection<? extends E> collection, Function<E, F> function) {
        return collection.stream().map(function).filter(Objects::nonNull).collect(toList());
    }

    /**
     * Flattens the collection of collections to a modifiable list of their items.
     */
    public static <E, C extends Collection<E>> List<E> flatten(Collection<C> collectionOfCollections) {
        return flatMap(collectionOfCollections, x -> x);
    }

    /**
     * Flatmaps the collection using the flatmap function to a modifiable list.
     */
    public static <E, F> List<F> flatMap(Collection<? extends E> collection, Function<E, Collection<F>> function) {
        // The function must return a non-null collection for every element.
        return collection.stream().flatMap(e -> function.apply(e).stream()).collect(toList());
    }

    /**
     * Finds all combos of choosing one item from each input collection as a list of lists.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> List<List<E>> cartesianProduct(C... collections) {
        return cartesianProduct(Arrays.asList(collections));
    }

    /**
     * Finds all combos of choosing one item from each input collection as a list of lists.
     */
    public static <E, C extends Collection<E>> List<List<E>> cartesianProduct(List<C> collections) {
        // With no collections the result is an empty list, not a list holding one empty
        // combination.
        if (collections.isEmpty()) {
            return listOf();
        }
        if (collections.size() == 1) {
            return map(collections.get(0), element -> listOf(element));
        }

        // This algorithm first calculates the result of the cartesian product of the smaller subcollections
        // and then appends each item in the last collection to each of those results.

        Collection<E> lastCollection = getFinal(collections);
        // Builds the product of all but the last collection recursively, so the recursion depth
        // equals the number of collections.
        List<List<E>> heads = cartesianProduct(subListUpTo(collections, collections.size() - 1));
        // Presized to the final count. [a, b] x [1, 2, 3] gives 2 * 3 = 6 combos: a1, a2, a3, b1,
        // b2, b3. Any empty collection makes the result empty.
        List<List<E>> result = new ArrayList<>(heads.size() * lastCollection.size());
        for (List<E> head : heads)
            for (E tail : lastCollection)
                result.add(withAll(head, tail));

        return result;
    }

    /**
     * Returns a new modifiable list containing the contents of all collections given.
     */
    @SafeVarargs
    public static <E> List<E> join(Collection<E>... collections) {
        return join(Arrays.asList(collections));
    }

    /**
     * Returns a new modifiable list containing the contents of all collections given.
     */
    public static <E> List<E> join(Collection<Collection<E>> collections) {
        // Keeps order and duplicates, unlike union.
        return flatMap(collections, c -> c);
    }

    /**
     * Returns a modifiable result of joining all the collections given.
     */
    @SafeVarargs
    public static <E> Set<E> union(Collection<? extends E>... collections) {
        return union(Arrays.asList(collections));
    }

    /**
     * Returns a modifiable result of joining all the collections given.
     */
    public static <E> Set<E> union(Collection<Collection<? extends E>> collections) {
        return collections.stream().flatMap(Collection::stream).collect(CollectionUtil.toSet());
    }

    /**
     * Returns a modifiable intersection of the collections given.
     */
    @SafeVarargs
    public static <E> Set<E> intersection(Collection<? extends E>... collections) {
        return intersection(Arrays.asList(collections));
    }

    /**
     * Returns a modifiable intersection of the collections given.
     */
    public static <E, C extends Collection<? extends E>> Set<E> intersection(Collection<C> collections) {
        // With no collections the result is empty.
        if (collections.isEmpty())
            return setOf();

        Iterator<C> iterator = collections.iterator();
        // Copies the first collection so none of the inputs are modified. Each later one only
        // narrows it.
        Set<E> result = new HashSet<>(iterator.next());
        while (iterator.hasNext())
            result.retainAll(iterator.next());
        return result;
    }

    /**
     * Returns a new list with the elements appended.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <E, F extends E> List<E> withAll(List<F> list, E... elements) {
        // The raw ArrayList lets a List<F> be widened to a List<E>. The argument is left
        // unchanged.
        return addAll(new ArrayList(list), elements);
    }

    /**
     * Returns a new list with the elements appended.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <E, F extends E> List<E> withAll(List<F> list, Collection<? extends E>... collectionsToAdd) {
        return addAll(new ArrayList<E>(list), collectionsToAdd);
    }

    /**
     * Returns a new set with the elements appended.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <E, F extends E> Set<E> withAll(Set<F> collection, E... elements) {
        return addAll(new HashSet(collection), elements);
    }

    /**
     * Returns a new set with the elements appended.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <E, F extends E> Set<E> withAll(Set<F> collection, Collection<? extends E>... collectionsToAdd) {
        return addAll(new HashSet<E>(collection), collectionsToAdd);
    }

    /**
     * Returns a new list with the elements removed.
     */
    @SafeVarargs
    public static <E> List<E> withoutAll(List<E> collection, Object... elements) {
        // removeAll drops every occurrence of each element, not just the first.
        return removeAll(new ArrayList(collection), elements);
    }

    /**
     * Returns a new list with the elements removed.
     */
    @SafeVarargs
    public static <E> List<E> withoutAll(List<E> collection, Collection<E>... collectionsToRemove) {
        return removeAll(new ArrayList(collection), collectionsToRemove);
    }

    /**
     * Returns a new set with the elements removed.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <E, F extends E> Set<F> withoutAll(Set<F> collection, E... elements) {
        return removeAll(new HashSet(collection), elements);
    }

    /**
     * Returns a new set with the elements removed.
     */
    @SafeVarargs
    public static <E, F extends E> Set<F> withoutAll(Set<F> collection, Collection<? extends E>... collectionsToRemove) {
        Set<F> result = new HashSet<>(collection);
        result.removeAll(union(collectionsToRemove));
        return result;
    }

    /**
     * Only works correctly if list and elements are sorted in the same order.
     */
    public static <E> List<E> withoutSortedElements(List<E> list, List<E> elements) {
        if (elements.isEmpty())
            return new ArrayList<>(list);

        List<E> newList = new ArrayList<>();
        int i = 0;
        for (E item : list) {
            // Each entry of elements removes one matching item, in order. [1, 2, 2, 3] without [2,
            // 3] gives [1, 2].
            if (i < elements.size() && item.equals(elements.get(i))) {
                i += 1;
                continue;
            }
            newList.add(item);
        }
        return newList;
    }

    /**
     * Returns a new list with the passed elements added if absent, removed if present.
     */
    @SafeVarargs
    public static <E> List<E> withAllToggled(List<E> collection, E... elements) {
        // setOf collapses duplicate arguments, so toggling x twice acts like toggling it once.
        return toggleAll(new ArrayList(collection), elements);
    }

    /**
     * Returns a new list with the passed elements added if absent, removed if present.
     */
    @SafeVarargs
    public static <E> List<E> withAllToggled(List<E> collection, Collection<E>... collectionsToToggle) {
        return toggleAll(new ArrayList<E>(collection), collectionsToToggle);
    }

    /**
     * Adds the elements to the collection if they are not present.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C addIfNotPresent(C collection, E... elements) {
        return addIfNotPresent(collection, listOf(elements));
    }

    /**
     * Adds the elements to the collection if they are not present.
     *
     * @return The collection.
     */
    public static <E, C extends Collection<E>> C addIfNotPresent(C collection, Collection<E> collectionToAdd) {
        // Checked against the growing collection, so duplicates inside collectionToAdd are added
        // only once. This is a linear scan per element for lists.
        for (E element : collectionToAdd) {
            if (!collection.contains(element))
                collection.add(element);
        }
        return collection;
    }

    /**
     * Adds the elements to the collection.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C addAll(C collection, E... elements) {
        collection.addAll(Arrays.asList(elements));
        return collection;
    }

    /**
     * Adds the elements to the collection.
     *
     * @return The passed collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C addAll(C collectionToAlter, Collection<? extends E>... collectionsToAdd) {
        for (Collection<? extends E> collectionToAdd : collectionsToAdd)
            collectionToAlter.addAll(collectionToAdd);
        return collectionToAlter;
    }

    /**
     * Removes the elements from the collection.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C removeAll(C collection, Object... elements) {
        collection.removeAll(Arrays.asList(elements));
        return collection;
    }

    /**
     * Removes all the elements from the collection.
     *
     * @return The passed collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C removeAll(C collectionToAlter, Collection<? extends E>... collectionsToRemove) {
        collectionToAlter.removeAll(CollectionUtil.union(collectionsToRemove));
        return collectionToAlter;
    }

    /**
     * Clears the collection and sets the elements given.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C setAll(C collection, E... elements) {
        return setAll(collection, Arrays.asList(elements));
    }

    /**
     * Clears the collection and sets the elements given.
     *
     * @return The collection.
     */
    public static <E, C extends Collection<E>> C setAll(C collection, Collection<E> elements) {
        // Passing the same instance as both arguments leaves it empty, because it is cleared
        // before it is read.
        collection.clear();
        collection.addAll(elements);
        return collection;
    }

    /**
     * Adds the elements if absent, removes them if present.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C toggleAll(C collection, E... elements) {
        // setOf and union both produce fresh sets, which the private toggleAll is free to modify.
        return toggleAll(collection, setOf(elements));
    }

    /**
     * Adds the elements if absent, removes them if present.
     *
     * @return The collection.
     */
    @SafeVarargs
    public static <E, C extends Collection<E>> C toggleAll(C collectionToAlter, Collection<E>... collectionsToToggle) {
        return toggleAll(collectionToAlter, union(collectionsToToggle));
    }

    /**
     * Removes all the duplicates from the list given (preserves order).
     */
    public static <E> List<E> removeDuplicatesInPlace(List<E> list) {
        // Walks backwards so removals never shift indexes still to be visited. Each element is
        // compared with everything before it, so the first occurrence survives. [a, b, a, c, b]
        // becomes [a, b, c]. Quadratic in the list size.
        for (int i = list.size() - 1; i >= 1; i--) {
            if (subListUpTo(list, i).contains(list.get(i))) {
                list.remove(i);
            }
        }
        return list;
    }

    /**
     * Removes all the duplicates from the list given (preserves order).
     */
    public static <E> List<E> removeDuplicatesInPlace(List<E> list, Comparator<E> equalsComparator) {
        for (int i = list.size() - 1; i >= 1; i--) {
            if (contains(subListUpTo(list, i), list.get(i), equalsComparator)) {
                list.remove(i);
            }
        }
        return list;
    }

    /**
     * Removes adjacent duplicates from the list given (all duplicates if the list is sorted).
     */
    public static <E> List<E> removeSortedDuplicatesInPlace(List<E> list) {
        // This comparator only signals equality (0) or not (1). It is not an ordering, and a null
        // element at i - 1 throws.
        return removeSortedDuplicatesInPlace(list, (e1, e2) -> e1.equals(e2) ? 0 : 1);
    }

    /**
     * Removes adjacent duplicates from the list given (all duplicates if the list is sorted).
     */
    public static <E> List<E> removeSortedDuplicatesInPlace(List<E> list, Comparator<E> equalsComparator) {
        // Compares each element with its predecessor only. [a, a, b, a] becomes [a, b, a].
        for (int i = list.size() - 1; i >= 1; i--)
            if (equalsComparator.compare(list.get(i - 1), list.get(i)) == 0)
                list.remove(i);

        return list;
    }

    /**
     * Removes any duplicates in the list given.
     * Each element is only compared with the preceding run of elements the proximity comparator deems equal,
     * so it is not O(n^2) for lists sorted by the proximity comparator.
     */
    public static <E> List<E> removeAltSortedDuplicatesInPlace(List<E> list, Comparator<E> equalsComparator, Comparator<E> proximityComparator) {
        for (int i = list.size() - 1; i >= 1; i--) {
            // Scans back only through the run of elements the proximity comparator ties with
            // element i. It stops at the first one that differs.
            for (int j = i - 1; j >= 0 && proximityComparator.compare(list.get(j), list.get(i)) == 0; j--) {
                if (equalsComparator.compare(list.get(j), list.get(i)) == 0) {
                    // After removing, break, because index i now holds a different element and the
                    // outer loop moves on to i - 1.
                    list.remove(i);
                    break;
                }
            }
        }

        return list;
    }

     /**
     * Behaves like the java core collection 'contains' function but uses the comparator for equality.
     */
    public static <E> boolean contains(Collection<E> collection, E value, Comparator<E> equalsComparator) {
        for (E element : collection) {
            if (equalsComparator.compare(element, value) == 0)
                return true;
        }
        return false;
    }

    /**
     * Finds the elements to replace in the collection given the predicate and replaces them using the replacement function.
     * For lists, the element is replaced in-place to preserve order.
     */
    public static <E> Collection<E> replace(Collection<E> collection, Predicate<E> predicateForThoseToReplace, Function<E, E> replacementFunction) {
        // Lists are updated in place through set, which keeps positions. Other collections must
        // support Iterator.remove.
        Iterator<E> iterator = collection instanceof List<E> list ? list.listIterator() : collection.iterator();
        List<E> newElements = new ArrayList<>();
        while (iterator.hasNext()) {
            E element = iterator.next();
            if (predicateForThoseToReplace.test(element)) {
                E newElement = replacementFunction.apply(element);
                if (iterator instanceof ListIterator<E> listIterator)
                    listIterator.set(newElement);
                else {
                    iterator.remove();
                    // Replacements are held back until iteration ends. Adding now would break the
                    // iterator, and the added elements would be tested by the predicate again.
                    newElements.add(newElement);
                }
            }
        }
        // For sets, a replacement equal to an existing element merges with it, so the size can
        // shrink.
        collection.addAll(newElements);
        return collection;
    }

    /**
     * Moves the element at the index given by the increment amount.
     *
     * @return The list altered.
     */
    public static <E> List<E> moveElement(List<E> list, int index, int increment) {
        // The target index applies to the list after the removal. In [a, b, c, d], index 1 with
        // increment 2 gives [a, c, d, b]. index + increment must lie in 0..size - 1.
        E element = list.remove(index);
        list.add(index + increment, element);
        return list;
    }

    /**
     * Moves the value provided to the index provided in the list.
     *
     * @return The list altered.
     */
    public static <E> List<E> moveElement(List<E> list, E element, int newIndex) {
        // Only the first occurrence moves. An absent element leaves the list unchanged.
        if (list.remove(element))
            list.add(newIndex, element);
        return list;
    }

    /**
     * Creates a display string from a collection in the format: [element1, element2, element3]
     */
    public static <E> String getDisplayString(Collection<E> collection) {
        // Nested collections are formatted recursively, e.g. [[1, 2], [3]].
        return "[" + String.join(", ", map(collection, e -> e instanceof Collection ? getDisplayString((Collection) e) : e.toString())) + "]";
    }

    /**
     * Mutable version of toggleAll that changes the sets given.
     */
    private static <E, C extends Collection<E>> C toggleAll(C collectionToAlter, Set<E> mutableElementsSet) {
        // Tracks what was removed so those elements are not added back afterwards. In a list,
        // every occurrence of a toggled element is removed.
        Set<E> elementsRemoved = new HashSet<>();
        collectionToAlter.removeIf(e -> {
            if (mutableElementsSet.contains(e)) {
                elementsRemoved.add(e);
                return true;
            }
            else return false;
        });
        // Modifies the passed set. Callers only pass fresh copies. Toggling {b, c} on [a, b] gives
        // [a, c].
        mutableElementsSet.removeAll(elementsRemoved);
        collectionToAlter.addAll(mutableElementsSet);
        return collectionToAlter;
    }



    /**
     * Collector for creating a modifiable list from a stream.
     */
    private static <E> Collector<E, ?, List<E>> toList() {
        // Explicit ArrayList, because Collectors.toList makes no promise that the result is
        // modifiable.
        return Collectors.toCollection(ArrayList::new);
    }

    /**
     * Collector for creating a modifiable set from a stream.
     */
    private static <E> Collector<E, ?, Set<E>> toSet() {
        // Explicit HashSet, for the same reason as toList.
        return Collectors.toCollection(HashSet::new);
    }
}
