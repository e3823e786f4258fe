// Stand-in for Renjin's org.renjin.sexp.Vector: an R vector whose toString() is R source text that builds it in GNU R.
package org.renjin.sexp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public abstract class Vector {

    private final String type;
    final List<?> values;
    final Map<String, Vector> attributes = new LinkedHashMap<>();

    Vector(String type, List<?> values) {
        this.type = type;
        this.values = values;
    }

    public String asString() {
        return String.valueOf(values.get(0));
    }

    abstract String toR(Object value);

    @Override
    public String toString() {
        StringJoiner elements = new StringJoiner(", ", type.equals("list") ? "list(" : "c(", ")");
        values.forEach(value -> elements.add(toR(value)));
        String r = values.isEmpty() ? "vector(\"" + type + "\", 0)" : elements.toString();
        if (attributes.isEmpty()) {
            return r;
        }
        StringJoiner structure = new StringJoiner(", ", "structure(" + r + ", ", ")");
        attributes.forEach((name, value) -> structure.add(StringArrayVector.quote(name) + " = " + value));
        return structure.toString();
    }
}
