/*
 * Runs a user R script in a ScriptEngine as a cancellable background task that returns true on
 * success. Each input file is read as a data frame into an R list named tables. Setup snippets
 * then set the working directory, send graphics to an SVG file, route readline() to a text channel
 * and replace determinant.matrix before the script is evaluated. Read and script errors are shown
 * in alert dialogs and make the task return false. Cancellation is checked between steps, so the
 * input files are read in order and the script runs only after all setup snippets have been
 * evaluated.
 */
package cynezo.ui.sceneroot.main.wizard;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javafx.scene.control.Alert;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.concurrent.Task;
import cynezo.util.file.FileUtil;
import cynezo.util.file.TsvUtil;

import org.renjin.eval.EvalException;
import org.renjin.parser.ParseException;
import org.renjin.sexp.ListVector;

public class RunRScriptTask extends Task<Boolean> {

    /**
     * Engine shared by every eval call in execute and runCode, so setup definitions and the tables
     * list stay visible to the user script.
     */
    private final ScriptEngine scriptEngine;
    private final String script;
    private final List<File> inputFiles;
    /**
     * Passed to R as javaTextInput; the readline override calls its getLine method for each line
     * of input.
     */
    private final RTextChannel rTextChannel;
    private final File workingDir;
    private final File graphicsOutputFile;

    public RunRScriptTask(ScriptEngine scriptEngine, String script, List<File> inputFiles, RTextChannel rTextChannel, File workingDir) {
        this.scriptEngine = scriptEngine;
        this.script = script;
        this.inputFiles = inputFiles;
        this.rTextChannel = rTextChannel;
        this.workingDir = workingDir;
        // Fixed at construction so callers can find the graphics file through
        // getGraphicsOutputFile before or after the task runs.
        this.graphicsOutputFile = FileUtil.cleanTruncateAndNumber(workingDir, "temp-graphic.svg");
    }

    public File getGraphicsOutputFile() {
        return graphicsOutputFile;
    }

    @Override
    protected Boolean execute() throws Exception {
        try {
            throwInterruptedExceptionIfCancelled();

            // Each file becomes one element of the list in input-file order, so the script's
            // tables[[1]] is the first file.
            ListVector.Builder listBuilder = ListVector.newBuilder();
            for (File file : inputFiles) {
                throwInterruptedExceptionIfCancelled();
                try {
                    listBuilder.add(TsvUtil.readTableAsDataFrame(file));
                } catch (IOException e) {
                    // A single unreadable file aborts the whole task with false before any R code
                    // runs.
                    Alerter.showErrorAndWait(I18n.getMessageProperty("wizard.problemReadingDataFile", file.getAbsolutePath()), e);
                    return false;
                }
            }
            throwInterruptedExceptionIfCancelled();

            // The list must be put before the script is evaluated; setup paths below turn
            // backslashes into forward slashes so R string literals don't read them as escapes.
            scriptEngine.put("tables", listBuilder.build());

            // Set the working directory
            runCode("setwd(\"" + workingDir.getAbsolutePath().replace("\\", "/") + "\")");

            // Set the scalable vector graphics (SVG) output
            runCode("options(device = function() svg(\"" + graphicsOutputFile.getAbsolutePath().replace("\\", "/") + "\"))");

            // Override the readline() function so that it reads from the text channel
            scriptEngine.put("javaTextInput", rTextChannel);
            // readline_ prints a non-empty prompt and returns the channel's next line; the block
            // after it replaces base determinant.matrix with a first-row cofactor expansion, e.g.
            // rows (1,2),(3,4) give 1*4 then minus 2*3, so -2, reported as sign -1 and modulus
            // log(2) when logarithm is TRUE.
            runCode("readline_ <- function(prompt = \"\") {\n" +
                    "\tif (!is.na(prompt) & prompt != \"\") {\n" +
                    "\t\tcat(prompt, \"\\n\", sep=\"\")\n" +
                    "\t}\n" +
                    "\treturn(javaTextInput$getLine())\n" +
                    "}\n" +
                    "assignInNamespace(\"readline\", readline_, ns=\"base\")");

            // Override the determinant.matrix() function
            runCode("det_ <- function(x, logarithm = TRUE, ...) {\n" +
                    "    d <- 0\n" +
                    "    if (ncol(x) == nrow(x) & ncol(x) <= 1) {\n" +
                    "        if (ncol(x) < 1) {\n" +
                    "            return(structure(list(modulus = structure(if (logarithm) 0 else 1, \n" +
                    "                logarithm = logarithm), sign = 1L), class = \"det\"))\n" +
                    "        }\n" +
                    "        d <- x[1,1]\n" +
                    "    } else {\n" +
                    "        for (i in 1:ncol(x)) {\n" +
                    "            sign <- if (i %% 2 == 0) -1 else 1\n" +
                    "            submatrix <- x[-1,-i, drop=FALSE]\n" +
                    "            submatrixDet <- det_(submatrix, FALSE)\n" +
                    "            d = d + sign * x[1,i] * submatrixDet$modulus * submatrixDet$sign\n" +
                    "        }\n" +
                    "    }\n" +
                    "    sign <- if (d >= 0) 1L else -1L\n" +
                    "    absDet <- abs(d)\n" +
                    "    l <- list(modulus = structure(if (logarithm) log(absDet) else absDet,\n" +
                    "        logarithm = logarithm), sign = sign)\n" +
                    "    return(structure(l, class = \"det\"))\n" +
                    "}\n" +
                    "determinantMatrix_ <- function (x, logarithm = TRUE, ...) {\n" +
                    "\tif ((n <- ncol(x)) != nrow(x)) \n" +
                    "\t\tstop(\"'x' must be a square matrix\")\n" +
                    "\tif (n < 1L) \n" +
                    "\t\treturn(structure(list(modulus = structure(if (logarithm) 0 else 1, \n" +
                    "\t\t\tlogarithm = logarithm), sign = 1L), class = \"det\"))\n" +
                    "\tif (is.complex(x)) \n" +
                    "\t\tstop(\"'determinant' not currently defined for complex matrices\")\n" +
                    "\tdet_(x, logarithm)\n" +
                    "}\n" +
                    "assignInNamespace(\"determinant.matrix\", determinantMatrix_, ns=\"base\")");

            throwInterruptedExceptionIfCancelled();
            try {
                scriptEngine.eval(script);
            } catch (EvalException e) {
                // A cancelled task shows up as an EvalException wrapping InterruptedException,
                // which is rethrown so the outer catch can tell cancellation from a script error.
                if (e.getCause() instanceof InterruptedException ie) {
                    // Propagate the interruption to the outer handler
                    throw ie;
                } else if (e.getContext() == null) {
                    // Without a context there is no R stack trace to print
                    Alerter.showErrorAndWait(I18n.getMessageProperty("wizard.errorRunningScript"), e);
                } else {
                    // The R stack trace is captured as text for the dialog and also printed to
                    // standard error alongside the Java trace.
                    StringWriter stringWriter = new StringWriter();
                    e.printRStackTrace(new PrintWriter(stringWriter));
                    String rStackTrace = stringWriter.toString();
                    e.printStackTrace();
                    e.printRStackTrace(System.err);
                    Alerter.showAndWait(Alert.AlertType.ERROR, I18n.getMessageProperty("wizard.errorRunningScriptWithStackTrace", e.getClass(), e.getMessage(), rStackTrace));
                }
                return false;
            } catch (ScriptException | ParseException e) {
                Alerter.showErrorAndWait(I18n.getMessageProperty("wizard.errorRunningScript"), e);
                return false;
            }

            throwInterruptedExceptionIfCancelled();

            // Turn off the graphics
            try {
                // Closes any open graphics devices after the script; a failure here is only logged
                // because the script has already finished.
                scriptEngine.eval("graphics.off()");
            } catch (Throwable e) {

                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            // An interruption that came from cancelling the task falls through to the final return
            // instead of showing an error.
            if (!isCancelled()) {
                // Report an interruption that wasn't caused by cancelling the task
                Alerter.showErrorAndWait(I18n.getMessageProperty("wizard.scriptInterrupted"), e);
                return false;
            }
        }

        return true;
    }

    /**
     * Evaluates one setup snippet; any error is printed and ignored so the later snippets and the
     * script still run.
     */
    private void runCode(String code) throws InterruptedException {
        throwInterruptedExceptionIfCancelled();
        try {
            scriptEngine.eval(code);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
