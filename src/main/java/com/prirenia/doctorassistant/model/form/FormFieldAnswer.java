/*
 * One selectable option of a choice question, carrying an id, a display name, an optional
 * follow-up question id and a free-text body. The isSelected flag holds the page's current
 * selection and is what FormField.createResponse reads, copying the id and body into a response
 * component. The requiresBody flag comes from requires_body, and showDialogOtherAnswer opens a
 * dialog bound to this answer.
 */
package com.prirenia.doctorassistant.model.form;

import android.content.Context;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.prirenia.doctorassistant.dialogs.DialogOtherAnswer;

import java.io.Serializable;

public class FormFieldAnswer implements Serializable {
    private String answerId;
    private String name;
    private String nextQuestionId;
    private String body;
    private boolean isSelected;
    @SerializedName("requires_body")
    private boolean requiresBody = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextQuestionId() {
        return nextQuestionId;
    }

    public boolean requiresBody() {
        return requiresBody;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The soft input mode is set on the dialog's window after show(), asking for the keyboard to
     * be visible whenever the dialog has input focus.
     */
    public void showDialogOtherAnswer(Context context, DialogOtherAnswer.OtherAnswerCallBack callBack) {
        final DialogOtherAnswer dialogOtherAnswer = new DialogOtherAnswer(context, this, callBack);
        dialogOtherAnswer.show();
        dialogOtherAnswer.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public void setNextQuestionId(String nextQuestionId) {
        this.nextQuestionId = nextQuestionId;
    }

    public boolean isRequiresBody() {
        return requiresBody;
    }

    public void setRequiresBody(boolean requiresBody) {
        this.requiresBody = requiresBody;
    }
}
