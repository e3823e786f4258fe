/*
 * Holds an enabled flag (false by default) and an item-count threshold (10000 by default). Both
 * are primitives, so deepCopy through the private constructor yields an independent copy.
 */
package cynezo.preferences;

public class DiskCachingPreferences implements DeepCopyable {
    private boolean enabled;
    private int maxItemsBeforeCaching;

    public DiskCachingPreferences() {
        this(false, 10000);
    }

    private DiskCachingPreferences(boolean enabled, int maxItemsBeforeCaching) {
        this.enabled = enabled;
        this.maxItemsBeforeCaching = maxItemsBeforeCaching;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public int getMaxItemsBeforeCaching() {
        return maxItemsBeforeCaching;
    }

    /**
     * No range check is made: zero or negative counts are stored as given.
     */
    public void setMaxItemsBeforeCaching(int newMaxItemsBeforeCaching) {
        this.maxItemsBeforeCaching = newMaxItemsBeforeCaching;
    }

    @Override
    public DiskCachingPreferences deepCopy() {
        return new DiskCachingPreferences(enabled, maxItemsBeforeCaching);
    }
}
