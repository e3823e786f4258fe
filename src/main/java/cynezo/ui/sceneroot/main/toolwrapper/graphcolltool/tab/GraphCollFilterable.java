/*
 * Base for a collocation-graph tab that ties a search state to a filterable, sortable collocation
 * table. After setUp, listeners keep the table's sortable and filterable flags in step with the
 * search state and with a counter of running filter jobs. They also raise running/ended
 * notifications for loading phases and for filtering. Filter and column calls are forwarded to the
 * table, or to the shared Filterable helpers, which are given the same counter. Subclasses supply
 * the corpus, subcorpus, window size, query, statistics and the notification handlers.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

import cynezo.corpus.Corpus;
import cynezo.corpus.Subcorpus;
import cynezo.corpus.TokenTag;
import cynezo.ui.sceneroot.main.toolwrapper.ColumnType;
import cynezo.ui.sceneroot.main.toolwrapper.Filterable;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.ColumnFilter;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.GraphCollConfig;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTable;
import cynezo.util.collection.FilteredListWithProgress;
import cynezo.util.concurrent.AtomicCounterProperty;

@SuppressWarnings({"PMD.AvoidFieldNameMatchingMethodName", "PMD.LoggerIsNotStaticFinal"})
public abstract class GraphCollFilterable
    implements Filterable<CollocationRow> {
  private static final AtomicInteger NEXT_ID = new AtomicInteger(0);
  // Each instance takes the next number from a static counter, so ids are unique among instances
  // created in the same JVM.
  public final int id = NEXT_ID.getAndIncrement();

  protected GraphCollConfig config;
  protected GraphCollTable table;
  protected final ObjectProperty<GraphCollSearchState> searchState =
      new SimpleObjectProperty<>(GraphCollSearchState.BLANK);
  // Counts filter jobs that are still running. It is raised when filtering is switched or a filter
  // is set, and lowered when the table reports that filtering has finished. While it is above
  // zero, sorting stays off.
  protected final AtomicCounterProperty filteringProcessCount = 
      new AtomicCounterProperty(0);

  private StringProperty edgeLengthColumnNameProperty;
  private StringProperty nodeSizeColumnNameProperty;
  private StringProperty nodeColorColumnNameProperty;
  private StringProperty nodePositionColumnNameProperty;

  public void setUp(
      GraphCollConfig graphCollConfig,
      GraphCollTable graphCollTable,
      StringProperty edgeLengthColumnNameProperty,
      StringProperty nodeSizeColumnNameProperty,
      StringProperty nodeColorColumnNameProperty,
      StringProperty nodePositionColumnNameProperty) {
    // Fields are assigned before table.setUp receives this object, so the table can already read
    // the config and column-name properties through the getters.
    this.table = graphCollTable;
    this.edgeLengthColumnNameProperty = edgeLengthColumnNameProperty;
    this.nodeSizeColumnNameProperty = nodeSizeColumnNameProperty;
    this.nodeColorColumnNameProperty = nodeColorColumnNameProperty;
    this.nodePositionColumnNameProperty = nodePositionColumnNameProperty;
    this.config = graphCollConfig;
    table.setUp(
        this, this.config, edgeLengthColumnNameProperty,
        nodeSizeColumnNameProperty, nodeColorColumnNameProperty, 
        nodePositionColumnNameProperty);
    // Each time the table's filtering flag drops to false, one pending job is counted off and the
    // table is redrawn with the new filtered rows.
    table.getIsFilteringProperty().addListener(observable -> {
      if (!table.isFiltering()) {
        this.filteringProcessCount.decrement(); 
        table.refresh();
      }
    });
    InvalidationListener sortabilityUpdater = observable -> {
      // When searchState is COMPLETED, turning filtering on is counted as a job. Its end lowers
      // the counter and runs this updater again, which then takes the sortable branch.
      if (this.filteringProcessCount.get() > 0) {table.setSortable(false);}
      else {
        switch (searchState.get()) {
          case CANCELLED_WITH_COLLOCATIONS:
          case COMPLETED:
            // Locks the filtering property, so a check-then-switch here cannot interleave with
            // other code that locks the same property object.
            synchronized (table.getIsFilteringProperty()) {
              if (!table.isFilterable()) {
                this.filteringProcessCount.increment(); 
                table.setFilterable(true);
              } else {table.setSortable(true);}
            } break;
          default:
            // In any state without final results, the sort order is cleared and sorting and
            // filtering are switched off.
            table.getSortOrder().clear();
            table.setSortable(false);
            synchronized (table.getIsFilteringProperty()) {
              if (table.isFilterable()) {
                this.filteringProcessCount.increment(); 
                table.setFilterable(false);
              }
            } break;
        }
      }
    };
    searchState.addListener(sortabilityUpdater);
    table.getColumns().addListener(sortabilityUpdater);
    filteringProcessCount.addListener(sortabilityUpdater);
    // Runs once by hand so the table matches the current state right away. At this point that is
    // BLANK, which takes the default branch.
    sortabilityUpdater.invalidated(searchState);
    searchState.addListener(observable -> {
      // The three loading states count as a running process. Every other state ends it.
      switch (searchState.get()) {
        case LOADING_INITIAL_STATS:
        case LOADING_COLLOCATIONS:
        case LOADING_TABLE: 
          notifyProcessRunning(searchState); break;
        default:
          notifyProcessEnded(searchState);
      }
    });
    filteringProcessCount.addListener((observable, oldCount, newCount) -> {
      // Notifies only on the edges: ended when the count reaches 0, and running when it leaves 0.
      // Changes between positive counts are not reported.
      if (newCount.equals(0)) {notifyProcessEnded(filteringProcessCount);}
      else if (oldCount.equals(0) && newCount.intValue() > 0) {
        notifyProcessRunning(filteringProcessCount);
      }
    });
  }

  public abstract Corpus getCorpus();
  public abstract ObjectProperty<Subcorpus> getSubcorpusProperty();
  public Subcorpus getSubcorpus() {return getSubcorpusProperty().get();}
  public boolean isDefaultSubcorpus(Subcorpus subcorpus) {
    // Compares by identity, so only the very instance the corpus returns as its default subcorpus
    // matches.
    return (subcorpus == getCorpus().getDefaultSubcorpus());
  }
  public abstract ReadOnlyObjectProperty<Integer> getWindowPositionCountProperty();
  public int getWindowPositionCount() {return getWindowPositionCountProperty().get();}

  public GraphCollSearchState getSearchState() {return searchState.get();}

  public abstract String getQueryString();
  public abstract GraphCollStatistics getStatistics();

  public abstract void notifyProcessRunning(Object property);
  public abstract void notifyProcessEnded(Object property);
  public void initialize() {}
  // Returns the real token count of the current subcorpus. Because the method is public and not
  // final, a subclass can override it with another count.
  public int getSpoofSubcorpusTokenCount() {return getSubcorpus().getTokenCount();}

  // Hands out a frozen copy, so callers get a snapshot that later config edits do not affect.
  public GraphCollConfig getFrozenConfig() {return this.config.getFrozenCopy();}
  public TokenTag getTokenTag() {return config.getTokenTag();}
  public int getWindowStart() {return config.getWindowStart();}
  public int getWindowEnd() {return config.getWindowEnd();}
  public String getEdgeLengthColumnName() {return edgeLengthColumnNameProperty.get();}
  public String getNodeSizeColumnName() {return nodeSizeColumnNameProperty.get();}
  public String getNodeColorColumnName() {return nodeColorColumnNameProperty.get();}
  public String getNodePositionColumnName() {return nodePositionColumnNameProperty.get();}
  public double getScaleValue(CollocationRow row, String columnName) {
    return table.getScaleValue(row, columnName);
  }

  @Override
  public ObservableList<CollocationRow> getUnfilteredRows() {
    return table.unfilteredRows;
  }

  @Override
  public FilteredListWithProgress<CollocationRow> getFilteredRows() {
    return table.filteredRows;
  }

  public List<TableColumn<CollocationRow, ?>> getColumns() {
    // Returns a copy, so callers can modify the list without changing the table's columns.
    return new ArrayList<>(table.getColumns());
  }

  public <U> TableColumn<CollocationRow, U> getColumn(String columnName) {
    return table.getColumn(columnName);
  }

  @Override
  public <U> ColumnType getColumnType(TableColumn<CollocationRow, U> column) {
    return table.getColumnType(column);
  }

  @Override
  public <U> Function<CollocationRow, U> getColumnValueFactory(
      TableColumn<CollocationRow, U> column) {
    return table.getColumnValueFactory(column);
  }

  public <U> List<U> getUnfilteredValuesForColumn(String columnName) {
    return getUnfilteredValuesForColumn(table.getColumn(columnName));
  }

  public FilterCreator<ColumnFilter<Number>> getDefaultFilterCreator(String columnName) {
    return table.getDefaultFilterCreator(columnName);
  }

  @Override
  public <U> ColumnFilter<U> getFilterForColumn(TableColumn<CollocationRow, U> column) {
    // The table returns an untyped filter, which is cast unchecked to the column's value type.
    return (ColumnFilter<U>)table.getFilterForColumn(column);
  }

  public <U> ColumnFilter<U> getFilterForColumn(String columnName) {
    return getFilterForColumn(table.getColumn(columnName));
  }

  public <U extends ColumnFilter<?>> void setFilterForColumn(
      FilterCreator<U> filterCreator, String columnName) {
    setFilterForColumn(filterCreator, table.getColumn(columnName));
  }

  @Override
  public <F extends ColumnFilter<?>, U> void setFilterForColumn(
      FilterCreator<F> filterCreator, TableColumn<CollocationRow, U> column) {
    // Passing the counter lets the shared helper count the filter job, and the isFiltering
    // listener in setUp counts it off when the table stops filtering.
    Filterable.setFilterForColumn(filterCreator, table, column, 
                                  filteringProcessCount);
  }

  public <F extends ColumnFilter<?>, U> void setFilterForColumnAndWait(
      FilterCreator<F> filterCreator, TableColumn<CollocationRow, U> column) {
    Filterable.setFilterForColumnAndWait(filterCreator, table, column, 
                                         filteringProcessCount);
  }

  public void removeFilterForColumn(String columnName) {
    removeFilterForColumn(table.getColumn(columnName));
  }

  @Override
  public <U> void removeFilterForColumn(TableColumn<CollocationRow, U> column) {
    Filterable.removeFilterForColumn(table, column, filteringProcessCount);
  }

  // True while any counted filter job has not yet finished.
  @Override
  public boolean isFiltering() {return filteringProcessCount.get() > 0;}

  public <U> void setSorting(TableColumn<CollocationRow, U> column) {
    // Replaces the whole sort order with this single column.
    table.getSortOrder().setAll(column);
  }

  public void selectCollocate(String collocate) {
    // The collocate is matched against values in the collocate column.
    table.scrollToRowWithValueAndSelect(collocate, table.collocateColumn);
  }

  private <U> List<U> getUnfilteredValuesForColumn(TableColumn<CollocationRow, U> column) {
    return table.getUnfilteredValuesForColumn(column);
  }
}
