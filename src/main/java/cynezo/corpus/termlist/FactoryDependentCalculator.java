package cynezo.corpus.termlist;

/**
 * Calculator which contains a reference to an instance of the same {@link CalculatorFactory} which created it.
 * This is useful when the calculator has to access information about the entire subcorpus which would be inefficient
 * to recompute in every instance. {@link CalculatorFactory} also contains a counter of how many unfinished instances
 * created by it are alive, and the same counter is decremented when {@link #end()} is called.
 */
public abstract class FactoryDependentCalculator<F extends CalculatorFactory<?>> extends Calculator {

    private final int factoryId;

    protected FactoryDependentCalculator(F factory) {
        // Keeps only the id and resolves the factory through CalculatorFactory.getFactory on each
        // use.
        this.factoryId = factory.id;
        factory.incrementInstanceCount();
    }

    /**
     * Final so subclasses cannot skip the decrement.
     */
    @Override
    public final Number end() {
        try {
            return calculateResult();
        } finally {
            // Runs even when calculateResult throws, so each end() decrements the instance count
            // exactly once.
            getFactory().decrementInstanceCount();
        }
    }

    protected abstract Number calculateResult();

    @SuppressWarnings("unchecked")
    protected F getFactory() {
        return (F) CalculatorFactory.getFactory(factoryId);
    }
}
