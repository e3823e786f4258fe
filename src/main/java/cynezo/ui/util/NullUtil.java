/*
 * Null-tolerant lookups: picking the first non-null value, and turning a NullPointerException
 * thrown by a supplier into null or an empty Optional, so chained getters can be probed without
 * null checks.
 */
package cynezo.ui.util;

import java.util.Optional;
import java.util.function.Supplier;

public class NullUtil
{
    @SafeVarargs
    public static <T> T firstNotNull(final T... possibleNulls)
    {
        // Returns null when every argument is null or no arguments are given.
        for (final T possibleNull : possibleNulls)
        {
            if (possibleNull != null)
            {
                return possibleNull;
            }
        }

        return null;
    }

    @SafeVarargs
    public static <T> T firstNotNullOrNpe(final Supplier<T>... possibleNullPointerSuppliers)
    {
        // Suppliers run in order and stop at the first non-null result; the later ones are never
        // called.
        for (final Supplier<T> supplier : possibleNullPointerSuppliers)
        {
            final T result = convertNpeToNull(supplier);
            if (result != null)
            {
                return result;
            }
        }

        return null;
    }

    public static <T> T convertNpeToNull(final Supplier<T> possibleNpeSupplier)
    {
        // Only NullPointerException is mapped to null; other exceptions propagate.
        try
        {
            return possibleNpeSupplier.get();
        }
        catch (final NullPointerException e)
        {
            return null;
        }
    }

    public static <T> Optional<T> convertNpeToEmptyOptional(final Supplier<T> possibleNpeSupplier)
    {
        try
        {
            // A supplier that returns null also gives an empty Optional.
            return Optional.ofNullable(possibleNpeSupplier.get());
        }
        catch (final NullPointerException e)
        {
            return Optional.empty();
        }
    }
}
