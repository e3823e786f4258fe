/*
 * Builds the list of collocation measures from the measure entries in the graph collocation
 * preferences, each paired with its R script in the statistics directory. Each entry gets its own
 * fresh Renjin engine and an order taken from its position in the default measure list. Entries
 * that fail are reported and skipped while the rest still load. The result is sorted once and must
 * be loaded before getCollocationMeasures is called.
 */
package cynezo.statisticalmeasures;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import cynezo.Constants;
import cynezo.preferences.PreferencesManager;

import org.renjin.eval.EvalException;
import org.renjin.script.RenjinScriptEngineFactory;

public class CollocationMeasureLoader {
    
    private static final File COLLOCATION_MEASURES_DIR = new File(Constants.STATISTICS_DIR, "collocation-measures");
    private static final ScriptEngineFactory SCRIPT_ENGINE_FACTORY = new RenjinScriptEngineFactory();
    /**
     * Null until load has run; each load replaces it with a new list.
     */
    private static List<CollocationMeasure> collocationMeasures;
    
    public static void load() {
        final List<CollocationMeasure> unsortedCollocationMeasures = new ArrayList<>();
        
        PreferencesManager.getGraphColl().getCollocationMeasures().getMeasures().forEach(
                measureProperties -> {
                    try {
                        final String filename = measureProperties.getFilename();
                        // An entry without a filename is skipped, as there is no script to
                        // evaluate.
                        if (filename == null) {
                            System.err.println("Cannot load this collocation measure without a script filename.");
                        } else {
                            final File scriptFile = new File(COLLOCATION_MEASURES_DIR, filename);
                            final String label = measureProperties.getLabel() == null ? filename : measureProperties.getLabel(); 
                            // Position in the default list gives the sort order, e.g. the second
                            // listed default gets 1; unlisted scripts get Integer.MAX_VALUE and
                            // sort after all defaults.
                            int order = PreferencesManager.getGraphColl().getCollocationMeasures().getDefaultMeasures().indexOf(filename);
                            if (order == -1) {
                                order = Integer.MAX_VALUE;
                            }
                            final CollocationMeasure collocationMeasure = new CollocationMeasure(
                                    scriptFile,
                                    label,
                                    measureProperties.getDefaultFilter().getMin(),
                                    measureProperties.getDefaultFilter().getMax(),
                                    order,
                                    SCRIPT_ENGINE_FACTORY.getScriptEngine()
                            );
                            unsortedCollocationMeasures.add(collocationMeasure);
                        }
                    } catch (EvalException e) {
                        // The first element of the R condition object is read as its message text.
                        final String message = e.getCondition().getElementAsSEXP(0).asString();
                        System.err.println("An R script threw an error: " + message);
                        e.printStackTrace();
                    } catch (IOException | ScriptException e) {
                        e.printStackTrace();
                    }
                }
        );
        
        // Sorting uses CollocationMeasure.compareTo, so defaults come in their listed order,
        // followed by the rest by label.
        collocationMeasures = unsortedCollocationMeasures.stream().sorted().collect(Collectors.toList());
    }
    
    public static List<CollocationMeasure> getCollocationMeasures() {
        if (collocationMeasures == null) {
            // Thrown when load has not run yet.
            throw new IllegalStateException("Collocation measures have not been loaded first.");
        }
        return collocationMeasures;
    }
}
