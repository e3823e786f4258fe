/*
 * Holds three integer settings: a maximum context radius capped at 100, a large-concordance
 * threshold and a sample size, defaulting to 10, 100000 and 10000. The private constructor routes
 * every value through the setters, so the cap also applies to defaults and to copies.
 */
package cynezo.preferences;

public class KwicPreferences implements DeepCopyable {
    private int maxContextRadius;
    private int largeConcordanceThreshold;
    private int largeConcordanceSampleSize;

    public KwicPreferences() {
        this(10, 100000, 10000);
    }

    private KwicPreferences(int maxContextRadius, int largeConcordanceThreshold, int largeConcordanceSampleSize) {
        // Setters are used instead of field assignment so the cap in setMaxContextRadius runs on
        // every construction path.
        setMaxContextRadius(maxContextRadius);
        setLargeConcordanceThreshold(largeConcordanceThreshold);
        setLargeConcordanceSampleSize(largeConcordanceSampleSize);
    }

    public int getMaxContextRadius() {
        return maxContextRadius;
    }

    public void setMaxContextRadius(int newMaxContextRadius) {
        // Caps only from above: 250 becomes 100 and 40 stays 40. Negative values are stored
        // unchanged.
        this.maxContextRadius = Math.min(newMaxContextRadius, 100);
    }

    public int getLargeConcordanceThreshold() {
        return largeConcordanceThreshold;
    }

    public void setLargeConcordanceThreshold(int newLargeConcordanceThreshold) {
        this.largeConcordanceThreshold = newLargeConcordanceThreshold;
    }

    public int getLargeConcordanceSampleSize() {
        return largeConcordanceSampleSize;
    }

    public void setLargeConcordanceSampleSize(int newLargeConcordanceSampleSize) {
        // No check ties the sample size to the threshold, so a sample larger than the threshold is
        // kept as given.
        this.largeConcordanceSampleSize = newLargeConcordanceSampleSize;
    }

    @Override
    public KwicPreferences deepCopy() {
        return new KwicPreferences(maxContextRadius, largeConcordanceThreshold, largeConcordanceSampleSize);
    }
}
