/*
 * Builds the filter popup of one KWIC table column, adding to the attribute filters of its base a
 * query field for the node column and a context filter view for the context columns. The tool view
 * is stored before the base setUp runs, so it is already set if that setUp calls the overridden
 * add methods, which read it.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool;

import java.io.IOException;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.control.TableColumn;

import cynezo.ir.search.ContextWindow;
import cynezo.ui.node.queryarea.QueryField;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.FilterCreator;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.AttributeStringOrNumberFilterPopupView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.contextfilter.ContextFilterView;
import cynezo.ui.sceneroot.main.toolwrapper.filterpopup.columnfilterpopup.nodefilter.NodeFilter;
import cynezo.ui.util.NullUtil;
import cynezo.util.BindingUtil;

/**
 * The filter popup of a KWIC table column: a query for the node, a query at chosen context positions
 * for the left and right contexts, and the attribute filters for the file and attribute columns.
 */
public class KwicColumnFilterPopupView<U> extends AttributeStringOrNumberFilterPopupView<ContextWindow, U> {

    private KwicToolView kwicToolView;

    public void setUp(KwicToolView kwicToolView, KwicTable table, TableColumn<ContextWindow, U> column, Runnable closePopupMethod) throws IOException {
        this.kwicToolView = kwicToolView;
        super.setUp(kwicToolView, table, column, closePopupMethod);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addContextFilter() throws IOException {
        // The context filter's FXML is loaded with the view itself as the popup's filter creator,
        // and only then set up for this column.
        ContextFilterView contextFilterView = new ContextFilterView();
        addFxml(ContextFilterView.class.getResource("ContextFilter.fxml"), (FilterCreator) contextFilterView);
        contextFilterView.setUp(kwicToolView, column);
    }

    @Override
    protected void addNodeFilter() {
        QueryField queryField = new QueryField();
        queryField.bindSelectedCorpora(BindingUtil.observableSetFromValues(kwicToolView.getCorpusProperty()));
        // A column with no filter makes getFilterForColumn return null, and the resulting null
        // pointer exception turns into a null here, leaving the field empty.
        NodeFilter<?> existingFilter = NullUtil.convertNpeToNull(() -> (NodeFilter<?>) kwicToolView.getFilterForColumn(column).predicateFilter);
        if (existingFilter != null) {
            queryField.setText(existingFilter.queryString);
        }
        root.getChildren().add(0, queryField);
        // The filter is valid while the field says its query is valid, and is built from the
        // field's corrected text against the tool's current corpus.
        filterCreator = new FilterCreator<NodeFilter<U>>() {
            @Override
            public ReadOnlyBooleanProperty getValidProperty() {
                return queryField.getIsValidProperty();
            }

            @Override
            public NodeFilter<U> createFilter() {
                return new NodeFilter<>(kwicToolView.getCorpus(), queryField.getCorrectedText());
            }
        };
    }
}
