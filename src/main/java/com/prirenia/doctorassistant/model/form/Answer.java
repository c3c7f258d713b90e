package com.prirenia.doctorassistant.model.form;

/**
 * One choice of a single or multiple choice Question, read with Gson from the login's form JSON:
 * {"answerId": "7", "name": "Chronic wound", "nextQuestionId": "q3"}. isSelected is UI state the
 * question page sets when the choice is ticked.
 */
public class Answer {

    private String answerId;
    private String name;
    private String nextQuestionId;
    private boolean isSelected;

    public String getAnswerId() {
        return answerId;
    }

    public String getName() {
        return name;
    }

    /**
     * The question to go to when this choice is picked; null or empty falls back to the question's
     * own nextQuestionId.
     */
    public String getNextQuestionId() {
        return nextQuestionId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
