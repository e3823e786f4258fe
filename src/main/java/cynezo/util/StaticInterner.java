package cynezo.util;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Map;

import cynezo.ir.search.Token;

/**
 * This class holds static global interners for storing and retrieving canonical instances of objects.
 * 
 */
public class StaticInterner {
	/** Canonical {@link Token}s. */
	private static final Interner<Token> TOKEN_INTERNER = Interners.newWeakInterner();
	/** Canonical {@link String}s. */
	private static final Interner<String> STRING_INTERNER = Interners.newWeakInterner();
	/** Canonical attribute {@link Map}{@code <String, String>}s. */
	private static final Interner<Map<String, String>> ATTRIBUTE_MAP_INTERNER = Interners.newWeakInterner();

	
	/**
	 * Stores and retrieves an interned {@link Token} that is equal to the provided {@link Token}.
	 * 
	 * @param token the token to be interned.
	 * @return a token equal to the provided token.
	 */
	public static Token intern(Token token) {
		// The interner is weak: a canonical instance is kept only while something else still
		// references it. Lookup uses equals and hashCode, so tokens need value-based versions of
		// both.
		return TOKEN_INTERNER.intern(token);
	}

	/**
	 * Stores and retrieves an interned {@link String} that is equal to the provided {@link String}.
	 * 
	 * @param str the string to be interned.
	 * @return a string equal to the provided string.
	 */
	public static String intern(String str) {
		// Separate from String.intern, and held weakly.
		return STRING_INTERNER.intern(str);
	}

	/**
	 * Stores and retrieves an interned {@link Map}{@code <String, String>} that is equal to the provided {@link Map}{@code <String, String>}.
	 * 
	 * @param map the map to be interned.
	 * @return a map equal to the provided map.
	 */
	public static Map<String, String> intern(Map<String, String> map) {
		// An interned map is shared by every caller that passes an equal map, so it must not be
		// modified afterwards; a changed hash would also break later lookups.
		return ATTRIBUTE_MAP_INTERNER.intern(map);
	}
}
