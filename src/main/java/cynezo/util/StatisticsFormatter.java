package cynezo.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Static methods for formatting numbers (particularly numbers almost always used as statistics) in a user-readable text format.
 * 
 */
public class StatisticsFormatter {

	/** The multiplier applied to relative frequencies, giving hits per million tokens. */
	public static final int RELATIVE_FREQUENCY_MULTIPLIER = 1_000_000;

	/** The number of bytes in a kilobyte. */
	public static final long BYTES_PER_KILOBYTE = 1024l;

	/** The number of bytes in a megabyte. */
	public static final long BYTES_PER_MEGABYTE = 1024l * BYTES_PER_KILOBYTE;

	/** The number of bytes in a gigabyte. */
	public static final long BYTES_PER_GIGABYTE = 1024l * BYTES_PER_MEGABYTE;

	/** The number of bytes in a terabyte. */
	public static final long BYTES_PER_TERABYTE = 1024l * BYTES_PER_GIGABYTE;


	/** The decimal separator used by the system locale. */
	public static char getDecimalSeparator() {
		// Reads the default locale on every call; the cast relies on the instance being a
		// DecimalFormat.
		return ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
	}

	/** The grouping separator used by the system locale. */
	public static char getGroupingSeparator() {
		return ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getGroupingSeparator();
	}


	/**
	 * The unit is chosen from the unrounded value, so rounding can reach the next unit: 999_999
	 * gives "1000K", while 1_499 gives "1K".
	 */
	public static String abbreviateTokenCount(double tokens) {
		if (tokens < 1_000) {
			return String.format("%.0f", tokens);
		} else if (tokens < 1_000_000) {
			return String.format("%.0fK", tokens / 1_000);
		} else if (tokens < 1_000_000_000) {
			return String.format("%.0fM", tokens / 1_000_000);
		} else {
			return String.format("%.0fB", tokens / 1_000_000_000);
		}
	}

	/**
	 * Steps are 1024, and halves round up: 1023.6 gives "1024B", 1536 gives "2KB".
	 */
	public static String abbreviateByteCount(double bytes) {
		if (bytes < BYTES_PER_KILOBYTE) {
			return String.format("%.0fB", bytes);
		} else if (bytes < BYTES_PER_MEGABYTE) {
			return String.format("%.0fKB", bytes / BYTES_PER_KILOBYTE);
		} else if (bytes < BYTES_PER_GIGABYTE) {
			return String.format("%.0fMB", bytes / BYTES_PER_MEGABYTE);
		} else if (bytes < BYTES_PER_TERABYTE) {
			return String.format("%.0fGB", bytes / BYTES_PER_GIGABYTE);
		} else {
			return String.format("%.0fTB", bytes / BYTES_PER_TERABYTE);
		}
	}


	/** Formats the integer number with separators for easy reading. */
	public static String formatInteger(long number) {
		// Grouping follows the default locale, so 1234567 becomes "1,234,567" where the separator
		// is a comma.
		return String.format("%,d", number);
	}

	/**
	 * Calculates the relative frequency from a given number of hits and the total number of tokens.
	 *
	 * @param hits the number of hits.
	 * @param tokenCount the total number of tokens.
	 * @return the relative frequency.
	 */
	public static double calculateRelativeFrequency(int hits, int tokenCount) {
		// A zero token count gives 0, not NaN or infinity. Example: 25 hits in 5_000_000 tokens is
		// 0.000005, times 1_000_000 gives 5.0.
		final double relativeFrequency = tokenCount == 0 ? 0 : ((double) hits) / tokenCount;
		return relativeFrequency * RELATIVE_FREQUENCY_MULTIPLIER;
	}

	/**
	 * Given a number of hits and a total number of tokens, calculates the relative frequency in hits per million tokens.
	 * The result is a string formatted to a set number of significant figures and decimal places.
	 *
	 * @param hits the number of hits.
	 * @param tokenCount the total number of tokens.
	 * @return the relative frequency in hits per million tokens, as a string.
	 */
	public static String formatRelativeFrequency(int hits, int tokenCount) {
		return formatRelativeFrequency(calculateRelativeFrequency(hits, tokenCount));
	}

	/**
	 * Formats the given relative frequency (measured in hits per million words) to a fixed number of significant figures and decimal points.
	 *
	 * @param relativeFrequency the relative frequency.
	 * @return the relative frequency in hits per million tokens, formatted to a string.
	 */
	public static String formatRelativeFrequency(double relativeFrequency) {
		// At least two decimal places and one significant figure: 5.0 gives "5.00", 0.000123 gives
		// "0.0001".
		return toDecimalPlacesAndSigFigs(relativeFrequency, 2, 1);
	}

	/**
	 * Formats a number with a dynamic number of decimal places and separators for easy reading.
	 * <br>
	 * The maximum number of decimal places is 12.
	 * 
	 * @param value the value to format.
	 * @return the number, formatted with separators.
	 * @see #toDecimalPlacesAsNecessary(double, int)
	 */
	public static String toDecimalPlacesAsNecessary(double value) {
		return toDecimalPlacesAsNecessary(value, 12);
	}

	/**
	 * Formats a number with a dynamic number of decimal places and separators for easy reading.
	 * 
	 * @param value the value to format.
	 * @param maximumDecimalPlaces the maximum number of decimal places for the formatted number.
	 * @return the number, formatted with separators.
	 */
	public static String toDecimalPlacesAsNecessary(double value, int maximumDecimalPlaces) {
		// NaN and the infinities go to %f directly, as BigDecimal cannot hold them.
		if (!Double.isFinite(value)) {
			return String.format("%,f", value);
		}
		
		// Taking 12 significant figures as the maximum accuracy, removing trailing zeroes to catch cases where the floating point value is rounded to a number with fewer decimal places
		final BigDecimal number = maximumDecimalPlaces > 12 ?
				new BigDecimal(value)
				: new BigDecimal(value, new MathContext(12)).stripTrailingZeros();
		
		// Avoiding errors with negative decimal places displayed by %f:
		final int decimalPlaces = Math.max(0, Math.min(number.scale(), maximumDecimalPlaces));
		
		// Rounding to 12 significant figures and stripping zeros removes binary noise: 0.1 + 0.2
		// gives 0.3, scale 1, shown as "0.3". Stripping can leave a negative scale, as 1200
		// becomes 1.2E+3 with scale -2, hence the clamp to 0. Above 12 places the exact binary
		// expansion is used unstripped, and its scale decides the places.
		return String.format("%,." + decimalPlaces + "f", number.doubleValue());
	}

	/**
	 * Formats a number with a minimum number of decimal places and significant figures, as well as grouping separators for easy reading of large numbers.
	 * 
	 * @param value the value to format.
	 * @param minDecimalPlaces the minimum number of decimal places in the formatted number.
	 * @param minSignificantFigures the minimum number of significant figures in the formatted number.
	 * @return the number, formatted with separators.
	 */
	public static String toDecimalPlacesAndSigFigs(double value, int minDecimalPlaces, int minSignificantFigures) {
		// Both minimums may be zero but not negative.
		if (minDecimalPlaces < 0) {
			throw new IllegalArgumentException("Negative minimum number of decimal places not allowed: " + minDecimalPlaces);
		}
		if (minSignificantFigures < 0) {
			throw new IllegalArgumentException("Negative minimum number of significant figures not allowed: " + minSignificantFigures);
		}

		// Handling edge cases:
		if (value == 0) {
			// Zero is always "0", whatever the minimums, and is kept away from log10, which would
			// give negative infinity.
			return "0";
		}
		// Negative values are formatted by magnitude, and the sign is then prepended.
		if (value < 0) {
			// Invert, save the process of working out the significant figures, then add the minus sign again
			return "-" + toDecimalPlacesAndSigFigs(-value, minDecimalPlaces, minSignificantFigures);
		}

		// Work out the number of decimal places to show
		int decimalPlacesForFirstSigFig = decimalPlaceOfFirstSigFig(value);
		// 0.0456 has its first significant figure at place 2, so one significant figure needs 2
		// places. For values of 1 or more the place is 0 or negative, and minDecimalPlaces takes
		// over.
		int decimalPlacesForMinSigFigs = decimalPlacesForFirstSigFig + minSignificantFigures - 1;
		int decimalPlaces = Math.max(minDecimalPlaces, decimalPlacesForMinSigFigs);
		
		// Trying to avoid rounding errors that remove a leading digit
		// Working out if the number of decimal places needs adjustment, then adjusting:
		double shiftedNumber = value * Math.pow(10, decimalPlaces);
		double roundedShiftedNumber = Math.round(shiftedNumber);
		if (decimalPlaceOfFirstSigFig(shiftedNumber) > decimalPlaceOfFirstSigFig(roundedShiftedNumber)) {
			// Rounding can carry into a new leading digit and give one figure more than asked.
			// With 0 minimum places and 1 figure, 0.0996 would show as "0.10", so one place is
			// dropped to give "0.1".
			decimalPlaces = Math.max(minDecimalPlaces, decimalPlacesForMinSigFigs - 1);
		}
		
		// Format
		return String.format("%,." + decimalPlaces + "f", value);
	}

	/**
	 * Parses a number from the whole string with a locale-sensitive number format.
	 * <br>
	 * See {@link NumberFormat#parse(String)}.
	 * 
	 * @param str the string to parse a number from.
	 * @return the parsed number.
	 * @throws ParseException if a number cannot be parsed form the string.
	 */
	public static Number parseWholeString(String str) throws ParseException {
		return parseWholeString(str, NumberFormat.getNumberInstance());
	}

	/**
	 * Parses a number from the whole string with the given number format.
	 * 
	 * @param str the string to parse a number from.
	 * @param numberFormat the format to parse the number with.
	 * @return the parsed number.
	 * @throws ParseException if a number cannot be parsed form the string.
	 */
	public static Number parseWholeString(String str, NumberFormat numberFormat) throws ParseException {
		// Parsing stops at the first character it cannot use, so "12abc" returns 12 at index 2.
		// Comparing the index with the length rejects such trailing text, and the error offset is
		// the failing index or where the trailing text begins.
		final ParsePosition parsePosition = new ParsePosition(0);
		final Number number = numberFormat.parse(str, parsePosition);
		if (number == null || parsePosition.getIndex() != str.length()) {
			throw new ParseException("Invalid number: " + str,
					parsePosition.getErrorIndex() == -1 ?
							parsePosition.getIndex()
							: parsePosition.getErrorIndex());
		}
		
		// If the number doesn't have a fractional portion, turning it into an Integer instead
		return number.intValue() == number.doubleValue() ?
				number.intValue()
				: number;
	}

	/**
	 * Calculates the decimal place (0-indexed) of the first significant figure in the number.
	 * 
	 * @param value the value to calculate the decimal place of the first significant figure of.
	 * @return the 0-indexed decimal place of first significant figure in the number.
	 */
	private static int decimalPlaceOfFirstSigFig(double value) {
		// 0.05 gives ceil(1.301) = 2, 5 gives 0, 50 gives -1; exact powers of ten land on their
		// own place, as 0.1 gives 1. Callers must not pass 0.
		return (int) Math.ceil(-Math.log10(Math.abs(value)));
	}
}
