// Stand-in for com.evgenii.jsevaluator.interfaces.JsCallback (the jsevaluator library), which no
// registry serves.
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {
    /**
     * The script's completion value as text ("undefined" when it has none), or null when the
     * script failed.
     */
    void onResult(String result);
}
