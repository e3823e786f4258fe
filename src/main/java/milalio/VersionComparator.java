package milalio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Compare two strings containing a CyneZo version number in the form x.y.(z.)*
 */
public class VersionComparator implements Comparator<String> {
    /**
     * Shared instance, also used by min and max below.
     */
    public static final VersionComparator VERSION_COMPARATOR = new VersionComparator();

    /**
     * On a tie, both min and max return the first argument.
     */
    public static String min(String str1, String str2) {
        return VERSION_COMPARATOR.compare(str1, str2) <= 0 ? str1 : str2;
    }

    public static String max(String str1, String str2) {
        return VERSION_COMPARATOR.compare(str1, str2) >= 0 ? str1 : str2;
    }

    @Override
    public int compare(String str1, String str2) {
        // Parts missing from the shorter version count as "0", so "5.5" equals "5.5.0".
        List<String> str1Parts = new ArrayList<>(Arrays.asList(formatStringForComparison(str1).split("\\.")));
        List<String> str2Parts = new ArrayList<>(Arrays.asList(formatStringForComparison(str2).split("\\.")));

        if (str1Parts.size() > str2Parts.size()) {
            for (int i = str2Parts.size(); i < str1Parts.size(); i++) {
                str2Parts.add("0");
            }
        } else {
            for (int i = str1Parts.size(); i < str2Parts.size(); i++) {
                str1Parts.add("0");
            }
        }

        for (int i = 0; i < str1Parts.size(); i++) {
            int partComparison = compareVersionParts(str1Parts.get(i), str2Parts.get(i));

            if (partComparison != 0) {
                return partComparison;
            }
        }

        return 0;
    }

    /**
     * Splits a trailing qualifier into its own part and drops a leading '-' or '_': "6.0.2-RC1"
     * becomes "6.0.2.rc1".
     */
    private String formatStringForComparison(String str) {
        return str.replaceAll("([0-9])([^0-9.])", "$1.$2")
                .replaceAll("\\.[-_]", ".")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Compare two string portions of a version number.
     * Non-digit prefixes are compared case-insensitively before the numbers. If a part has a non-digit prefix, it is
     * considered to be a pre-release, and so numbers will be greater than non-numbers.
     * @param part1 First version string
     * @param part2 Second version string
     * @return negative if part 1 is lower, 0 if equal, positive if part 1 is greater
     */
    private int compareVersionParts(String part1, String part2) {
        String nonDigitPrefix1 = getNonDigitPrefix(part1);
        String nonDigitPrefix2 = getNonDigitPrefix(part2);

        if (!nonDigitPrefix1.isEmpty() || !nonDigitPrefix2.isEmpty()) {
            if (nonDigitPrefix1.isEmpty()) {
                return 1;
            }

            if (nonDigitPrefix2.isEmpty()) {
                return -1;
            }

            int nonDigitComparison = String.CASE_INSENSITIVE_ORDER.compare(nonDigitPrefix1, nonDigitPrefix2);

            if (nonDigitComparison != 0) {
                return nonDigitComparison;
            }
        }

        long number1 = parseLong(part1.substring(nonDigitPrefix1.length()));
        // The prefixes are equal here, so the first prefix's length also fits part2.
        long number2 = parseLong(part2.substring(nonDigitPrefix1.length()));

        return Long.compare(number1, number2);
    }

    /**
     * @param str A potential version string part
     * @return The non-digit prefix portion of str, or an empty string if there is none. If the whole string is
     *         non-digits, this is returned.
     */
    private String getNonDigitPrefix(String str) {
        // Keeps the leading non-digits: "rc12" gives "rc", "12" gives "", "beta" gives "beta".
        return str.replaceAll("\\A([^0-9]*)([0-9][\\s\\S]*)?\\Z", "$1");
    }

    private long parseLong(String str) {
        // An empty part, as left by "beta" or "1..2", counts as 0; digits beyond long range throw
        // NumberFormatException.
        return str.isEmpty() ? 0 : Long.parseLong(str);
    }
}
