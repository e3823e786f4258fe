/*
 * A TextRow table column headed by a TextMeasure's label and passed to
 * TableViewUtil.reverseSorting; TextToolConfig reads its measure to get each row's statistic.
 */
package cynezo.ui.sceneroot.main.toolwrapper.texttool;

import javafx.scene.control.TableColumn;

import cynezo.statisticalmeasures.TextMeasure;
import cynezo.ui.util.TableViewUtil;

public class TextMeasureColumn<T> extends TableColumn<TextRow, T> {

    public final TextMeasure<T> measure;

    public TextMeasureColumn(TextMeasure<T> measure) {
        super(measure.label());
        this.measure = measure;
        TableViewUtil.reverseSorting(this);
    }
}
