// Stand-in for Renjin's org.renjin.sexp.DoubleVector: an R double vector.
package org.renjin.sexp;

import java.util.List;

public abstract class DoubleVector extends Vector {

    DoubleVector(List<Double> values) {
        super("double", values);
    }

    public double getElementAsDouble(int index) {
        return (Double) values.get(index);
    }
}
