// Stand-in for Renjin's org.renjin.sexp.ListVector: an R list (a data frame when it has the class attribute).
package org.renjin.sexp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListVector extends Vector {

    ListVector(List<Vector> values) {
        super("list", values);
    }

    public Vector getElementAsSEXP(int index) {
        return (Vector) values.get(index);
    }

    @Override
    String toR(Object value) {
        return value.toString();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static NamedBuilder newNamedBuilder() {
        return new NamedBuilder();
    }

    public static class Builder {
        final List<Vector> values = new ArrayList<>();
        final Map<String, Vector> attributes = new LinkedHashMap<>();

        public Builder add(Vector value) {
            values.add(value);
            return this;
        }

        public ListVector build() {
            ListVector list = new ListVector(values);
            list.attributes.putAll(attributes);
            return list;
        }
    }

    public static class NamedBuilder extends Builder {
        private final List<String> names = new ArrayList<>();

        public void add(String name, Vector value) {
            names.add(name);
            add(value);
        }

        public void setAttribute(String name, Vector value) {
            attributes.put(name, value);
        }

        @Override
        public ListVector build() {
            ListVector list = new ListVector(values);
            list.attributes.put("names", new StringArrayVector(names));
            list.attributes.putAll(attributes);
            return list;
        }
    }
}
