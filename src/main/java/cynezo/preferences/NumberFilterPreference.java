/*
 * Holds a numeric range filter as a minimum and a maximum. A new instance starts unbounded, at
 * negative and positive infinity. deepCopy returns a new instance with the same two bounds.
 */
package cynezo.preferences;

public class NumberFilterPreference implements DeepCopyable {
    private double min;
    private double max;

    public NumberFilterPreference() {
        this(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    private NumberFilterPreference(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double newMin) {
        this.min = newMin;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double newMax) {
        this.max = newMax;
    }

    @Override
    public NumberFilterPreference deepCopy() {
        return new NumberFilterPreference(min, max);
    }
}
