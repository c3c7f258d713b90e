package com.prirenia.doctorassistant.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * A text field that wraps over several lines but never holds a line break. The keyboard's Enter
 * key becomes an editor action (handled by the field's OnEditorActionListener) instead of a new
 * line, and line breaks typed or pasted in are turned into spaces.
 */
public class NoLineReturnEditText extends AppCompatEditText {

    public NoLineReturnEditText(Context context) {
        super(context);
        init();
    }

    public NoLineReturnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoLineReturnEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Added after any filters from the layout (such as maxLength), which stay in place.
        InputFilter[] filters = getFilters();
        InputFilter[] withNoLineReturn = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, withNoLineReturn, 0, filters.length);
        withNoLineReturn[filters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c == '\n' || c == '\r') {
                        return source.subSequence(start, end).toString().replaceAll("[\r\n]", " ");
                    }
                }
                // null keeps the input as it is.
                return null;
            }
        };
        setFilters(withNoLineReturn);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A multi-line field asks the keyboard for a new-line key; clearing the flag gives it the
        // action key instead.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }
}
