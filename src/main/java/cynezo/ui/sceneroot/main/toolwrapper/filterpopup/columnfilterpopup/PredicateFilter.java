package cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup;

import java.util.function.Predicate;

import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.Filter;

/**
 * Filters that are also {@link java.util.function.Predicate}s.
 *
 * @param <T> the input type of the predicate.
 */
public abstract class PredicateFilter<T> implements Filter {
    /**
     * Evaluated directly by holders such as ColumnFilter, which reuse it as is.
     */
    public final Predicate<T> predicate;

    public PredicateFilter(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    /**
     * @return a user-friendly description of the predicate.
     */
    public abstract String getDisplayString();
}
