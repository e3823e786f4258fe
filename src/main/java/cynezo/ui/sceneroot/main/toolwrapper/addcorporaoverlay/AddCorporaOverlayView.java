/*
 * Shows the add-corpora view as an overlay of a tool wrapper, closing it through a command that
 * names both the wrapper and this view.
 */
package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay;

import java.io.IOException;

import cynezo.command.CommandInvoker;
import cynezo.ui.sceneroot.AddCorporaView;
import cynezo.ui.sceneroot.main.toolwrapper.CloseOverlayCommand;
import cynezo.ui.sceneroot.main.toolwrapper.ToolOverlayView;
import cynezo.ui.sceneroot.main.toolwrapper.ToolWrapperView;

public class AddCorporaOverlayView extends AddCorporaView implements ToolOverlayView {
    private ToolWrapperView toolWrapperView;
    
    public AddCorporaOverlayView() { }
    
    /**
     * The wrapper is stored before the inherited set-up runs, and cancelAndClose later passes it
     * to the close command.
     */
    public void setUp(ToolWrapperView toolWrapperView) throws IOException {
        this.toolWrapperView = toolWrapperView;
        super.setUp();
    }
    
    @Override
    public void cancelAndClose() {
        CommandInvoker.invoke(new CloseOverlayCommand(toolWrapperView, this));
    }
}
