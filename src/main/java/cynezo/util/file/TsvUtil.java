/*
 * Reads and writes tab-separated text files of two shapes: key/value setting lines, and tables
 * where info lines end at a dashed separator line, followed by one column-heading line and then
 * data rows. The writers produce that layout, and every table reader streams lines through
 * processLinesWhile, which splits each line on tabs, checks for thread interruption and stops once
 * the caller's predicate returns false. Before the separator, "Decimal separator" and "Grouping
 * separator" lines change the DecimalFormat later used on the rows. Interruption reaches callers
 * as InterruptedException, whether it is raised by the checker or by a channel closed on
 * interrupt.
 */
package cynezo.util.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.scene.control.TableColumn;

import cynezo.ir.index.dataextraction.TxtUtil;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.RenjinUtil;
import cynezo.ui.util.TableViewUtil;
import cynezo.util.InterruptionChecker;
import cynezo.util.LocalDateUtil;
import cynezo.util.StatisticsFormatter;
import cynezo.util.UncheckedInterruptedException;
import cynezo.util.collection.CollectionUtil;

import org.renjin.sexp.ListVector;

public class TsvUtil {

	/**
	 * Readers recognise this only as the sole value on its line, so it must be written without any
	 * tab beside it.
	 */
	private static final String TABLE_START_SEPARATOR = "--------------------------------------------------";

	/**
	 * Entries are written in the map's iteration order, and keys and values must hold no tab or
	 * newline to be read back as one pair.
	 */
	public static void writeFile(File file, Map<?,?> settingsMap) throws IOException {
		try (final BufferedWriter bufferedWriter = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			for (Map.Entry<?,?> entry : settingsMap.entrySet()) {
				bufferedWriter.write(entry.getKey() + "\t" + entry.getValue() + "\n");
			}
		}
	}

	public static void writeFile(File file, String... keysAndValues) throws IOException {
		// Keys and values alternate, so an odd count such as "a", "1", "b" is rejected before the
		// file is opened or truncated.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Unequal number of keys and values received.");
		}

		try (final BufferedWriter bufferedWriter = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				bufferedWriter.write(keysAndValues[i] + "\t" + keysAndValues[i + 1] + "\n");
			}
		}
	}

	public static <S> void writeTableToFile(
			File file,
			String infoAboutTable,
			List<TableColumn<S, ?>> columns,
			List<S> rows,
			BiFunction<TableColumn<S, ?>, S, String> cellStringFunction) throws IOException, InterruptedException {
		// The header line is built from the same columns whose cells are written for each row.
		writeTableToFile(file, infoAboutTable, TableViewUtil.getTsvHeaderString(columns), columns, rows,
				cellStringFunction);
	}

	public static <S> void writeTableToFile(
			File file,
			String infoAboutTable,
			String columnHeaderString,
			List<TableColumn<S, ?>> columns,
			List<S> rows,
			BiFunction<TableColumn<S, ?>, S, String> cellStringFunction) throws IOException, InterruptedException {
		// Both texts must end in a newline (or the info be empty) so the separator and the first
		// row each start their own line.
		assert infoAboutTable.isEmpty() || infoAboutTable.endsWith("\n");
		assert columnHeaderString.endsWith("\n");
		// With no charset given, Files.newBufferedWriter writes UTF-8, the charset the readers
		// use.
		try (final BufferedWriter bufferedWriter = Files.newBufferedWriter(file.toPath())) {
			InterruptionChecker.throwExceptionIfInterrupted();

			bufferedWriter.write(infoAboutTable);
			bufferedWriter.write(TABLE_START_SEPARATOR + "\n");
			bufferedWriter.write(columnHeaderString);

			for (S row : rows) {
				InterruptionChecker.throwExceptionIfInterrupted();

				// A tab goes before every cell but the first, so three columns give "a\tb\tc\n"
				// with no trailing tab.
				boolean hadFirstColumn = false;
				for (TableColumn<S, ?> column : columns) {
					if (hadFirstColumn) {
						bufferedWriter.write("\t");
					}
					bufferedWriter.write(cellStringFunction.apply(column, row));
					hadFirstColumn = true;
				}
				bufferedWriter.write("\n");
			}
		}
	}

	public static String readValue(File file, String setting) {
		// Yields null when the setting is absent or the file cannot be read.
		return readValues(file, setting).get(0);
	}

	/**
	 * Reads the specified setting keys and returns them in a list. If a setting does not exist,
	 * the entry in the list will be {@code null}.
	 * @param settingKeys The TSV setting keys to read.
	 * @return The list of values in the same order as {@code settingKeys}, with {@code null} values for settings
	 * that do not exist.
	 */
	public static List<String> readValues(File file, String... settingKeys) {
		// With no keys, an empty list is returned without touching the file.
		if (settingKeys.length == 0) {
			return new ArrayList<>();
		}
		final List<String> settingKeyList = Arrays.asList(settingKeys);
		// Pre-filled with nulls so each position matches settingKeys and stays null if its key is
		// never found.
		final List<String> values = new ArrayList<>(Collections.nCopies(settingKeys.length, (String) null));
		if (file.exists() && file.isFile()) {
			try {
				List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
				for (String line: lines) {
					// The -1 limit keeps trailing empty strings, so "key\t" yields the empty value
					// "" instead of dropping it.
					final String[] keyAndValue = line.split("\t", -1);
					final int index = settingKeyList.indexOf(keyAndValue[0]);
					if (index >= 0) {
						values.set(index, keyAndValue[1]);
						// Reading stops as soon as every key has a value, so later lines are
						// skipped; a key repeated before then keeps its later value.
						if (!values.contains(null)) {
							return values;
						}
					}
				}
			} catch (IOException e) {
				// On a read error, the values found so far are returned and the rest stay null.
				e.printStackTrace();
			}
		}
		return values;
	}

	public static void setValue(File file, String setting, String newValue) throws IOException {
		// The setting is stored as a single line, so the value must not span lines.
		assert !newValue.contains("\n");
		final String newLine = setting + "\t" + newValue;
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

		final AtomicBoolean valueWasSet = new AtomicBoolean(false);
		lines.replaceAll(line -> {
			// Matching on the key plus a tab keeps setting "a" from replacing "ab"; every matching
			// line is replaced, so duplicates all take the new value.
			if (line.startsWith(setting + "\t")) {
				valueWasSet.set(true);
				return newLine;
			} else {
				return line;
			}
		});

		// An absent setting is appended at the end; the file itself must already exist, or
		// readAllLines throws.
		if (!valueWasSet.get()) {
			lines.add(newLine);
		}

		TxtUtil.writeLines(file, lines);
	}

	public static List<String> readTableColumnHeadings(File file) throws IOException, InterruptedException {
		final AtomicBoolean separatorSeen = new AtomicBoolean(false);
		final List<String> columnHeadings = new ArrayList<>();
		// Lines up to the separator are skipped, the next line becomes the headings and reading
		// stops there; with no separator the list stays empty.
		processLinesWhile(file, values -> {
			if (!separatorSeen.get()) {
				if (values.length == 1 && values[0].equals(TABLE_START_SEPARATOR)) {
					separatorSeen.set(true);
				}
			} else {
				CollectionUtil.addAll(columnHeadings, values);
				return false;
			}
			return true;
		});
		return columnHeadings;
	}

	public static List<List<?>> readTable(File file) throws IOException, InterruptedException {
		return readTableWhile(file, lines -> true);
	}

	/**
	 * @param file The file to read the table from.
	 * @param predicate Returns true if the lines should continue to be read, otherwise false.
	 * @throws IOException If it cannot read the file.
	 * @throws InterruptedException If it is interrupted by another thread.
	 */
	public static List<List<?>> readTableWhile(File file, Predicate<List<?>> predicate) throws IOException, InterruptedException {
		final List<List<?>> table = new ArrayList<>();

		final AtomicInteger lineNumber = new AtomicInteger(-1);
		final AtomicInteger tableStartLineNumber = new AtomicInteger(-1);

		// Uses the default locale's symbols unless separator lines before the table override them.
		final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
		final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

		processLinesWhile(file, values -> {
			lineNumber.incrementAndGet();
			if (tableStartLineNumber.get() == -1) {
				if (values.length == 1
						&& values[0].equals(TABLE_START_SEPARATOR)) {
					tableStartLineNumber.set(lineNumber.get() + 2);
				} else if (setSeparatorIfNecessary(values, decimalFormatSymbols)) {
					// getDecimalFormatSymbols returns a copy, so the edited symbols must be set
					// back for parsing to use them.
					decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
				}
			} else if (lineNumber.get() >= tableStartLineNumber.get()) {
				final List<?> parsedValues = Arrays.stream(values)
						.map(value -> parseString(value, decimalFormat))
						.toList();
				// The predicate sees each parsed row first; returning false stops reading and
				// leaves that row out.
				if (!predicate.test(parsedValues)) {
					return false;
				}
				table.add(parsedValues);
			}
			return true;
		});

		return table;
	}

	public static ListVector readTableAsDataFrame(File file) throws IOException, InterruptedException {
		// Column vectors and their names are collected separately
		final List<List<String>> columns = new ArrayList<>();
		final List<String> columnNames = new ArrayList<>();

		final AtomicInteger lineNumber = new AtomicInteger(-1);
		final AtomicInteger dataStartLineNumber = new AtomicInteger(-1);

		// Filled from lines before the separator that have several values and are not separator
		// settings, keyed by the lowercased first value with the rest as its list; single-value
		// lines are ignored.
		final Map<String, List<String>> attributes = new HashMap<>();
		final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
		final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();

		processLines(file, values -> {
			lineNumber.incrementAndGet();
			if (dataStartLineNumber.get() == -1) {
				if (values.length == 1
						&& values[0].equals(TABLE_START_SEPARATOR)) {
					// Same offset as in readTableWhile: the heading line follows the separator and
					// data starts one line later.
					dataStartLineNumber.set(lineNumber.get() + 2);
				} else if (values.length > 1) {
					final boolean separatorWasSet =
							setSeparatorIfNecessary(values, decimalFormatSymbols);
					if (!separatorWasSet) {
						attributes.put(values[0].toLowerCase(Locale.ROOT),
								CollectionUtil.subListFrom(values, 1));
					} else {
						decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
					}
				}
			} else if (lineNumber.get() < dataStartLineNumber.get()) {
				// The heading line creates one empty column per name, in order.
				Arrays.stream(values).forEach(columnName -> {
					columns.add(new ArrayList<>());
					columnNames.add(columnName);
				});
			} else {
				// Values are kept as strings and added by position; the decimal format is passed
				// on so the data frame builder can read numbers.
				for (int i = 0; i < values.length; i++) {
					columns.get(i).add(values[i]);
				}
			}
		});

		return RenjinUtil.createDataFrame(columns, columnNames, attributes, decimalFormat);
	}

	public static void processLines(File file, Consumer<String[]> lineProcessor) throws IOException, InterruptedException {
		processLinesWhile(file, values -> {
			lineProcessor.accept(values);
			return true;
		});
	}

	/**
	 * @param file The file to read the lines from.
	 * @param lineProcessor Returns true if the lines should continue to be read, otherwise false.
	 * @throws IOException If it cannot read the file.
	 * @throws InterruptedException If it is interrupted by another thread.
	 */
	public static void processLinesWhile(File file, Predicate<String[]> lineProcessor) throws IOException, InterruptedException {
		// dropWhile runs processLine on each line until it returns false, and findFirst pulls the
		// lazy stream far enough to do so; closing the stream releases the file.
		try (final Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
			//noinspection ResultOfMethodCallIgnored
			lines.dropWhile(line -> processLine(line, lineProcessor))
					.findFirst();
		} catch (UncheckedInterruptedException e) {
			// The checker's unchecked interruption cannot leave the lambda as a checked exception,
			// so it is converted here.
			throw new InterruptedException();
		} catch (UncheckedIOException e) {
			// Files.lines wraps read errors in UncheckedIOException; a ClosedByInterruptException
			// cause means the thread was interrupted while reading.
			if (e.getCause() instanceof ClosedByInterruptException) {
				throw new InterruptedException();
			}
			throw e.getCause();
		}
	}

	/**
	 * Processes the specified line.
	 * @param line The line to process.
	 * @param lineProcessor Returns true if the lines should continue to be read, otherwise false.
	 */
	private static boolean processLine(String line, Predicate<String[]> lineProcessor) {
		// The -1 limit keeps trailing empty cells, so a row's value count stays equal to its tab
		// count plus one.
		final String[] values = line.split("\t", -1);
		InterruptionChecker.throwUncheckedExceptionIfInterrupted();
		return lineProcessor.test(values);
	}

	private static boolean setSeparatorIfNecessary(String[] lineValues, DecimalFormatSymbols decimalFormatSymbols) {
		// Only two-value lines with these exact labels count, and true is returned only when a
		// symbol was changed.
		if (lineValues.length == 2) {
			switch (lineValues[0]) {
				case "Decimal separator":
					if (lineValues[1].length() > 1) {
						throw new IllegalArgumentException("Decimal separator can only be a single character, but is \"" + lineValues[1] + "\".");
					}
					decimalFormatSymbols.setDecimalSeparator(lineValues[1].charAt(0));
					return true;
				case "Grouping separator":
					if (lineValues[1].length() > 1) {
						throw new IllegalArgumentException("Grouping separator can only be a single character, but is \"" + lineValues[1] + "\".");
					}
					decimalFormatSymbols.setGroupingSeparator(lineValues[1].charAt(0));
					return true;
			}
		}
		return false;
	}

	@SuppressWarnings({ "UnnecessaryUnboxing", "NumberEquality" })
	private static Object parseString(String value, NumberFormat numberFormat) {
		try {
			// The whole string must parse as a number, and the result is always a Double: "3"
			// gives 3.0 through the long branch, "2.5" gives 2.5.
			final Number number = StatisticsFormatter.parseWholeString(value, numberFormat);
			//noinspection RedundantCast
			return number.doubleValue() == number.longValue() ? (double) number.longValue() : number.doubleValue();
		} catch (ParseException e) {
			// Text that is not a number is tried as an ISO date; if that yields null, the original
			// string is returned.
			final LocalDate date = LocalDateUtil.parseIsoDate(value);
			return NullUtil.firstNotNull(new Serializable[]{date, value});
		}
	}

}
