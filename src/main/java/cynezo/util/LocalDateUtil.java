package cynezo.util;

import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;

/**
 * A collection of static utility methods for using {@link java.time.LocalDate}.
 */
public class LocalDateUtil {

    /**
     * Parses a {@link LocalDate} from its ISO-8601 string representation,
     * which may be only partially specified.
     * If the day is missing, the first day of the month is used,
     * and if the month is missing as well, the first day of the year is used.
     *
     * @param dateString A string containing the ISO-8601 date representation
     *                   either as a <pre>YYYY-MM-DD</pre>, as a <pre>YYYY-MM</pre>, or as just <pre>YYYY</pre>.
     * @return A new {@link LocalDate} created by parsing {@code dateString},
     * or just {@code null} if a {@link LocalDate} couldn't be parsed from {@code dateString}.
     */
    public static LocalDate parseIsoDate(String dateString) {
        // The most specific format is tried first. For example, "2021-07" gives 2021-07-01, "2021"
        // gives 2021-01-01, and "2021-02-30" fails all three and gives null. A null dateString
        // throws NullPointerException, which is not caught.
        LocalDate dateObj = null;

        // Try with YYYY-MM-DD
        try {
            dateObj = LocalDate.parse(dateString);
        } catch (DateTimeParseException e) {
            // Try with YYYY-MM
            try {
                YearMonth yearMonthObj = YearMonth.parse(dateString);
                dateObj = yearMonthObj.atDay(1);
            } catch (DateTimeParseException e2) {
                // Try with YYYY
                try {
                    Year yearObj = Year.parse(dateString);
                    dateObj = yearObj.atMonth(1).atDay(1);
                } catch (DateTimeParseException e3) {
                    // Everything failed so...
                    dateObj = null;
                }
            }
        }

        return dateObj;
    }

}
