/*
 * Carries a failed process's exit code and prints the process's standard output to standard error
 * as soon as the exception is built, since the message only refers to that log.
 */
package cynezo.util;

/**
 * Exception wrapping a non-zero exit code.
 */
public class NonZeroExitCodeException extends Exception {

    public final int exitCode;

    public NonZeroExitCodeException(int exitCode, String standardOutput) {
        super("Process finished with non-zero exit code: " + exitCode + ". See error log for process output.");
        this.exitCode = exitCode;
        System.err.println(
                "Standard output for process that ended with exit code " + exitCode + ":\n" + standardOutput
        );
    }

}
