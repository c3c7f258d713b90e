package com.prirenia.doctorassistant.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        hideKeyboard(activity, windowToken, 0);
    }

    /**
     * flags are InputMethodManager's hide flags, e.g. HIDE_NOT_ALWAYS (2) leaves a keyboard the
     * user opened explicitly.
     */
    public static void hideKeyboard(Activity activity, IBinder windowToken, int flags) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, flags);
        }
    }

    /**
     * Opens the keyboard for the focused view. Before any view has focus (e.g. in onCreate) the
     * window is asked to show it once it gets focus instead.
     */
    public static void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
