// Stand-in for Renjin's org.renjin.primitives.matrix.DoubleMatrixBuilder: builds an R double matrix (a double vector with a dim attribute).
package org.renjin.primitives.matrix;

import org.renjin.sexp.DoubleArrayVector;
import org.renjin.sexp.IntArrayVector;
import org.renjin.sexp.Vector;

public class DoubleMatrixBuilder implements MatrixBuilder {

    private final int rowCount;
    private final int columnCount;
    private final double[] values;

    public DoubleMatrixBuilder(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.values = new double[rowCount * columnCount];
    }

    @Override
    public void setValue(int row, int column, double value) {
        values[column * rowCount + row] = value; // R matrices are stored column by column
    }

    @Override
    public Vector build() {
        DoubleArrayVector.Builder builder = new DoubleArrayVector.Builder();
        for (double value : values) {
            builder.add(value);
        }
        builder.setAttribute("dim", new IntArrayVector(rowCount, columnCount));
        return builder.build();
    }
}
