package cynezo.util;

import com.neovisionaries.i18n.LanguageCode;

import java.util.List;
import java.util.regex.Pattern;

public class LanguageCodeUtil {

    /**
     * Codes passed to the lookups below are first normalized, with "zh" and "cmn" given as one
     * group.
     */
    private static final StringEquivalenceClassComparator LANGUAGE_CODE_COMPARATOR
            = new StringEquivalenceClassComparator(true, List.of("zh", "cmn"));

    public static String getDisplayName(String languageCodeString) {
        languageCodeString = LANGUAGE_CODE_COMPARATOR.normalize(languageCodeString);
        LanguageCode languageCode = LanguageCode.getByCode(languageCodeString);
        // The "xx" check uses the normalized string. Any other unknown code yields null.
        return languageCodeString.equals("xx")
                ? "Multi-language"
                : languageCode == null ? null : languageCode.getName();
    }

    public static LanguageCode getLanguageCodeObject(String languageCodeString) {
        return LanguageCode.getByCode(LANGUAGE_CODE_COMPARATOR.normalize(languageCodeString));
    }

    public static LanguageCode getLanguageCode(String language) {
        if (language == null) {
            return null;
        }
        // Go from most specific to least specific
        String languageRegex = Pattern.quote(language.strip());
        // There are two passes: the full text, then the text with bracketed parts removed
        // ("English (Old)" becomes "English"). Each pass tries an exact, then a prefix, then a
        // suffix match.
        for (int i = 0; i < 2; i++) {
            List<LanguageCode> languageCodes = LanguageCode.findByName(languageRegex);
            if (!languageCodes.isEmpty()) {
                return languageCodes.get(0); // Get first match
            }

            // Allow it to match the start of a name, e.g., "English" and "English (Ancient)"
            languageCodes = LanguageCode.findByName(languageRegex + "\\s+.*");
            if (!languageCodes.isEmpty()) {
                return languageCodes.get(0); // Get first match
            }

            // Allow it to match the end of a name, e.g., "English" and "Middle English"
            languageCodes = LanguageCode.findByName(".*\\s+" + languageRegex);
            if (!languageCodes.isEmpty()) {
                return languageCodes.get(0); // Get first match
            }

            // Next time around, remove bracketed parts
            languageRegex = Pattern.quote(language.replaceAll("\\([^)]*\\)", "").strip());
        }

        return null;
    }

}
