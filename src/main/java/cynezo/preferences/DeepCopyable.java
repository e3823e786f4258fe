/*
 * Declares deepCopy for preference objects, plus a static helper that deep-copies each element of
 * a list through CollectionUtil.map.
 */
package cynezo.preferences;

import java.util.List;

import cynezo.util.collection.CollectionUtil;

public interface DeepCopyable {
    public DeepCopyable deepCopy();

    public static <T extends DeepCopyable> List<T> deepCopy(List<T> list) {
        // The cast back to T is unchecked. It is sound for the implementations here only because
        // their deepCopy overrides return their own type.
        return CollectionUtil.map(list, x -> (T) x.deepCopy());
    }
}
