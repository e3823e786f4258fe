package cynezo.util;

import java.util.Arrays;
import java.util.List;

import cynezo.util.collection.CollectionUtil;

/**
 * Utility methods for working with {@link String}s.
 * 
 */
public class StringUtil {

	/**
	 * Given a list of strings, calculates the list of indices where they would start if they were concatenated.
	 * 
	 * @param strings an ordered list of strings.
	 * @return a list of integers, of the same length as {@code strings}, of the start positions of the strings when concatenated.
	 */
	public static List<Integer> getStartPositions(List<String> strings) {
		// Space for the running total at the end of each string
		Integer[] stringEnds = strings.stream()
				.map(String::length)
				.toArray(Integer[]::new);
		// Running total
		Arrays.parallelPrefix(stringEnds, Integer::sum);

		// Convert to List
		List<Integer> stringStarts = CollectionUtil.listOf(stringEnds);
		// The starts move one place back, preceded by a 0 and missing the final total
		stringStarts.add(0, 0);
		// For ["ab", "c", "def"], the lengths 2, 1, 3 sum to 2, 3, 6; prepending 0 and dropping
		// the final total gives 0, 2, 3. An empty list gives an empty result. Totals past
		// Integer.MAX_VALUE overflow.
		CollectionUtil.removeFinal(stringStarts);

		return stringStarts;
	}
}
