// Stand-in for com.evgenii.jsevaluator.JsEvaluator (the jsevaluator library, which runs
// JavaScript in a hidden WebView), which no registry serves. It runs the script with Mozilla Rhino
// on a background thread and calls back on the main thread.
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.EmptyStatement;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.VariableDeclaration;

public class JsEvaluator {
    private static final String TAG = "JsEvaluator";
    /** Global variable the rewritten script keeps its completion value in. */
    private static final String COMPLETION = "__jsEvaluatorCompletion";
    /** One thread for every evaluator, so scripts run one at a time in the order given. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler;

    public JsEvaluator(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Each script runs in a fresh global scope, so one cannot see another's variables. The result
     * is the script's completion value as a browser's engine gives it, printed as JavaScript's
     * String() does: "undefined" when the last statement that counts gives none, e.g. an if
     * whose condition is false. A script that fails to parse or throws gives null.
     */
    public void evaluate(final String script, final JsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = evaluateNow(script);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    private static String evaluateNow(String script) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            // Interpreted mode: no class generation, which Android's runtime would not load.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, withCompletionVariable(script), "script", 1, null);
            return org.mozilla.javascript.Context.toString(ScriptableObject.getProperty(scope, COMPLETION));
        } catch (RhinoException e) {
            Log.w(TAG, "Script failed: " + e.getMessage());
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Rhino keeps ES5's completion values, where "a; if (false) {}" still gives a; a browser
     * gives undefined. So each top-level statement is rewritten to store its own value in
     * COMPLETION: an expression statement stores its value, a declaration leaves the stored value
     * alone, and any other statement (if, loop, block...) is run through a global eval, which
     * gives its value or undefined. Functions and vars stay top-level, so hoisting is unchanged.
     */
    private static String withCompletionVariable(String script) {
        AstRoot root = new Parser(new CompilerEnvirons()).parse(script, "script", 1);
        StringBuilder out = new StringBuilder("var " + COMPLETION + " = undefined;\n");
        for (Node node : root) {
            AstNode statement = (AstNode) node;
            if (statement instanceof ExpressionStatement) {
                out.append(COMPLETION).append(" = (")
                        .append(source(script, ((ExpressionStatement) statement).getExpression())).append(");\n");
            } else if (statement instanceof FunctionNode || statement instanceof VariableDeclaration
                    || statement instanceof EmptyStatement) {
                out.append(source(script, statement)).append("\n");
            } else {
                out.append(COMPLETION).append(" = (0, eval)(\"")
                        .append(ScriptRuntime.escapeString(source(script, statement))).append("\");\n");
            }
        }
        return out.toString();
    }

    private static String source(String script, AstNode node) {
        return script.substring(node.getAbsolutePosition(), node.getAbsolutePosition() + node.getLength());
    }
}
