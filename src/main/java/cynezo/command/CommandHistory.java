package cynezo.command;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import cynezo.ui.util.PlatformUtil;

/**
 * Manages access to the history of all successful commands.
 */
public class CommandHistory {
    
    private static final ObservableList<Command> history = FXCollections.observableArrayList();
    /**
     * Callers only see this read-only view; it reflects later additions, and recordCommand is the
     * sole mutator.
     */
    private static final ObservableList<Command> readOnlyHistory = FXCollections.unmodifiableObservableList(history);
    
    public static ObservableList<Command> getHistory() {
        return readOnlyHistory;
    }
    
    
    /**
     * Adds a command to the history.
     * This method should not be called from outside the CommandInvoker class.
     */
    static void recordCommand(final Command command) {
        
        // The add goes through runNowOrLater, so the command may not be in the list when this
        // method returns.
        PlatformUtil.runNowOrLater(() -> {
            
            history.add(command);
            
        });
        
    }
    
}
