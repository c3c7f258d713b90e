/*
 * Stores one form answer as a Realm object and converts it in both directions. The copying
 * constructor takes all six values from a FormFieldAnswer, and toFormFieldAnswer writes the same
 * six values onto a fresh FormFieldAnswer.
 */
package com.prirenia.doctorassistant.model.realm.questionset;

import com.prirenia.doctorassistant.model.form.FormFieldAnswer;

import io.realm.RealmObject;

public class FormFieldAnswerRealmModel extends RealmObject {

    private String answerId;
    private String name;
    private String nextQuestionId;
    private boolean isSelected;
    private boolean requires_body = false;
    private String body;

    /**
     * Realm needs a public no-argument constructor to create instances itself. Here every field
     * keeps its default, so isSelected and requires_body start false and the strings start null.
     */
    public FormFieldAnswerRealmModel() {

    }

    /**
     * Expects a non-null source, since its getters are called directly. The source's requires-body
     * flag replaces the false default.
     */
    public FormFieldAnswerRealmModel(FormFieldAnswer formFieldAnswer) {
        answerId = formFieldAnswer.getAnswerId();
        name = formFieldAnswer.getName();
        nextQuestionId = formFieldAnswer.getNextQuestionId();
        isSelected = formFieldAnswer.isSelected();
        requires_body = formFieldAnswer.isRequiresBody();
        body = formFieldAnswer.getBody();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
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

    /**
     * Returns the same flag as isRequiresBody, since both read requires_body.
     */
    public boolean requiresBody() {
        return requires_body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public void setNextQuestionId(String nextQuestionId) {
        this.nextQuestionId = nextQuestionId;
    }

    public boolean isRequiresBody() {
        return requires_body;
    }

    public void setRequiresBody(boolean requires_body) {
        this.requires_body = requires_body;
    }

    /**
     * Creates a new object on each call, so later changes to the result do not reach this stored
     * model.
     */
    public FormFieldAnswer toFormFieldAnswer() {
        FormFieldAnswer answer = new FormFieldAnswer();
        answer.setName(name);
        answer.setNextQuestionId(nextQuestionId);
        answer.setAnswerId(answerId);
        answer.setSelected(isSelected);
        answer.setRequiresBody(requires_body);
        answer.setBody(body);

        return answer;
    }
}
