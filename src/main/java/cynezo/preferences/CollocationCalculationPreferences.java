/*
 * Holds one window-correction choice for collocation calculation, NONE by default. The public
 * constructor and deepCopy both go through the private constructor.
 */
package cynezo.preferences;

public class CollocationCalculationPreferences implements DeepCopyable {
    public enum WindowCorrection {NONE, SIMPLE, PRECISE}

    private WindowCorrection windowCorrection;

    public CollocationCalculationPreferences() {
        this(WindowCorrection.NONE);
    }

    private CollocationCalculationPreferences(WindowCorrection windowCorrection) {
        this.windowCorrection = windowCorrection;
    }

    public WindowCorrection getWindowCorrection() {
        return windowCorrection;
    }

    public void setWindowCorrection(WindowCorrection newWindowCorrection) {
        this.windowCorrection = newWindowCorrection;
    }

    @Override
    public CollocationCalculationPreferences deepCopy() {
        // An enum constant is a shared singleton, so handing over the same reference already gives
        // an independent copy.
        return new CollocationCalculationPreferences(getWindowCorrection());
    }
}
