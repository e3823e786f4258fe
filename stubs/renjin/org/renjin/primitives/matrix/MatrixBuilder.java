// Stand-in for Renjin's org.renjin.primitives.matrix.MatrixBuilder: builds an R matrix cell by cell.
package org.renjin.primitives.matrix;

import org.renjin.sexp.Vector;

public interface MatrixBuilder {

    void setValue(int row, int column, double value);

    Vector build();
}
