/*
 * Adds two nullable collocate counts to the KWIC statistics, one for the search and one for the
 * filter. Each is held as an observable property that UI code can bind to.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import cynezo.ui.sceneroot.main.toolwrapper.kwictool.KwicStatistics;

@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.LoggerIsNotStaticFinal"})
public class GraphCollStatistics
    extends KwicStatistics {
  // Starts as null rather than 0, so "not yet computed" can be told apart from a count of zero.
  public final ObjectProperty<Integer> searchCollocatesProperty = 
      new SimpleObjectProperty<>(null);
  public final ObjectProperty<Integer> filterCollocatesProperty = new SimpleObjectProperty<>(null);

  public Integer getSearchCollocates() {return searchCollocatesProperty.get();}
  public void setSearchCollocates(Integer searchCollocates) {this.searchCollocatesProperty.set(searchCollocates);}
  public Integer getFilterCollocates() {return filterCollocatesProperty.get();}
  public void setFilterCollocates(Integer filterCollocates) {this.filterCollocatesProperty.set(filterCollocates);}
}
