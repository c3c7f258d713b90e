/*
 * Shows a PIN prompt that back presses and outside taps cannot close; it closes only when
 * PinUtils.enterPin accepts the entered text or when the forgot-PIN button is pressed. onCreate
 * binds the views, then init adds a watcher that enables Submit only while PinUtils.validPin
 * holds, and sends the keyboard Done action to the same submit method. Each outcome is reported to
 * the EnterPinCallback: success, wrong PIN or forgot PIN.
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
import com.prirenia.doctorassistant.interfaces.EnterPinCallback;
import com.prirenia.doctorassistant.utils.PinUtils;

public class DialogEnterPin extends Dialog {

    private EnterPinCallback callback;

    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.et_pin)
    EditText etPin;

    public DialogEnterPin(Context context, EnterPinCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.slider_top_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so back presses and outside taps cannot close the dialog without a
        // callback.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // requestWindowFeature must run before setContentView, because the framework rejects it
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_pin);
        // Binding must come before init, which uses etPin and btnSubmit.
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
                btnSubmit.setEnabled(PinUtils.validPin(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitClick();
                }
                // Returning false leaves the keyboard's own Done handling in place.
                return false;
            }
        });
    }

    @OnClick(R.id.btn_submit)
    public void submitClick() {
        if (PinUtils.enterPin(getContext(), etPin.getText().toString())) {
            callback.pinSuccessfullyEntered();
            dismiss();
        } else {
            // On a wrong PIN the dialog stays open and shows an error on the field, so the user
            // can try again.
            callback.wrongPinEntered();
            etPin.setError(getContext().getString(R.string.wrong_pin));
        }
    }

    @OnClick(R.id.btn_forgot_pin)
    public void forgotPinClick() {
        callback.forgotPinPressed();
        dismiss();
    }
}
