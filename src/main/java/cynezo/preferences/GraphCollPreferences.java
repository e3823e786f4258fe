/*
 * Groups the graph collocation settings: a maximum window radius of 10, a calculation preference,
 * two frequency filters each with minimum 5.0, and the measure preferences. The public constructor
 * creates every nested object fresh, so two default instances share nothing. deepCopy calls
 * deepCopy on each nested object and hands the results to the private constructor. Getters return
 * live nested objects, so changing one changes this instance and not any copy taken earlier.
 */
package cynezo.preferences;

public class GraphCollPreferences implements DeepCopyable {
    private int maxWindowRadius;
    private CollocationCalculationPreferences collocationCalculation;
    private NumberFilterPreference collocationFrequencyDefaultFilter;
    private NumberFilterPreference subcorpusFrequencyDefaultFilter;
    private CollocationMeasurePreferences collocationMeasures;

    public GraphCollPreferences() {
        maxWindowRadius = 10;
        collocationCalculation = new CollocationCalculationPreferences();
        // The two frequency filters are built separately so that changing one minimum leaves the
        // other at 5.0.
        NumberFilterPreference cfFilter = new NumberFilterPreference();
        cfFilter.setMin(5.0);
        collocationFrequencyDefaultFilter = cfFilter;
        NumberFilterPreference sfFilter = new NumberFilterPreference();
        sfFilter.setMin(5.0);
        subcorpusFrequencyDefaultFilter = sfFilter;
        collocationMeasures = new CollocationMeasurePreferences();
    }

    /**
     * Stores the given references without copying. deepCopy passes it freshly copied objects.
     */
    private GraphCollPreferences(int maxWindowRadius, CollocationCalculationPreferences collocationCalculation, NumberFilterPreference collocationFrequencyDefaultFilter, NumberFilterPreference subcorpusFrequencyDefaultFilter, CollocationMeasurePreferences collocationMeasures) {
        this.maxWindowRadius = maxWindowRadius;
        this.collocationCalculation = collocationCalculation;
        this.collocationFrequencyDefaultFilter = collocationFrequencyDefaultFilter;
        this.subcorpusFrequencyDefaultFilter = subcorpusFrequencyDefaultFilter;
        this.collocationMeasures = collocationMeasures;
    }

    public int getMaxWindowRadius() {
        return maxWindowRadius;
    }

    /**
     * Stores the value as given, without the cap that KwicPreferences applies to its radius.
     */
    public void setMaxWindowRadius(int newMaxWindowRadius) {
        this.maxWindowRadius = newMaxWindowRadius;
    }

    public CollocationCalculationPreferences getCollocationCalculation() {
        return collocationCalculation;
    }

    /**
     * A null here makes deepCopy throw NullPointerException, since deepCopy calls deepCopy on each
     * nested getter's result; the same holds for the other object setters.
     */
    public void setCollocationCalculation(CollocationCalculationPreferences newCollocationCalculation) {
        this.collocationCalculation = newCollocationCalculation;
    }

    public NumberFilterPreference getCollocationFrequencyDefaultFilter() {
        return collocationFrequencyDefaultFilter;
    }

    public void setCollocationFrequencyDefaultFilter(NumberFilterPreference newCollocationFrequencyDefaultFilter) {
        this.collocationFrequencyDefaultFilter = newCollocationFrequencyDefaultFilter;
    }

    public NumberFilterPreference getSubcorpusFrequencyDefaultFilter() {
        return subcorpusFrequencyDefaultFilter;
    }

    public void setSubcorpusFrequencyDefaultFilter(NumberFilterPreference newSubcorpusFrequencyDefaultFilter) {
        this.subcorpusFrequencyDefaultFilter = newSubcorpusFrequencyDefaultFilter;
    }

    public CollocationMeasurePreferences getCollocationMeasures() {
        return collocationMeasures;
    }

    public void setCollocationMeasures(CollocationMeasurePreferences newCollocationMeasures) {
        this.collocationMeasures = newCollocationMeasures;
    }

    @Override
    public GraphCollPreferences deepCopy() {
        // The radius is a primitive and copied by value. Each nested object copies itself, so the
        // new instance shares no mutable state with this one.
        return new GraphCollPreferences(
            getMaxWindowRadius(),
            getCollocationCalculation().deepCopy(),
            getCollocationFrequencyDefaultFilter().deepCopy(),
            getSubcorpusFrequencyDefaultFilter().deepCopy(),
            getCollocationMeasures().deepCopy()
        );
    }
}
