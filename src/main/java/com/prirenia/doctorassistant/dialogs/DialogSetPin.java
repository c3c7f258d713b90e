/*
 * Lets the user pick a new PIN in a dialog that back presses and outside taps cannot close. Cancel
 * closes it without saving, and Submit stores the PIN through PinUtils.setPin. onCreate binds the
 * views, then init adds a watcher that keeps Submit enabled only while PinUtils.validPin accepts
 * the text, and sends the keyboard Done action to the same submit method.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.utils.PinUtils;

public class DialogSetPin extends Dialog {

    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.et_pin)
    EditText etPin;

    public DialogSetPin(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.slider_top_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Asks for the soft keyboard to show as the dialog opens, so the PIN can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Must come before setContentView, which the framework enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_pin);
        // Binding fills etPin and btnSubmit, which init uses, so it comes first.
        ButterKnife.bind(this);
        init();
    }

    public void init() {
        etPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so pasting or deleting text updates the button as well as
                // typing does.
                btnSubmit.setEnabled(PinUtils.validPin(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done calls submitClick directly, even if the submit button is disabled, so
                // submitClick checks the PIN itself. Returning false lets the keyboard's default
                // Done handling run as well.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitClick();
                }
                return false;
            }
        });
    }

    @OnClick(R.id.btn_cancel)
    public void cancelClick() {
        // Closes without changing the stored PIN.
        dismiss();
    }

    @OnClick(R.id.btn_submit)
    public void submitClick() {
        // Only a valid PIN is stored and closes the dialog.
        if (!PinUtils.validPin(etPin.getText().toString())) return;
        PinUtils.setPin(getContext(), etPin.getText().toString());
        dismiss();
    }
}
