// Stand-in for Renjin's org.renjin.eval.EvalException: an error signalled by R code, with R's message and call stack.
package org.renjin.eval;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import org.renjin.sexp.ListVector;
import org.renjin.sexp.StringArrayVector;

public class EvalException extends RuntimeException {

    private final List<String> context;

    public EvalException(String message, List<String> context, Throwable cause) {
        super(message, cause);
        this.context = context;
    }

    // The condition: a list whose first element is the message
    public ListVector getCondition() {
        // No names, call or class, unlike an R condition.
        return ListVector.newBuilder().add(new StringArrayVector(getMessage())).build();
    }

    // The R calls from the innermost out, or null if the error came from no call
    public List<String> getContext() {
        return context;
    }

    public void printRStackTrace(PrintWriter writer) {
        context.forEach(call -> writer.println("  at " + call));
    }

    public void printRStackTrace(PrintStream stream) {
        printRStackTrace(new PrintWriter(stream, true));
    }
}
