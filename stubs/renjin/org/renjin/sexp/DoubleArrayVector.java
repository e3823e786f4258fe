// Stand-in for Renjin's org.renjin.sexp.DoubleArrayVector: an R double vector, built element by element with its Builder.
package org.renjin.sexp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes every NaN, NA included, as R's NaN, so GNU R gets NaN where Renjin keeps NA.
 */
public class DoubleArrayVector extends DoubleVector {

    public DoubleArrayVector(List<Double> values) {
        super(values);
    }

    @Override
    String toR(Object value) {
        double d = (Double) value;
        return Double.isNaN(d) ? "NaN" : Double.isInfinite(d) ? (d > 0 ? "Inf" : "-Inf") : Double.toString(d);
    }

    public static class Builder {
        private final List<Double> values = new ArrayList<>();
        private final Map<String, Vector> attributes = new LinkedHashMap<>();

        public void add(double value) {
            values.add(value);
        }

        public void setAttribute(String name, Vector value) {
            attributes.put(name, value);
        }

        public DoubleArrayVector build() {
            DoubleArrayVector vector = new DoubleArrayVector(values);
            vector.attributes.putAll(attributes);
            return vector;
        }
    }
}
