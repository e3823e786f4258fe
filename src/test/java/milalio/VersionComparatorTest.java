/*
 * Checks VERSION_COMPARATOR and its max and min helpers. Numeric parts are compared as numbers,
 * missing parts count as zero, and a pre-release suffix sorts before the release itself.
 */
package milalio;

import org.junit.jupiter.api.Test;

import static milalio.VersionComparator.VERSION_COMPARATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionComparatorTest {
    @Test
    void numbersCompareAsNumbersAndMissingPartsAreZero() {
        assertTrue(VERSION_COMPARATOR.compare("6.0.10", "6.0.9") > 0);
        assertEquals(0, VERSION_COMPARATOR.compare("6.0", "6.0.0"));
        assertTrue(VERSION_COMPARATOR.compare("5.5.1.3", "6") < 0);
    }

    @Test
    void preReleasesComeBeforeTheRelease() {
        assertTrue(VERSION_COMPARATOR.compare("6.0.2-beta1", "6.0.2") < 0);
        // This holds only if labels are compared ignoring case or by rank, because in plain
        // character order 'B' sorts before 'a'.
        assertTrue(VERSION_COMPARATOR.compare("6.0.2-alpha2", "6.0.2-Beta1") < 0);
        // The rc numbers are compared as numbers, so 2 comes before 10, although "rc10" sorts
        // first as text.
        assertTrue(VERSION_COMPARATOR.compare("6.0.2rc2", "6.0.2rc10") < 0);
        assertEquals("6.0.2", VersionComparator.max("6.0.2-beta1", "6.0.2"));
        assertEquals("5.9", VersionComparator.min("6.0", "5.9"));
    }
}
