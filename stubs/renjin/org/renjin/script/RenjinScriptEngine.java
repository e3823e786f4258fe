// Stand-in for Renjin's org.renjin.script.RenjinScriptEngine: hands the R code on to a GNU R process (Rscript), started on first use.
package org.renjin.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.renjin.eval.EvalException;
import org.renjin.parser.ParseException;
import org.renjin.sexp.DoubleArrayVector;
import org.renjin.sexp.IntArrayVector;
import org.renjin.sexp.StringArrayVector;
import org.renjin.sexp.Vector;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs R in an Rscript process, started on the first eval, instead of inside the JVM as Renjin
 * does. Each script goes to that process over stdin, and a daemon thread reads its replies into a
 * queue, which eval turns into a vector or an exception. R's printed output goes to the context's
 * writer. Global variables last only as long as that process.
 */
public class RenjinScriptEngine extends AbstractScriptEngine {

    // Runs in R. It reads chunks of code from stdin (a line count, then the lines), evaluates them in the global
    // environment and answers on stdout, among R's printed output, with a line that starts with \001:
    // V<type> <length> <elements> (the value: d double, i integer, s character, - other), P <message> (parse error),
    // E <message> <calls> (error), C<id> <method> (call of a put Java object's method: R then evaluates the code sent back).
    // Strings are URL-encoded.
    private static final String DRIVER = """
            local({
                con <- file("stdin", "r")
                sink(stdout(), type = "message")
                options(warn = 1)
                send <- function(...) {
                    cat("\\001", ..., "\\n", sep = "")
                    flush(stdout())
                }
                enc <- function(x) vapply(as.character(x), URLencode, "", reserved = TRUE, USE.NAMES = FALSE)
                chunk <- function() {
                    n <- readLines(con, 1)
                    if (!length(n)) quit("no")
                    paste(readLines(con, as.integer(n)), collapse = "\\n")
                }
                registerS3method("$", "javaObject", function(x, name) function() {
                    send("C", unclass(x), " ", name)
                    eval(parse(text = chunk()), globalenv())
                }, envir = environment())
                # Renjin let code replace functions of base; utils::assignInNamespace refuses that below top level
                attach(list(assignInNamespace = function(x, value, ns) {
                    ns <- asNamespace(ns)
                    unlockBinding(x, ns)
                    assign(x, value, envir = ns)
                    lockBinding(x, ns)
                }), name = "renjin", warn.conflicts = FALSE)
                repeat {
                    exprs <- tryCatch(parse(text = chunk(), keep.source = FALSE), error = identity)
                    if (inherits(exprs, "error")) {
                        send("P ", enc(conditionMessage(exprs)))
                        next
                    }
                    depth <- sys.nframe()
                    calls <- list()
                    tryCatch({
                        v <- withCallingHandlers({
                            v <- NULL
                            for (x in exprs) v <- eval(x, globalenv())
                            v
                        }, error = function(e) calls <<- Filter(function(call) !identical(call[[1]], quote(.handleSimpleError)),
                                                                head(sys.calls()[-seq_len(depth + 7)], -1)))
                        type <- if (is.double(v)) "d" else if (is.integer(v)) "i" else if (is.character(v)) "s" else "-"
                        if (type == "-") v <- NULL
                        send("V", type, " ", length(v), " ", paste(if (type == "d") sprintf("%.17g", v) else enc(v), collapse = " "))
                    }, error = function(e) send("E ", paste(enc(c(conditionMessage(e), vapply(calls, deparse, "", nlines = 1))),
                                                            collapse = " ")))
                }
            })
            """;

    private final ScriptEngineFactory factory;
    private final List<Object> javaObjects = new ArrayList<>();
    private Process process;
    private Writer input;
    private BlockingQueue<String> messages;
    private volatile Writer output;

    RenjinScriptEngine(ScriptEngineFactory factory) {
        this.factory = factory;
    }

    @Override
    public synchronized Object eval(String script, ScriptContext context) throws ScriptException {
        output = context.getWriter();
        try {
            if (process == null) {
                start();
            }
            send(script);
            while (true) {
                String[] fields = messages.take().split(" ", -1);
                switch (fields[0].charAt(0)) {
                    case 'C' -> send(callJava(fields));
                    case 'V' -> {
                        return toVector(fields);
                    }
                    case 'P' -> throw new ParseException(decode(fields[1]));
                    case 'E' -> {
                        List<String> calls = new ArrayList<>(Arrays.asList(fields).subList(2, fields.length));
                        calls.replaceAll(RenjinScriptEngine::decode);
                        Collections.reverse(calls);
                        throw new EvalException(decode(fields[1]), calls.isEmpty() ? null : calls, null);
                    }
                    default -> {
                        // After this, the next eval starts a new R process with an empty global
                        // environment, while Renjin keeps its session in the JVM.
                        process = null;
                        throw new ScriptException("R has stopped.");
                    }
                }
            }
        } catch (IOException e) {
            throw new ScriptException(e);
        } catch (InterruptedException e) {
            process.destroy();
            process = null;
            throw new EvalException("Interrupted", null, e);
        }
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        StringWriter script = new StringWriter();
        try {
            reader.transferTo(script);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
        return eval(script.toString(), context);
    }

    // Vectors are sent as R code; any other object becomes an R object whose methods are called with object$method()
    @Override
    public void put(String name, Object value) {
        // Unlike Renjin, which lets R code call a put Java object's methods with arguments, R here
        // can call only its public no-argument methods through object$method(). Each result comes
        // back as a character string or NULL.
        if (!(value instanceof Vector)) {
            javaObjects.add(value);
        }
        try {
            eval("`" + name + "` <- " + (value instanceof Vector
                    ? value : "structure(" + (javaObjects.size() - 1) + "L, class = \"javaObject\")"));
        } catch (ScriptException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return factory;
    }

    private void start() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder("Rscript", "--vanilla", "-e", DRIVER)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        processBuilder.environment().put("LC_ALL", "C.UTF-8");
        process = processBuilder.start();
        input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        BlockingQueue<String> processMessages = new LinkedBlockingQueue<>();
        messages = processMessages;
        Reader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        Thread thread = new Thread(() -> forwardOutput(reader, processMessages), "R output");
        thread.setDaemon(true);
        thread.start();
    }

    private void send(String code) throws IOException {
        String[] lines = code.split("\r\n|\r|\n", -1);
        input.write(lines.length + "\n" + String.join("\n", lines) + "\n");
        input.flush();
    }

    // Passes R's printed output on to the context's writer and the lines starting with \001 on to the messages
    private void forwardOutput(Reader reader, BlockingQueue<String> processMessages) {
        StringBuilder text = new StringBuilder();
        try {
            for (int c; (c = reader.read()) != -1; ) {
                if (c == 1) {
                    write(text);
                    StringBuilder message = new StringBuilder();
                    while ((c = reader.read()) != '\n' && c != -1) {
                        message.append((char) c);
                    }
                    processMessages.add(message.toString());
                } else {
                    text.append((char) c);
                    if (c == '\n' || !reader.ready()) {
                        write(text);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        processMessages.add("X");
    }

    private void write(StringBuilder text) throws IOException {
        if (!text.isEmpty()) {
            output.write(text.toString());
            output.flush();
            text.setLength(0);
        }
    }

    private String callJava(String[] fields) throws InterruptedException {
        try {
            Object javaObject = javaObjects.get(Integer.parseInt(fields[0].substring(1)));
            Object result = javaObject.getClass().getMethod(fields[1]).invoke(javaObject);
            return result == null ? "NULL" : new StringArrayVector(result.toString()).toString();
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (cause instanceof InterruptedException interruption) {
                throw interruption;
            }
            return "stop(" + new StringArrayVector(cause.toString()) + ")";
        }
    }

    private static Vector toVector(String[] fields) {
        List<String> elements = Arrays.asList(fields).subList(2, 2 + Integer.parseInt(fields[1]));
        // Only double, integer and character results become vectors. For any other R value, such
        // as a logical, a list or NULL, eval returns null here, while Renjin returns an SEXP for
        // every value.
        return switch (fields[0].charAt(1)) {
            case 'd' -> new DoubleArrayVector(elements.stream()
                    .map(e -> e.equals("NA") ? Double.NaN : Double.parseDouble(e.replace("Inf", "Infinity"))).toList());
            case 'i' -> new IntArrayVector(elements.stream()
                    .mapToInt(e -> e.equals("NA") ? Integer.MIN_VALUE : Integer.parseInt(e)).toArray());
            case 's' -> new StringArrayVector(elements.stream().map(RenjinScriptEngine::decode).toList());
            default -> null;
        };
    }

    private static String decode(String string) {
        return URLDecoder.decode(string, UTF_8);
    }
}
