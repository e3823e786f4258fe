/*
 * Holds one Cleaner, created when the class loads, shared for cleanup registrations.
 */
package cynezo.util;

import java.lang.ref.Cleaner;

public class CleanerProvider
{
	public static final Cleaner CLEANER = Cleaner.create();
}
