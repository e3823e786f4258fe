package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import javafx.beans.property.StringProperty;

import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.GraphCollTableFilter;

// Holds the filter and column settings used alongside the collocation graph.
public record GraphCollAdditionalConfig(
        String filterString,
        GraphCollTableFilter tableFilter,
        StringProperty edgeLengthColumnNameProperty,
        StringProperty nodeSizeColumnNameProperty,
        StringProperty nodeColorColumnNameProperty,
        StringProperty nodePositionColumnNameProperty,
        CollocationGraphFilter graphFilter
) {}
