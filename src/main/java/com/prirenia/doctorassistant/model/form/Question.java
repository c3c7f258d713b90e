package com.prirenia.doctorassistant.model.form;

import java.util.ArrayList;

/**
 * One question of the patient creation, case creation and case close forms that come with the
 * login answer (patient_creation_form, case_creation_form, case_close_form), read with Gson:
 * {"id": "q1", "question": "First name", "key": "first_name", "type": "string", "required": true,
 * "nextQuestionId": "q2", "value": null, "validation_regex": null, "validation_regex_message": null,
 * "answers": [...]}. type is one of string, single_choice, multiple_choice, date_time and hidden.
 */
public class Question {

    private String id;
    private String question;
    private String key;
    private String type;
    private boolean required;
    private String nextQuestionId;
    private String value;
    private String validation_regex;
    private String validation_regex_message;
    private ArrayList<Answer> answers;

    public String getId() {
        return id;
    }

    /**
     * The question text shown to the user.
     */
    public String getQuestion() {
        return question;
    }

    /**
     * The name the answer is submitted under.
     */
    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getNextQuestionId() {
        return nextQuestionId;
    }

    /**
     * The preset value: submitted as is for hidden questions; "now" pre-fills a date with today.
     */
    public String getValue() {
        return value;
    }

    /**
     * Null when the entry is not checked.
     */
    public String getValidation_regex() {
        return validation_regex;
    }

    public String getValidation_regex_message() {
        return validation_regex_message;
    }

    /**
     * Null for questions without choices.
     */
    public ArrayList<Answer> getAnswers() {
        return answers;
    }
}
