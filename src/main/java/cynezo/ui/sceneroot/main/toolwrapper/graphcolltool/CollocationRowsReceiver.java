/*
 * Callbacks through which a row-creating task passes collocation rows and reports completion,
 * cancellation or failure. Each callback names the sending task, so a receiver can tell tasks
 * apart.
 */
package cynezo.ui.sceneroot.main.toolwrapper.graphcolltool;

import java.util.List;

import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.CreateCollocationRowsTask;
import cynezo.ui.sceneroot.main.toolwrapper.graphcolltool.tab.table.CollocationRow;
import cynezo.util.concurrent.Task;

public interface CollocationRowsReceiver {
    void reportRows(CreateCollocationRowsTask sender, List<CollocationRow> rows);

    void notifyRowsCreationCompleted(CreateCollocationRowsTask sender);

    void notifyRowsCreationCancelled(Task<Boolean> sender);

    void notifyRowsCreationFailed(Task<Boolean> sender, String message);
}
