/*
 * Describes a text-level measure as a label, a sort order and a supplier of calculators, and lists
 * the two built-in measures. Sorting compares order first and then the label ignoring case, like
 * collocation measures.
 */
package cynezo.statisticalmeasures;

import java.util.List;
import java.util.function.Supplier;

import cynezo.corpus.textlist.Mattr50Calculator;
import cynezo.corpus.textlist.MtldCalculator;
import cynezo.corpus.textlist.TextMeasureCalculator;

public record TextMeasure<T>(String label, int order, Supplier<TextMeasureCalculator<T>> calculatorSupplier) implements Comparable<TextMeasure<?>> {
    
    /**
     * The entries are built with the raw type, so each supplier fits the generic list whatever
     * value type its calculator produces.
     */
    public static final List<TextMeasure<?>> TEXT_MEASURES = List.of(
            new TextMeasure(
                    "MATTR₅₀",
                    1,
                    Mattr50Calculator::new
            ),
            new TextMeasure(
                    "MTLD",
                    2,
                    MtldCalculator::new
            )
    );
    
    /**
     * Both built-in measures have orders 1 and 2, so both count as defaults.
     */
    public boolean isADefaultMeasure() {
        return order < Integer.MAX_VALUE;
    }
    
    public TextMeasureCalculator<T> createCalculator() {
        // Calls the supplier on each call, so each caller gets its own calculator rather than a
        // shared one.
        return calculatorSupplier.get();
    }
    
    @Override
    public int compareTo(final TextMeasure<?> otherMeasure) {
        final int orderComparison = Double.compare(this.order, otherMeasure.order);
        return orderComparison == 0 ? String.CASE_INSENSITIVE_ORDER.compare(this.label, otherMeasure.label) : orderComparison;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
