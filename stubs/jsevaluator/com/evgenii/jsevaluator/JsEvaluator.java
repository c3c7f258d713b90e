// Stand-in for com.evgenii.jsevaluator.JsEvaluator (the jsevaluator library, which runs
// JavaScript in a hidden WebView), which no registry serves. It runs the script with Mozilla Rhino
// on a background thread and calls back on the main thread.
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsEvaluator {
    private static final String TAG = "JsEvaluator";
    /** One thread for every evaluator, so scripts run one at a time in the order given. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler;

    public JsEvaluator(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Each script runs in a fresh global scope, so one cannot see another's variables. The result
     * is the value of the last statement run, as JavaScript's String() gives it: a script whose
     * last statement is an if with a false condition gives "undefined". A script that fails to
     * parse or throws gives null.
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
            Object value = cx.evaluateString(scope, script, "script", 1, null);
            return org.mozilla.javascript.Context.toString(value);
        } catch (RhinoException e) {
            Log.w(TAG, "Script failed: " + e.getMessage());
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }
}
