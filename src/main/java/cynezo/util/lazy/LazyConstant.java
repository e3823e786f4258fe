/*
 * Caches the result of a supplier: the first get calls it once, keeps the result and drops the
 * supplier, and isKnown then reports true.
 */
package cynezo.util.lazy;

import java.util.function.Supplier;

import cynezo.util.NullableOptional;

public class LazyConstant<V> implements LazyValue<V> {
    private Supplier<V> supplier;
    private NullableOptional<V> value;

    public LazyConstant(Supplier<V> oneTimeSupplier) {
        if(oneTimeSupplier==null){
            throw new IllegalArgumentException("Supplier cannot be null.");
        }
        this.supplier = oneTimeSupplier;
        this.value = new NullableOptional<>();
    }

    @Override
    public V get() {
        // If the supplier throws, neither field changes, so the next get calls it again.
        if(this.value.isEmpty()){
            this.value = new NullableOptional<>(supplier.get());
            supplier=null;
        }
        return this.value.get();
    }

    @Override
    public boolean isKnown() {
        return this.value.isPresent();
    }
}
