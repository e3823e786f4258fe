package cynezo.command;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;

public class CommandInvoker {
    
    /**
     * Executes the provided command in a new daemon thread.
     * If an error occurs that has not already been handled then an alert will be shown to the user with details of the error.
     * 
     * @param command the command to be executed
     */
    public static void invokeInNewThread(final Command command) {
        
        final Thread thread = new Thread(() -> {
            
            // All failures are handled inside invoke; its boolean result is ignored here.
            invoke(command);
            
        });
        
        // Daemon, so a command still running does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
        
    }
    
    /**
     * Executes the provided command in the current thread.
     * If an error occurs that has not already been handled then an alert will be shown to the user with details of the error.
     * 
     * @param command the command to be executed
     * @return true if the command was successful, false otherwise
     */
    public static boolean invoke(final Command command) {
        
        try {
            
            command.execute();
            // Recorded only after execute returns normally, so failed commands never enter the
            // history.
            CommandHistory.recordCommand(command);
            return true;
            
        } catch (final HandledException e) {
            
            // already reported, nothing more to do
            
        } catch (final Throwable e) {
            
            // Catches Throwable, so Errors are also reported to the user rather than propagated.
            Alerter.showErrorAndWait(I18n.getMessageProperty("command.failed", command.getClass()), e);
            
        }
        
        // Reached only when execute threw, whether or not it was already reported.
        return false;
        
    }
    
}
