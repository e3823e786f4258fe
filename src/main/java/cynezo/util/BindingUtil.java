/*
 * Builds JavaFX properties, lists and sets whose contents are derived from other observables and
 * kept up to date by listeners attached when they are created, so each result holds a current
 * value without first being read. Most property builders go through createEagerProperty, which
 * registers one recompute action on every source through addEagerListener and then runs it once.
 * addEagerListener picks the listener kind by the observable's type. The collapse and
 * mapToCollapsed methods follow an observable held inside another one and move their listener or
 * content binding whenever the outer value changes. The list and set helpers replay each source
 * change on a derived collection.
 */
package cynezo.util;

import com.google.common.collect.MapMaker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.util.Callback;

import cynezo.ui.util.GarbageCollectionUtil;
import cynezo.ui.util.NullUtil;
import cynezo.util.collection.CollectionUtil;

public class BindingUtil
{
	/**
	 * A null source value skips the function and yields null, so function never sees null.
	 */
	public static <T, U> ReadOnlyObjectProperty<U> mapToPropertyHandlingNull(ObservableValue<T> observableValue, Function<T, U> function) {
		return mapToProperty(observableValue, withNullHandling(function));
	}

	/**
	 * The function runs once now and again on each change of observableValue, always on its
	 * current value.
	 */
	public static <T, U> ReadOnlyObjectProperty<U> mapToProperty(ObservableValue<T> observableValue, Function<T, U> function) {
		return createEagerProperty(() -> function.apply(observableValue.getValue()), observableValue);
	}
	
	/**
	 * Either input changing recomputes the result, reading both current values each time.
	 */
	public static <T, U, R> ReadOnlyObjectProperty<R> mapProperties(ObservableValue<T> observableValue1, ObservableValue<U> observableValue2, BiFunction<T, U, R> biFunction) {
		return createEagerProperty(() -> biFunction.apply(observableValue1.getValue(), observableValue2.getValue()), observableValue1, observableValue2);
	}

	/**
	 * A null root gives a null collapsed value without calling the function.
	 */
	public static <T, U> ReadOnlyObjectProperty<U> mapToCollapsedPropertyHandlingNull(
		ObservableValue<T> rootObservableValue, Function<T, ? extends ObservableValue<U>> functionToGetChildObservableValue)
	{
		return mapToCollapsedProperty(rootObservableValue, withNullHandling(functionToGetChildObservableValue));
	}

	/**
	 * The result follows the child observable picked by the current root, so it changes when the
	 * root switches child or when the current child's value changes.
	 */
	public static <T, U> ReadOnlyObjectProperty<U> mapToCollapsedProperty(
		ObservableValue<T> rootObservableValue, Function<T, ? extends ObservableValue<U>> functionToGetChildObservableValue)
	{
		return collapse(mapToProperty(rootObservableValue, functionToGetChildObservableValue));
	}

	/**
	 * collapsedList is content-bound to one child list at a time: on each root change the previous
	 * binding is removed before the new one is made, so no two child lists can write into it.
	 * Callers get a read-only view.
	 */
	public static <T, E> ObservableList<E> mapToCollapsedList(ObservableValue<T> rootObservableValue,
		Function<T, ? extends ObservableList<? extends E>> functionToGetChildObservableList)
	{
		ObservableList<E> collapsedList = FXCollections.observableArrayList();
		AtomicReference<ObservableList<? extends E>> currentListBoundTo = new AtomicReference<>(null);

		addEagerListenerAndFire(rootObservableValue, (observable, oldValue, newValue) -> {
			if (currentListBoundTo.get() != null) {
				Bindings.unbindContent(collapsedList, currentListBoundTo.get());
			}
			// withNullHandling keeps the mapping function from being called for a null root.
			currentListBoundTo.set(NullUtil.firstNotNull(withNullHandling(functionToGetChildObservableList).apply(newValue), FXCollections.observableArrayList()));
			Bindings.bindContent(collapsedList, currentListBoundTo.get());
		});

		return FXCollections.unmodifiableObservableList(collapsedList);
	}

	/**
	 * Follows the value of whichever ObservableValue the outer observable holds right now. A null
	 * outer value is replaced by a new property holding null, so the result becomes null.
	 */
	public static <T> ReadOnlyObjectProperty<T> collapse(ObservableValue<? extends ObservableValue<T>> observableObservableValue) {
		ReadOnlyObjectWrapper<T> collapsedProperty = new ReadOnlyObjectWrapper<>() {
			// Ensure the observable-observable does not get GC'ed
			private final ObservableValue<? extends ObservableValue<T>> observableObservable = observableObservableValue;
		};
		AtomicReference<ObservableValue<T>> currentChild = new AtomicReference<>(null);
		// One listener instance is reused so the exact object added to the old child can be
		// removed from it.
		ChangeListener<T> childListener = (obs, oldValue, newValue) -> collapsedProperty.setValue(newValue);
		addEagerListenerAndFire(observableObservableValue, () -> {
			if (currentChild.get() != null) {
				currentChild.get().removeListener(childListener);
			}
			ObservableValue<T> observableValue = observableObservableValue.getValue();
			ObservableValue<T> child = observableValue == null ? new SimpleObjectProperty<>(null) : observableValue;
			currentChild.set(child);
			child.addListener(childListener);
			// The value is copied right away because switching to a child whose value never
			// changes afterwards would not fire childListener.
			collapsedProperty.setValue(child.getValue());
		});
		return collapsedProperty.getReadOnlyProperty();
	}

	/**
	 * A one-way copy rather than a binding: property is set now and on each change, but it can
	 * still be set elsewhere until the next change overwrites it.
	 */
	public static <T> void eagerlyBind(Property<T> property, ObservableValue<? extends T> observableValue) {
		addEagerListenerAndFire(observableValue, () -> property.setValue(observableValue.getValue()));
	}

	public static <T> ReadOnlyObjectProperty<T> createEagerProperty(Supplier<T> valueComputer, Observable... observables)
	{
		ReadOnlyObjectWrapper<T> property = new ReadOnlyObjectWrapper<>();
		// Listeners are attached before the first computation, so the first computed value is set
		// immediately.
		addEagerListenersAndFire(() -> property.set(valueComputer.get()), observables);
		// Dummy listener to avoid erroneous laziness of observable
		property.addListener((observableValue, oldValue, newValue) -> {});
		return property.getReadOnlyProperty();
	}

	/**
	 * mappedList starts as the function applied to each element, then each change is replayed on
	 * it in place: permutations move existing mapped values, removals and additions are applied at
	 * the change's start index, and updates re-map the element.
	 */
	public static <E, F> ObservableList<F> mapObservably(ObservableList<? extends E> list, Function<E, F> function)
	{
		final ObservableList<F> mappedList = FXCollections.observableArrayList(CollectionUtil.map(list, function));

		list.addListener((ListChangeListener<E>)change -> {
			while (change.next()) {
				if (change.wasPermutated()) {
					// Make changes that preserve the permutation
					// A hashtable is used to store intermediate values when they would be overwritten before being stored
					Map<Integer, F> oldIndexValues = new HashMap<>();

					// Example, swapping the first two of [a, b]: oldIndex 0 goes to 1, so f(b) is
					// saved under key 1 and slot 1 becomes f(a); oldIndex 1 goes to 0, so f(a) is
					// saved under key 0 and slot 0 takes the saved f(b), giving [f(b), f(a)].
					for (int oldIndex = change.getFrom(); oldIndex < change.getTo(); oldIndex++) {
						final int newIndex = change.getPermutation(oldIndex);

						if (newIndex != oldIndex) {
							assert !oldIndexValues.containsKey(newIndex);
							oldIndexValues.put(newIndex, mappedList.get(newIndex));
							mappedList.set(newIndex, oldIndexValues.getOrDefault(oldIndex, mappedList.get(oldIndex)));
						}
					}
				} else if (change.wasAdded() || change.wasRemoved()) {
					if (change.wasRemoved()) {
						final int removalStart = change.getFrom();
						final int removalSize = change.getRemovedSize();
						final int removalEnd = removalStart + removalSize;
						assert change.getRemoved().size() == removalSize;
						// With assertions enabled, this requires the function to give equal
						// results for the same element, otherwise the check fails.
						assert CollectionUtil.map(change.getRemoved(), function).equals(mappedList.subList(removalStart, removalEnd));
						mappedList.remove(removalStart, removalEnd);
					}

					if (change.wasAdded()) {
						// Removal runs first, so a replacement reported as one change puts the new
						// mapped elements where the removed ones were.
						mappedList.addAll(change.getFrom(), CollectionUtil.map(change.getAddedSubList(), function));
					}
				} else {
					// Update changes come from lists with an extractor, whose elements changed
					// internally without moving.
					assert change.wasUpdated();
					for (int i = change.getFrom(); i < change.getTo(); i++) {
						mappedList.set(i, function.apply(list.get(i)));
					}
				}
			}
		});

		GarbageCollectionUtil.createReferenceFrom(mappedList, list);

		return FXCollections.unmodifiableObservableList(mappedList);
	}

	/**
	 * The copy fires update changes when an element's extracted observables change; the content
	 * binding keeps its elements in step with list.
	 */
	public static <E> ObservableList<E> createBoundListWithExtractor(ObservableList<E> list, Callback<E, Observable[]> extractor)
	{
		ObservableList<E> listWithExtractor = createDeeplyObservableList(extractor);
		Bindings.bindContent(listWithExtractor, list);
		return listWithExtractor;
	}

	/**
	 * Each element's extracted observables are computed once and cached under a weak key, and an
	 * empty listener is added to each through addEagerListener so they stay evaluated and report
	 * their changes.
	 */
	public static <E> ObservableList<E> createDeeplyObservableList(Callback<E, Observable[]> extractor)
	{
		// Ensure that each element retrieved by extractor is stored using a weak key so can be removed once it is GC'ed
		ConcurrentMap<E, Observable[]> savedExtractorResults = new MapMaker().weakKeys().makeMap();

		// Replace extractor with new function that stores the Observables returned for each element in the savedExtractorResults map above
		Callback<E, Observable[]> newExtractor = e -> savedExtractorResults.computeIfAbsent(e, key -> {
			Observable[] observables = extractor.call(key);
			for (Observable o: observables) {
				addEagerListener(o, () -> {});
			}
			return observables;
		});

		return FXCollections.observableArrayList(newExtractor);
	}

	/**
	 * The property holds the current value of each element's observable, in list order, and is
	 * recomputed on any list change or any of those observables changing.
	 */
	public static <E, T, P extends ObservableValue<T>> ReadOnlyObjectProperty<List<T>> createListElementObservablesProperty(
		ObservableList<E> list, Function<E, P> elementObservableGetter)
	{
		return createPropertyFromListElementObservables(() -> CollectionUtil.map(list, e -> elementObservableGetter.apply(e).getValue()), list, elementObservableGetter);
	}

	public static <E, P extends Observable, T> ReadOnlyObjectProperty<T> createPropertyFromListElementObservables(
		Supplier<T> valueComputer, ObservableList<E> list, Function<E, P> ... elementObservableGetters)
	{
		// The plain Supplier ignores the observables passed to it.
		return createPropertyFromListElementObservables(elementObservables -> valueComputer.get(), list, elementObservableGetters);
	}

	// This differs from the above method in that the valueComputer provides the current values of the elementObservables in its argument
	public static <E, O extends Observable, P extends O, T> ReadOnlyObjectProperty<T> createPropertyFromListElementObservables(
		Function<List<O>, T> valueComputer, ObservableList<E> list, Function<E, P> ... elementObservableGetters)
	{
		// Each element gives one observable per getter, in the getters' order.
		Function<E, Stream<O>> elementObservablesGetter = e -> Arrays.stream(elementObservableGetters).map(getter -> getter.apply(e));

		Callback<E, Observable[]> extractor = e -> elementObservablesGetter.apply(e).toArray(Observable[]::new);

		// Only this copy is listened to; list itself is just read when recomputing.
		ObservableList<E> listWithExtractor = createBoundListWithExtractor(list, extractor);

		// The observables are flattened element by element: two elements e1, e2 with getters g1,
		// g2 give [g1(e1), g2(e1), g1(e2), g2(e2)].
		return createEagerProperty(() -> valueComputer.apply(list.stream().flatMap(elementObservablesGetter).collect(Collectors.toList())), listWithExtractor);
	}

	/**
	 * The returned list mirrors the list held by observableValue: an ObservableList held there is
	 * content-bound so its later edits show up, while any other list is copied once with setAll,
	 * and null becomes empty.
	 */
	public static <E> ObservableList<E> observableListFrom(ObservableValue<List<E>> observableValue)
	{
		ObservableList<E> observableList = FXCollections.observableArrayList();
		AtomicReference<ObservableList<E>> previousBinding = new AtomicReference<>();

		// An invalidation listener, as a change listener misses a new list equal to the old one, e.g. another empty one
		addListenerAndFire(observableValue, observable -> {
			if (previousBinding.get() != null) {
				Bindings.unbindContent(observableList, previousBinding.get());
			}

			final List<E> newList = observableValue.getValue();

			if (newList instanceof ObservableList) {
				final ObservableList<E> newObservableList = (ObservableList<E>)newList;
				Bindings.bindContent(observableList, newObservableList);
				previousBinding.set(newObservableList);
			} else {
				observableList.setAll(newList == null ? List.of() : newList);
			}
		});

		return FXCollections.unmodifiableObservableList(observableList);
	}

	/**
	 * One slot per given value, in argument order; a change to the value at position i sets slot i
	 * only, so equal values occupy separate slots.
	 */
	public static <E> ObservableList<E> observableListFromValues(ObservableValue<E> ... observableValues)
	{
		final ObservableList<E> observableList = FXCollections.observableArrayList(CollectionUtil.map(Arrays.asList(observableValues), ObservableValue::getValue));

		for (int i = 0; i < observableValues.length; i++) {
			int index = i;
			ObservableValue<E> observableValue = observableValues[index];
			addEagerListener(observableValue, (observable, oldValue, newValue) -> observableList.set(index, newValue));
		}

		return observableList;
	}

	public static <E> ObservableSet<E> observableSetFromValues(ObservableValue<E> ... observableValues)
	{
		return observableSetFromList(observableListFromValues(observableValues));
	}

	/**
	 * The set holds the distinct elements of the list, starting from its current contents.
	 */
	public static <E> ObservableSet<E> observableSetFromList(ObservableList<E> observableList)
	{
		ObservableSet<E> observableSet = FXCollections.observableSet(new HashSet<>(observableList));

		GarbageCollectionUtil.createReferenceFrom(observableSet, observableList);

		observableList.addListener((ListChangeListener<E>) change -> {
			while (change.next()) {
				if (change.wasAdded() || change.wasRemoved()) {
					if (change.wasRemoved()) {
						// A removed element leaves the set only if no copy remains in the list:
						// removing one x from [x, x] leaves x in the set.
						Set<E> removedItems = new HashSet<>(change.getRemoved());
						change.getList().forEach(removedItems::remove);
						observableSet.removeAll(removedItems);
					}

					if (change.wasAdded()) {
						observableSet.addAll(change.getAddedSubList());
					}
				}
			}
		});

		return observableSet;
	}

	/**
	 * Non-Observable arguments are fixed text; only Observable arguments trigger recomputation.
	 * Example: "a", a property holding 5, and null give "a5".
	 */
	public static ObservableValue<String> concatObservably(Object ... objects)
	{
		Observable[] observables = Arrays.stream(objects).filter(obj -> obj instanceof Observable).toArray(Observable[]::new);

		return createEagerProperty(
			() -> Arrays.stream(objects)
				.map(obj -> {
					// If it is an ObservableValue dereference the value otherwise just get the object itself and if null use empty string
					Object value = obj instanceof ObservableValue<?> obs ? obs.getValue() : obj;
					return value == null ? "" : value.toString();
				})
				.collect(Collectors.joining()),
			observables);
	}

	public static <T> void addOneTimeListener(ObservableValue<T> observableValue, ChangeListener<T> changeListener)
	{
		final ListenerManager listenerManager = new ListenerManager();
		listenerManager.attach(observableValue, (observable, oldValue, newValue) -> {
			// Detaching comes before the call so the listener runs at most once, even if
			// changeListener changes the value itself.
			listenerManager.detachAll();
			changeListener.changed(observable, oldValue, newValue);
		});
	}

	public static <T> void addTemporaryListenerAndFire(ObservableValue<T> observableValue, Supplier<Boolean> listener)
	{
		// The listener is called immediately; it is attached only when that call returns false.
		boolean stopListening = listener.get();
		if (!stopListening) {
			addTemporaryListener(observableValue, listener);
		}
	}

	// Listener keeps listening until it returns true
	public static <T> void addTemporaryListener(ObservableValue<T> observableValue, Supplier<Boolean> listener)
	{
		// The listener is called on every change and detached the first time it returns true.
		final ListenerManager listenerManager = new ListenerManager();
		listenerManager.attach(observableValue, (observable, oldValue, newValue) -> {
			boolean stopListening = listener.get();
			if (stopListening) {
				listenerManager.detachAll();
			}
		});
	}


	public static void addEagerListenersAndFire(Runnable runnable, Observable ... observables)
	{
		// Attaching before the first run means a change made during the run is still reported.
		addEagerListeners(runnable, observables);
		runnable.run();
	}

	public static void addEagerListeners(Runnable runnable, Observable ... observables)
	{
		for (Observable observable : observables) {
			addEagerListener(observable, runnable);
		}
	}

	public static void addEagerListenerAndFire(Observable observable, Runnable runnable)
	{
		addEagerListener(observable, runnable);
		runnable.run();
	}

	public static <T> void addEagerListenerAndFire(ObservableValue<T> observableValue, Consumer<T> consumer)
	{
		// The consumer gets the current value each time, both now and after each change.
		addEagerListenerAndFire(observableValue, () -> consumer.accept(observableValue.getValue()));
	}

	public static <T> void addEagerListenerAndFire(ObservableValue<T> observableValue, ChangeListener<? super T> changeListener)
	{
		addEagerListener(observableValue, changeListener);
		// The initial call passes null as the old value.
		changeListener.changed(observableValue, null, observableValue.getValue());
	}

	/**
	 * ObservableValues, lists and sets get change listeners; any other Observable gets a property
	 * bound to a binding on it, which re-validates it so that later invalidations still reach the
	 * listener.
	 */
	public static void addEagerListener(Observable observable, Runnable runnable)
	{
		if (observable instanceof ObservableValue<?> observableValue) {
			addEagerListener(observableValue, runnable);
		} else if (observable instanceof ObservableList<?> observableList) {
			observableList.addListener((ListChangeListener<Object>) change -> runnable.run());
		} else if (observable instanceof ObservableSet<?> observableSet) {
			observableSet.addListener((SetChangeListener<Object>) change -> runnable.run());
		} else {
			// Bind a property to a binding on the observable so that the observable is kept eagerly evaluated;
			// the counter gives the binding a new value on every recomputation
			ObjectProperty<Integer> property = new SimpleObjectProperty<>(0);
			AtomicInteger atomicInteger = new AtomicInteger(0);
			property.bind(Bindings.createObjectBinding(atomicInteger::incrementAndGet, observable));

			observable.addListener(new InvalidationListener() {
				// To prevent garbage collection of binding
				@SuppressWarnings("unused")
				private final ObjectProperty<Integer> antiGcProperty = property;

				@Override
				public void invalidated(Observable observable) {
					runnable.run();
				}
			});
		}
	}

	public static <T> void addEagerListener(ObservableValue<T> observableValue, Runnable runnable)
	{
		// The runnable ignores old and new values.
		addEagerListener(observableValue, (obsValue, oldValue, newValue) -> runnable.run());
	}

	public static <T> void addEagerListener(ObservableValue<T> observableValue, ChangeListener<? super T> changeListener)
	{
		// A change listener, unlike an invalidation listener, makes the ObservableValue compute
		// its new value on every invalidation, which is what keeps it eager.
		observableValue.addListener(changeListener);
	}

	public static void addListenerAndFire(Observable observable, InvalidationListener invalidationListener)
	{
		observable.addListener(invalidationListener);
		// The listener runs once right away with the observable itself, then on each invalidation.
		invalidationListener.invalidated(observable);
	}

	private static <T, U> Function<T, U> withNullHandling(Function<T, U> function)
	{
		// Returns null for a null input instead of applying function.
		return v -> v == null ? null : function.apply(v);
	}
}
