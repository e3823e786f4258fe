/*
 * Wraps one collocation measure written as an R script and run in its own Renjin engine. The
 * constructor evaluates the user script and the bundled batchCalculate.R in that engine and builds
 * an optional default column filter from the given bounds. For each collocation row a 3×3
 * contingency table with totals is built from the row's frequencies, the run's config and the
 * window correction preference. That table goes to R as the variable input, either alone through
 * calculate or stacked for many rows through batchCalculate. Measures sort by their default order,
 * then by label.
 */
package cynezo.statisticalmeasures;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import cynezo.preferences.PreferencesManager;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.numberfilter.NumberFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;

import org.renjin.primitives.matrix.DoubleMatrixBuilder;
import org.renjin.primitives.matrix.MatrixBuilder;
import org.renjin.sexp.DoubleArrayVector;
import org.renjin.sexp.DoubleVector;
import org.renjin.sexp.IntArrayVector;

public class CollocationMeasure implements Comparable<CollocationMeasure> {

    public final String label;
    public final FilterCreator<ColumnFilter<Number>> defaultFilterCreator;
    private final int order;
    /**
     * Keeps the definitions from both scripts, and every calculation rebinds the variable input in
     * this engine.
     */
    private final ScriptEngine scriptEngine;

    public CollocationMeasure(final File scriptFile,
                              final String label,
                              final double filterMin,
                              final double filterMax,
                              final int order,
                              final ScriptEngine scriptEngine) throws IOException, ScriptException {
        this.label = label;
        this.order = order;
        // No filter is offered when both bounds are infinite, as that range would accept every
        // finite value.
        if (filterMin == Double.NEGATIVE_INFINITY && filterMax == Double.POSITIVE_INFINITY) {
            defaultFilterCreator = null;
        } else {
            defaultFilterCreator = new FilterCreator<>() {
                @Override
                public ReadOnlyBooleanProperty getValidProperty() {
                    return new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();
                }
        
                @Override
                public ColumnFilter<Number> createFilter() {
                    final Set<Double> extremeValues = new HashSet<>();
                    // With an open upper bound, NaN is added to the set of extreme values handed
                    // to NumberFilter.
                    if (filterMax == Double.POSITIVE_INFINITY) {
                        extremeValues.add(Double.NaN);
                    }
                    return new ColumnFilter<>(new NumberFilter(filterMin, filterMax, extremeValues));
                }
            };
        }
        this.scriptEngine = scriptEngine;
        try (final FileReader fileReader = new FileReader(scriptFile)) {
            // The user script is evaluated first and the bundled batchCalculate.R second in the
            // same engine, so top-level definitions in the bundled file replace any of the same
            // name from the user script.
            scriptEngine.eval(fileReader);
            scriptEngine.eval(new InputStreamReader(CollocationMeasure.class.getResourceAsStream("batchCalculate.R")));
        }
    }

    public boolean isADefaultMeasure() {
        // The loader gives Integer.MAX_VALUE to measures not named in the default list, so this is
        // true only for listed measures.
        return order < Integer.MAX_VALUE;
    }

    public double calculate(CollocationRow row,
                            CollocationMeasureCalculationConfig measureCalcConfig) throws ScriptException {
        final double[][] observedFrequencies = createObservedFrequencyMatrix(row, measureCalcConfig);
        // Each cell is set by row and column index, so this builder needs no column-major
        // ordering.
        final MatrixBuilder matrixBuilder = new DoubleMatrixBuilder(3, 3);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                matrixBuilder.setValue(i, j, observedFrequencies[i][j]);
            }
        }

        scriptEngine.put("input", matrixBuilder.build());
        // Only the first element of the R result is used, as the measure value for this row.
        return ((DoubleVector) scriptEngine.eval("calculate(input)")).getElementAsDouble(0);
    }

    public DoubleVector batchCalculate(List<CollocationRow> collocationRows,
                                       CollocationMeasureCalculationConfig measureCalcConfig) throws ScriptException {
        final DoubleArrayVector.Builder vectorBuilder = new DoubleArrayVector.Builder();
        for (final CollocationRow row : collocationRows) {
            final double[][] observedFrequencies = createObservedFrequencyMatrix(row, measureCalcConfig);
            
            // R arrays are filled in column-major order
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // The inner loop walks rows j within column i, e.g. for one table the order is
                    // [0][0], [1][0], [2][0], [0][1] and so on.
                    vectorBuilder.add(observedFrequencies[j][i]);
                }
            }
        }
        // Dimensions 3, 3, n make an R array in which slice k is the table for the k-th row of the
        // list; an empty list gives dimensions 3, 3, 0.
        vectorBuilder.setAttribute("dim", new IntArrayVector(3, 3, collocationRows.size()));
        
        scriptEngine.put("input", vectorBuilder.build());
        return (DoubleVector) scriptEngine.eval("batchCalculate(input)");
    }
    
    @Override
    public int compareTo(final CollocationMeasure otherMeasure) {
        // Ints are compared as doubles, which keeps their order; equal orders, such as two
        // MAX_VALUE measures, fall back to a case-insensitive label comparison.
        final int orderComparison = Double.compare(this.order, otherMeasure.order);
        return orderComparison == 0 ? String.CASE_INSENSITIVE_ORDER.compare(this.label, otherMeasure.label) : orderComparison;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    // 3x3 contingency table whose last row and column hold the totals
    private double[][] createObservedFrequencyMatrix(final CollocationRow collocationRow,
                                                     final CollocationMeasureCalculationConfig measureCalcConfig) {
        // Rows are inside the window, outside it and totals; columns are the collocate, all other
        // tokens and totals.
        final double[][] obsFreqs = new double[3][3];
        
        obsFreqs[0][0] = collocationRow.collocationFrequency;
        // The window correction is read from the global preferences on every call. E.g. 10 search
        // hits and window size 4 give 10 under NONE, 40 under SIMPLE and the counted positions
        // under PRECISE.
        switch (PreferencesManager.getGraphColl().getCollocationCalculation().getWindowCorrection()) {
            case NONE -> obsFreqs[0][2] = measureCalcConfig.searchHits();
            case SIMPLE -> obsFreqs[0][2] = measureCalcConfig.searchHits() * measureCalcConfig.windowSize();
            case PRECISE -> obsFreqs[0][2] = measureCalcConfig.windowPositionCount();
        }
        obsFreqs[2][0] = collocationRow.subcorpusFrequency;
        obsFreqs[2][2] = measureCalcConfig.subcorpusTokenCount();
        // The other cells are derived by subtraction. E.g. collocation frequency 5, window total
        // 40, subcorpus frequency 20 and 1000 tokens give [0][1]=35, [2][1]=980, [1][0]=15,
        // [1][1]=945, [1][2]=960.
        obsFreqs[0][1] = obsFreqs[0][2] - obsFreqs[0][0];
        obsFreqs[2][1] = obsFreqs[2][2] - obsFreqs[2][0];
        obsFreqs[1][0] = obsFreqs[2][0] - obsFreqs[0][0];
        obsFreqs[1][1] = obsFreqs[2][1] - obsFreqs[0][1];
        obsFreqs[1][2] = obsFreqs[2][2] - obsFreqs[0][2];
        return obsFreqs;
    }
}
