// Stand-in for Renjin's org.renjin.primitives.vector.RowNamesVector: the row names 1..n of a data frame, in R's compact form c(NA, -n).
package org.renjin.primitives.vector;

import org.renjin.sexp.IntArrayVector;

public class RowNamesVector extends IntArrayVector {

    public RowNamesVector(int rowCount) {
        // Renjin's holds 1..n instead.
        super(Integer.MIN_VALUE, -rowCount);
    }
}
