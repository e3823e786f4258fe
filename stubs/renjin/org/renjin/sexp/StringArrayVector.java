// Stand-in for Renjin's org.renjin.sexp.StringArrayVector: an R character vector.
package org.renjin.sexp;

import java.util.Arrays;
import java.util.List;

public class StringArrayVector extends Vector {

    public StringArrayVector(String... values) {
        this(Arrays.asList(values));
    }

    public StringArrayVector(List<String> values) {
        super("character", values);
    }

    @Override
    String toR(Object value) {
        // Renjin's NA, a null element, is not handled.
        return quote((String) value);
    }

    // An R string literal; every character but printable ASCII is written as a \U{...} escape
    static String quote(String string) {
        StringBuilder r = new StringBuilder("\"");
        string.codePoints().forEach(c -> r.append(c < 32 || c > 126 || c == '"' || c == '\\'
                ? "\\U{" + Integer.toHexString(c) + "}" : Character.toString(c)));
        return r.append('"').toString();
    }
}
