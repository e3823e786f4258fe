/*
 * A table column for one collocation measure's Double scores, titled with the measure's label and
 * exposing the measure through a public final field.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table;

import javafx.scene.control.TableColumn;

import cynezo.statisticalmeasures.CollocationMeasure;
import cynezo.ui.util.TableViewUtil;

public class CollocationMeasureColumn extends TableColumn<CollocationRow, Double> {

	public final CollocationMeasure measure;


	public CollocationMeasureColumn(CollocationMeasure measure) {
		super(measure.label);
		this.measure = measure;
		TableViewUtil.reverseSorting(this);
	}


}
