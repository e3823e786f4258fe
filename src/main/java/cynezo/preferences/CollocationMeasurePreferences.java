/*
 * Builds the default list of collocation measures from a flat constant table and keeps a separate
 * list of the filenames chosen by default. Each measure entry pairs a filename and label with a
 * NumberFilterPreference whose minimum comes from the table. deepCopy copies every measure through
 * DeepCopyable.deepCopy and copies the default-name list into a new ArrayList. After that, edits
 * to a copy's entries or lists do not reach the original.
 */
package cynezo.preferences;

import java.util.ArrayList;
import java.util.List;

public class CollocationMeasurePreferences implements DeepCopyable {
    /**
     * Items come in triples of filename, display label and minimum filter value. The size must
     * stay a multiple of three, or the constructor's get(i + 2) throws IndexOutOfBoundsException.
     */
    private static final List<Object> DEFAULT_PROPERTIES = List.of(
        "deltaP1.R", "Delta P1", 0.002,
        "deltaP2.R", "Delta P2", 0.002,
        "dice.R", "Dice", 0.005,
        "logDice.R", "Log Dice", 6,
        "logLik.R", "Log likelihood", 6.63,
        "logRatio.R", "Log ratio", 3,
        "mi.R", "MI", 3,
        "mi2.R", "MI2", 6,
        "mi3.R", "MI3", 9,
        "minSens.R", "Min. sensitivity", 0.002,
        "mu.R", "Mu", 8,
        "tScore.R", "T-score", 3,
        "zScore.R", "Z-score", 10,
        "percentAssociation.R", "% Association", 5
    );

    /**
     * Each name here matches a filename in DEFAULT_PROPERTIES: logDice.R, mi.R, deltaP1.R and
     * deltaP2.R.
     */
    private static final List<String> DEFAULT_DEFAULT_MEASURES = List.of(
        "logDice.R",
        "mi.R",
        "deltaP1.R",
        "deltaP2.R"
    );

    private List<CollocationMeasureProperties> measures;
    private List<String> defaultMeasures;

    public CollocationMeasurePreferences() {
        List<CollocationMeasureProperties> measureProperties = new ArrayList<>();
        // Steps through the table by three: 42 items give 14 measures, in table order.
        for (int i = 0; i < DEFAULT_PROPERTIES.size(); i += 3) {
            CollocationMeasureProperties currentMeasureProperties = new CollocationMeasureProperties();

            currentMeasureProperties.setFilename((String) DEFAULT_PROPERTIES.get(i));
            currentMeasureProperties.setLabel((String) DEFAULT_PROPERTIES.get(i + 1));
            NumberFilterPreference defaultFilter = new NumberFilterPreference();
            // The cast goes through Number because the table mixes Integer and Double literals.
            // For example, the logDice triple at i = 9 yields 6 as an Integer, which becomes a
            // minimum of 6.0, while logLik yields 6.63 as a Double. Only the minimum is set, so
            // every other filter setting keeps NumberFilterPreference's defaults.
            defaultFilter.setMin(((Number) DEFAULT_PROPERTIES.get(i + 2)).doubleValue());
            currentMeasureProperties.setDefaultFilter(defaultFilter);

            measureProperties.add(currentMeasureProperties);
        }

        this.measures = measureProperties;
        // Stores the immutable List.of constant itself rather than a copy. Calling add or remove
        // on the list from getDefaultMeasures on a fresh instance throws
        // UnsupportedOperationException. A deepCopy instead holds a mutable ArrayList.
        this.defaultMeasures = DEFAULT_DEFAULT_MEASURES;
    }

    private CollocationMeasurePreferences(List<CollocationMeasureProperties> measures, List<String> defaultMeasures) {
        this.measures = measures;
        this.defaultMeasures = defaultMeasures;
    }

    /**
     * Returns the live list, so changes to it or to its entries change this object.
     */
    public List<CollocationMeasureProperties> getMeasures() {
        return this.measures;
    }

    public void setMeasures(List<CollocationMeasureProperties> measures) {
        this.measures = measures;
    }

    public List<String> getDefaultMeasures() {
        return defaultMeasures;
    }

    public void setDefaultMeasures(List<String> defaultMeasures) {
        this.defaultMeasures = defaultMeasures;
    }

    @Override
    public CollocationMeasurePreferences deepCopy() {
        // The measure list is copied element by element. The default-name list only needs a
        // shallow ArrayList copy because Strings are immutable.
        return new CollocationMeasurePreferences(
            DeepCopyable.deepCopy(getMeasures()),
            new ArrayList<>(getDefaultMeasures())
        );
    }

    /**
     * One measure entry, keyed by filename, with a display label and the filter used by default
     * for its values.
     */
    public static class CollocationMeasureProperties implements DeepCopyable {
        private String filename;
        private String label;
        private NumberFilterPreference defaultFilter;

        public CollocationMeasureProperties() {
            // The filename and label stay null until set. The filter is a fresh
            // NumberFilterPreference, so default entries never share one.
            this(null, null, new NumberFilterPreference());
        }

        private CollocationMeasureProperties(String filename, String label, NumberFilterPreference defaultFilter) {
            this.filename = filename;
            this.label = label;
            this.defaultFilter = defaultFilter;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

       public NumberFilterPreference getDefaultFilter() {
            return defaultFilter;
        }

        public void setDefaultFilter(NumberFilterPreference defaultFilter) {
            this.defaultFilter = defaultFilter;
        }

        @Override
        public CollocationMeasureProperties deepCopy() {
            // The Strings are shared and the filter is deep-copied. A defaultFilter set to null
            // makes this throw NullPointerException.
            return new CollocationMeasureProperties(
                getFilename(),
                getLabel(),
                getDefaultFilter().deepCopy()
            );
        }
    }
}
