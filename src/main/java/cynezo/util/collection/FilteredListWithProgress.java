/*
 * Filters an observable source list by a predicate, reporting progress while it scans. The
 * predicate is held in a property, and a binding turns it into the transformer that the superclass
 * holds, so each call to setPredicate replaces that transformer. A null predicate yields a null
 * transformer. The transformer returns the source indexes of the items that pass.
 */
package cynezo.util.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import cynezo.util.InterruptionChecker;

public class FilteredListWithProgress<E> extends TransformationListWithProgress<E> {
    private final ObjectProperty<Predicate<E>> predicateProperty = new SimpleObjectProperty<>(null);

    public FilteredListWithProgress(ObservableList<E> observableUnfilteredList) {
        super(observableUnfilteredList);

        getTransformerProperty().bind(Bindings.createObjectBinding(() -> {
            Predicate<E> predicate = predicateProperty.get();
            if (predicate == null)
                return null;
            return (unfilteredList, progressProperty) -> {
                List<Integer> newIndexes = new ArrayList<>();
                for (int i = 0; i < unfilteredList.size(); i++) {
                    InterruptionChecker.throwUncheckedExceptionIfInterrupted();
                    // Progress is posted every 100 items to the JavaFX thread, e.g. i = 200 of 400
                    // posts 0.5, and i = 0 posts 0.
                    if (i % 100 == 0) {
                        // The ratio is stored in a local, so the queued update carries the value
                        // for this index.
                        double progress = (double) i / unfilteredList.size();
                        Platform.runLater(() -> progressProperty.set(progress));
                    }
                    E item = unfilteredList.get(i);
                    if (predicate.test(item))
                        newIndexes.add(i);
                }
                // Indexes come out in ascending source order.
                return newIndexes.stream().mapToInt(x -> x).toArray();
            };
        }, predicateProperty));
    }

    public Predicate<E> getPredicate() {
        return predicateProperty.get();
    }

    public synchronized void setPredicate(Predicate<E> predicate) {
        predicateProperty.set(predicate);
    }
}
