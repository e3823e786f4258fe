/*
 * Compares strings by US-locale collation keys, keeping each string's key in a map so it is built
 * once per distinct string until cleared.
 */
package cynezo.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CollationKeyStoreStringComparator implements Comparator<String>
{
	private final Collator collator = Collator.getInstance(Locale.US);
	/**
	 * The map grows with every distinct string compared; clear replaces it with an empty one.
	 */
	private Map<String, CollationKey> collationKeys = new HashMap<>();

	public void clear()
	{
		collationKeys = new HashMap<>();
	}

	@Override
	public int compare(String string1, String string2) {
		CollationKey collationKey1 = collationKeys.computeIfAbsent(string1, collator::getCollationKey);
		CollationKey collationKey2 = collationKeys.computeIfAbsent(string2, collator::getCollationKey);
		return collationKey1.compareTo(collationKey2);
	}
}
