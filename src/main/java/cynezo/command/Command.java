package cynezo.command;

/**
 * An action which can be executed some time in the future.
 */
public interface Command {
    
    /**
     * Executes the command. If an exception is thrown then the CommandHistory will NOT contain a reference to this command.
     */
    public void execute() throws Exception;
    
    /**
     * Text describing what this command does; every implementation must supply one.
     */
    public String getActivityDescription();
    
}
