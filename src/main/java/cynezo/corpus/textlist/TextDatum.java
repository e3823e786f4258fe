package cynezo.corpus.textlist;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import cynezo.statisticalmeasures.TextMeasure;

/**
 * A single row in a corpus subcorpus's text list TSV file, containing values
 * for text measures and text attributes for a file in the corpus subcorpus.
 *
 * @param textMeasureStatistics
 * 		The text measures. Makes the assumption that each type's index in its
 * 		{@link TextMeasure#TEXT_MEASURES} list matches the index in {@code
 *        textMeasureStatistics}.
 */
public record TextDatum(
		int fileId,
		String fileName,
		int tokenCount,
		List<?> textMeasureStatistics,
		Map<String, String> attributes
) implements Serializable {
	/**
	 * Parses a row laid out as ID, name, token count, one column per text measure, then one per
	 * attribute in the given order.
	 */
	public TextDatum(String[] strings, List<String> attributeNames) {
		this(
				Integer.parseInt(strings[0]),
				strings[1],
				Integer.parseInt(strings[2]),
				Arrays.stream(strings)
						.skip(3)
						.limit(TextMeasure.TEXT_MEASURES.size())
						.map(str -> {
							try {
								// Integers are tried first so counts come back as Integer; other
								// values, including NaN, are read as Double.
								return Integer.parseInt(str);
							} catch (NumberFormatException e) {
								return Double.parseDouble(str);
							}
						})
						.toList(),
				IntStream.iterate(0, i -> i < attributeNames.size(), i -> i + 1)
						.boxed()
						.collect(Collectors.toUnmodifiableMap(
								attributeNames::get,
								i -> strings[3 + TextMeasure.TEXT_MEASURES.size() + i]
						))
		);
		// Only checked with assertions enabled; a row with too few columns already fails above
		// with an index exception.
		assert attributeNames.size() + 3 + TextMeasure.TEXT_MEASURES.size() == strings.length;
	}

	public static String getTsvHeader(List<String> attributeNames) {
		// Column order must match toTsvString and the parsing constructor.
		return
				"ID\tName\tToken count\t"
						+ TextMeasure.TEXT_MEASURES.stream()
						.map(TextMeasure::label)
						.collect(Collectors.joining("\t"))
						+ "\t" + String.join("\t", attributeNames);
	}

	public static List<String> getAttributeNames(String[] tsvHeaderValues) {
		// Attribute names are the header cells after the fixed and text measure columns.
		return Arrays.stream(tsvHeaderValues)
				.skip(3 + TextMeasure.TEXT_MEASURES.size())
				.toList();
	}

	public <T> T getStatistic(TextMeasure<T> textMeasure) {
		// Unchecked cast; correct only while statistics are stored in TEXT_MEASURES order.
		return (T) textMeasureStatistics.get(TextMeasure.TEXT_MEASURES.indexOf(textMeasure));
	}

	public String toTsvString(List<String> attributeNames) {
		return fileId + "\t"
				+ fileName + "\t"
				+ tokenCount + "\t"
				+ textMeasureStatistics.stream()
				.map(Object::toString)
				.collect(Collectors.joining("\t")) + "\t"
				+ attributeNames.stream()
				.map(name -> attributes.getOrDefault(name, ""))
				.collect(Collectors.joining("\t"));
	}
}
