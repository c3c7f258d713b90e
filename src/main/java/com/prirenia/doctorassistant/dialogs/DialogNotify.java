/*
 * Shows a message dialog that cannot be cancelled, with a title, a message and one or two buttons;
 * each button calls its NotifyCallBack method and then dismisses. onCreate inflates the layout,
 * and init looks up the views and wires the clicks. Only after that are the stored texts applied,
 * since the views are null until init runs.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;

public class DialogNotify extends Dialog {

    /**
     * Only TYPE_ONE_BUTTON changes the layout; any other type value, such as TYPE_TWO_BUTTONS or
     * 0, leaves both buttons shown.
     */
    public static final int TYPE_ONE_BUTTON = 1;
    public static final int TYPE_TWO_BUTTONS = 2;

    private String title, message, textBtnLeft, textBtnRight;
    private int type;
    private NotifyCallBack notifyCallBack;

    private Button btnLeft, btnRight;
    private TextView tvTitle, tvMessage;

    public DialogNotify(Context context, int type, String title, String message, String textBtnLeft,
                        String textBtnRight, NotifyCallBack notifyCallBack) {
        super(context);
        this.type = type;
        this.title = title;
        this.message = message;
        this.textBtnLeft = textBtnLeft;
        this.textBtnRight = textBtnRight;
        this.notifyCallBack = notifyCallBack;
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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notify);

        // Must follow setContentView, because findViewById searches the inflated layout.
        init();

        btnLeft.setText(textBtnLeft);
        btnRight.setText(textBtnRight);
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    public void init() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnRight = (Button) findViewById(R.id.btnRight);
        tvTitle = (TextView) findViewById(R.id.title);
        tvMessage = (TextView) findViewById(R.id.message);

        View vCell = findViewById(R.id.cell);

        // Hiding the divider cell along with the right button leaves only the left button. The
        // right listener is still set, but a gone view cannot be clicked.
        if (type == TYPE_ONE_BUTTON) {
            vCell.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
        }

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so it fires while the dialog is still showing.
                notifyCallBack.btnLeftCallBack();
                dismiss();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCallBack.btnRightCallBack();
                dismiss();
            }
        });
    }

    public interface NotifyCallBack {
        public void btnLeftCallBack();

        public void btnRightCallBack();
    }
}
