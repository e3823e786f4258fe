/*
 * Static helpers for ordering Comparable values and for building comparators that break ties
 * across several keys. min and max have variants that choose how null is treated.
 */
package cynezo.util;

import java.util.Comparator;
import java.util.function.Function;

public class ComparisonUtil
{
	/**
	 * If either argument is null: nullWinsComparison true gives null, false gives the other
	 * argument. Example: min(null, 5, false) is 5, and two nulls give null.
	 */
	public static <T extends Comparable<T>> T min(T thing1, T thing2, boolean nullWinsComparison)
	{
		if (thing1 == null || thing2 == null) {
			return nullWinsComparison ? null : thing1 == null ? thing2 : thing1;
		} else {
			return min(thing1, thing2);
		}
	}

	/**
	 * Equal values return thing1; max likewise returns thing1 on a tie.
	 */
	public static <T extends Comparable<T>> T min(T thing1, T thing2) {
		return isLessThanOrEqualTo(thing1, thing2) ? thing1 : thing2;
	}

	public static <T extends Comparable<T>> T max(T thing1, T thing2, boolean nullWinsComparison)
	{
		if (thing1 == null || thing2 == null) {
			return nullWinsComparison ? null : thing1 == null ? thing2 : thing1;
		} else {
			return max(thing1, thing2);
		}
	}

	public static <T extends Comparable<T>> T max(T thing1, T thing2) {
		return isGreaterThanOrEqualTo(thing1, thing2) ? thing1 : thing2;
	}

	public static <T extends Comparable<T>> boolean isGreaterThan(T thing1, T thing2) {
		return thing1.compareTo(thing2) > 0;
	}

	public static <T extends Comparable<T>> boolean isGreaterThanOrEqualTo(T thing1, T thing2) {
		return thing1.compareTo(thing2) >= 0;
	}

	public static <T extends Comparable<T>> boolean isLessThan(T thing1, T thing2) {
		return thing1.compareTo(thing2) < 0;
	}

	public static <T extends Comparable<T>> boolean isLessThanOrEqualTo(T thing1, T thing2) {
		return thing1.compareTo(thing2) <= 0;
	}

	public static <T, U extends Comparable<U>> int compareInOrder(T thing1, T thing2, Function<T, U> ... functions) {
		return comparingInOrder(functions).compare(thing1, thing2);
	}


	/**
	 * Keys are compared in order and the first nonzero result decides; with no functions every
	 * pair compares as 0. Example: keys (age, name) compare names only when ages are equal.
	 */
	public static <T, U extends Comparable<U>> Comparator<T> comparingInOrder(Function<T, U> ... functions)
	{
		return (t1, t2) -> {
			int comparison = 0;
			for (int i = 0; i < functions.length && comparison == 0; i++) {
				comparison = functions[i].apply(t1).compareTo(functions[i].apply(t2));
			}
			return comparison;
		};
	}

	/**
	 * Chains with thenComparing in array order; at least one comparator is required, since
	 * comparators[0] is read directly.
	 */
	public static <T> Comparator<T> comparingInOrder(Comparator<T> ... comparators)
	{
		Comparator<T> comparator = comparators[0];
		for (int i = 1; i < comparators.length; i++) {
			comparator = comparator.thenComparing(comparators[i]);
		}
		return comparator;
	}
}
