/*
 * Edits the free-text body of an "other" answer in a dialog that cannot be cancelled. The left
 * button depends on the existing body: with a non-null body it reads Clear and calls
 * clearListener, and with a null body it reads Cancel and calls cancelListener. Save passes the
 * text to saveListener. onCreate inflates the layout, init finds the views and sets the title from
 * the answer's name, then getAnswerOtherForAnswerId fills the field and wires the buttons. This
 * order matters because the views are null until init runs.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;

public class DialogOtherAnswer extends Dialog {

    private FormFieldAnswer answer;
    private String answerId;
    private OtherAnswerCallBack otherAnswerCallBack;

    private Button leftBtn;
    private Button rightBtn;

    private TextView title;
    private TextView message;

    private EditText editAnswerBody;

    public DialogOtherAnswer(Context context, FormFieldAnswer answer, OtherAnswerCallBack otherAnswerCallBack) {
        super(context);
        this.answer = answer;
        // The answer must be non-null here, because its ID is read during construction.
        this.answerId = this.answer.getAnswerId();
        this.otherAnswerCallBack = otherAnswerCallBack;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.slider_top_bottom);
    }

    public void init() {
        title = (TextView)findViewById(R.id.title);
        message = (TextView)findViewById(R.id.message);
        leftBtn = (Button)findViewById(R.id.btnLeft);
        rightBtn = (Button)findViewById(R.id.btnRight);
        rightBtn.setText("Save");
        editAnswerBody = (EditText)findViewById(R.id.answer_body);

        title.setText(this.answer.getName());
        message.setText("Please specify");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_other_answer);

        init();

        getAnswerOtherForAnswerId();
    }

    public void getAnswerOtherForAnswerId() {
        // An empty but non-null body still counts as existing: the field shows nothing, yet the
        // left button offers Clear.
        if(this.answer.getBody() != null) {
            editAnswerBody.setText(this.answer.getBody());
            leftBtn.setText("Clear");

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    otherAnswerCallBack.clearListener();
                    dismiss();
                }
            });
        } else {
            editAnswerBody.setText("");
            leftBtn.setText("Cancel");

            leftBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    otherAnswerCallBack.cancelListener();
                    dismiss();
                }
            });
        }

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text, such as three spaces, enables Save through the length
                // check below, but this trim test makes the click do nothing and the dialog stays
                // open. Accepted text is passed on untrimmed.
                if (!editAnswerBody.getText().toString().trim().isEmpty()) {
                    otherAnswerCallBack.saveListener(editAnswerBody.getText().toString());
                    dismiss();
                }
            }
        });
        // Sets the starting state directly, because the text was set before the watcher was
        // attached and so fired no change event.
        rightBtn.setEnabled(editAnswerBody.getText().toString().length() > 0);

        editAnswerBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after each edit, like the initial check: any non-empty text,
                // blanks included, enables Save.
                rightBtn.setEnabled(editAnswerBody.getText().toString().length() > 0);
            }
        });
    }

    public interface OtherAnswerCallBack {
        public void cancelListener();
        public void saveListener(String answerBody);
        public void clearListener();
    }

}
