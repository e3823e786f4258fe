/*
 * Creates calculators and keeps a static registry from numeric id to factory; a factory is listed
 * only while its instance count is above zero, so getFactory returns null for ids that are not
 * registered.
 */
package cynezo.corpus.termlist;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CalculatorFactory<C extends Calculator> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

    private static final Map<Integer, CalculatorFactory<?>> factoriesById = new HashMap<>();
    public static <C extends Calculator> CalculatorFactory<C> getFactory(int factoryId) {
        //noinspection unchecked
        return (CalculatorFactory<C>) factoriesById.get(factoryId);
    }

    final int id;
    private int instanceCount = 0;

    public CalculatorFactory() {
        // Ids come from a shared atomic counter, so every factory gets a distinct one.
        id = NEXT_ID.getAndIncrement();
    }

    public abstract C newInstance();

    public void incrementInstanceCount() {
        // Invariant: the id is registered exactly when the count is non-zero; the first increment
        // registers the factory and the last decrement unregisters it.
        assert (instanceCount == 0) == !factoriesById.containsKey(id);
        instanceCount++;
        if (instanceCount == 1) {
            factoriesById.put(id, this);
        }
    }

    public void decrementInstanceCount() {
        assert instanceCount > 0;
        instanceCount--;
        if (instanceCount == 0) {
            // remove(id, this) removes the entry only if it maps to this factory.
            boolean wasRemoved = factoriesById.remove(id, this);
            assert wasRemoved;
        }
    }
}
