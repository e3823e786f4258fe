// Stand-in for Renjin's org.renjin.sexp.Symbols: the names of the R attributes the code sets.
package org.renjin.sexp;

public class Symbols {
    /**
     * Strings, not Symbols.
     */
    public static final String CLASS = "class";
    public static final String ROW_NAMES = "row.names";
}
