// Stand-in for Renjin's org.renjin.script.RenjinScriptEngineFactory: makes script engines that hand R code on to GNU R.
package org.renjin.script;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.renjin.eval.Session;
import org.renjin.sexp.StringArrayVector;

/**
 * Makes engines that hand R code to Rscript rather than evaluate it in the JVM as Renjin does.
 */
public class RenjinScriptEngineFactory implements ScriptEngineFactory {

    @Override
    public String getEngineName() {
        return "Renjin";
    }

    @Override
    public String getEngineVersion() {
        return "GNU R";
    }

    @Override
    public List<String> getExtensions() {
        return List.of("R");
    }

    @Override
    public List<String> getMimeTypes() {
        return List.of("text/x-R");
    }

    @Override
    public List<String> getNames() {
        return List.of("Renjin", "R");
    }

    @Override
    public String getLanguageName() {
        return "R";
    }

    @Override
    public String getLanguageVersion() {
        return "GNU R";
    }

    @Override
    public Object getParameter(String key) {
        return switch (key) {
            case ScriptEngine.ENGINE, ScriptEngine.NAME -> getEngineName();
            case ScriptEngine.ENGINE_VERSION -> getEngineVersion();
            case ScriptEngine.LANGUAGE -> getLanguageName();
            case ScriptEngine.LANGUAGE_VERSION -> getLanguageVersion();
            default -> null;
        };
    }

    @Override
    public String getMethodCallSyntax(String object, String method, String... arguments) {
        return object + "$" + method + "(" + String.join(", ", arguments) + ")";
    }

    @Override
    public String getOutputStatement(String text) {
        return "cat(" + new StringArrayVector(text) + ")";
    }

    @Override
    public String getProgram(String... statements) {
        return String.join("\n", statements);
    }

    @Override
    public RenjinScriptEngine getScriptEngine() {
        return new RenjinScriptEngine(this);
    }

    /**
     * The session is ignored here, unlike Renjin, which runs the engine in it.
     */
    public RenjinScriptEngine getScriptEngine(Session session) {
        return getScriptEngine();
    }
}
