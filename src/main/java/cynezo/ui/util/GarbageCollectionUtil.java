package cynezo.ui.util;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

public class GarbageCollectionUtil
{
    // weak keys: each referenced object stays reachable for as long as its referring object is
    private static final ConcurrentMap<Object, Object> gcOrderController = new MapMaker().weakKeys().makeMap();

    /**
     * A second call with the same referring object replaces the earlier referenced object. Weak
     * keys are compared by identity, not equals.
     */
    public static void createReferenceFrom(
            final Object referringObject,
            final Object objectReferenced)
    {
        gcOrderController.put(referringObject, objectReferenced);
    }
}
