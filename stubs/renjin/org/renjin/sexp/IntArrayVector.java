// Stand-in for Renjin's org.renjin.sexp.IntArrayVector: an R integer vector (Integer.MIN_VALUE is NA, as in Renjin).
package org.renjin.sexp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class IntArrayVector extends Vector {

    public IntArrayVector(int... values) {
        super("integer", IntStream.of(values).boxed().toList());
    }

    @Override
    String toR(Object value) {
        return (Integer) value == Integer.MIN_VALUE ? "NA_integer_" : value + "L";
    }

    public static class Builder {
        private final List<Integer> values = new ArrayList<>();

        public void add(int value) {
            values.add(value);
        }

        public IntArrayVector build() {
            return new IntArrayVector(values.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
