/*
 * Describes one question of a form, filled by Gson from JSON, where snake_case property names
 * arrive through SerializedName. getType folds yes_no into single_choice and free_text into
 * string, and isRenderable, needsKeyboard and needsNextButton all decide from that folded type.
 * Once the user answers, createResponse turns the page fragment's input into a FormFieldResponse.
 * valid checks typed numbers against min and max and leaves a message in validationError. Hidden
 * fields instead carry a preset value, which createValuedResponse turns into a response.
 */
package com.prirenia.doctorassistant.model.form;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.fragments.FormFieldPageFragment;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class FormField implements Serializable {
    /**
     * Gson needs a Type token for fromJson; one shared token and Gson instance serve every call of
     * fromJsonElement.
     */
    private static Type DESERIALIATION_TYPE = new TypeToken<FormField>() {
    }.getType();
    private static Gson GSON_DESERIALIZER = new Gson();

    private String id;
    private String question;
    private String key;
    private String type;
    private boolean required;
    @SerializedName("next_question_id_if_absent")
    private String nextQuestionIdIfAbsent;
    private String nextQuestionId;
    private String unit;
    @SerializedName("decimal_places")
    private Integer decimalPlaces;
    private Double min;
    private Double max;
    @SerializedName("has_na")
    private boolean hasNa;
    @SerializedName("has_surface_area")
    private boolean hasSurfaceArea;
    private ArrayList<FormFieldAnswer> answers = new ArrayList<>();
    private String value;
    /**
     * Set by valid() on a failed check and never cleared by it, so it keeps the last failure
     * message until setValidationError is called.
     */
    private String validationError;
    private int previousFieldIndex;
    private String identifier;
    /**
     * Earlier answers for this question, filled in by Form.setLastResponses when identifiers
     * match; starts as an empty list.
     */
    private ArrayList<String> lastResponse = new ArrayList<>();
    @SerializedName("calibration_chessboard")
    private boolean calibrationChessboard = false;
    @SerializedName("recommendation_algorithms")
    private ArrayList<RecommendationAlgorithm> recommendationAlgorithms = new ArrayList<>();
    private String helpHtml;
    private boolean isTerminal;

    /**
     * A JSON property missing from the element leaves the matching field at its initializer; for
     * example, answers stays an empty list and calibrationChessboard stays false.
     */
    public static FormField fromJsonElement(JsonElement element) {
        return GSON_DESERIALIZER.fromJson(element, DESERIALIATION_TYPE);
    }

    /**
     * Builds the answer from the page fragment's current input, branching on the folded type;
     * other types, including date and hidden, give null.
     */
    public FormFieldResponse createResponse(FormFieldPageFragment pageFragment) {
        switch (getType()) {
            case FormFieldTypes.TYPE_SINGLE_CHOICE:
                // Selection flags are read from the answers of the field the fragment holds, and
                // that page state decides the result.
                for (FormFieldAnswer answer : pageFragment.getFormField().getAnswers()) {
                    if (answer.isSelected()) {
                        // Only the first selected answer counts; its id and body become the single
                        // component.
                        return new FormFieldResponse(this, answer.getAnswerId(), answer.getBody());
                    }
                }
                // No selection gives a response with no components, which
                // FormFieldResponse.isEmpty reports as empty.
                return createEmptyResponse();
            case FormFieldTypes.TYPE_MULTIPLE_CHOICE:
                // Each selected answer adds one component, in answer order; with none selected the
                // response stays empty.
                FormFieldResponse response = new FormFieldResponse(this);
                for (FormFieldAnswer answer : pageFragment.getFormField().getAnswers()) {
                    if (answer.isSelected()) {
                        response.addComponent(new FormFieldResponseComponent(answer.getAnswerId(), answer.getBody()));
                    }
                }
                return response;
            case FormFieldTypes.TYPE_NUMBER:
                return new FormFieldResponse(this, null, formatNumber(pageFragment.getNumberInput()));
            case FormFieldTypes.TYPE_FREE_TEXT:
            case FormFieldTypes.TYPE_STRING:
                return new FormFieldResponse(this, null, pageFragment.getFreeTextInput());
            default:
                return null;
        }
    }

    /**
     * Hidden fields carry their answer in value; a null value leaves both id and body null, so
     * FormFieldResponseComponent throws IllegalArgumentException.
     */
    public FormFieldResponse createValuedResponse() {
        if (!isHidden()) {
            throw new IllegalArgumentException("field must be hidden");
        }
        return new FormFieldResponse(this, value);
    }

    public FormFieldResponse createEmptyResponse() {
        return new FormFieldResponse(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Folds aliases so callers compare against one name per kind: yes_no reads as single_choice
     * and free_text as string. A null type reads as the empty string, which matches no kind.
     */
    public String getType() {
        if (type == null) return "";
        if (type.equals(FormFieldTypes.TYPE_YES_NO)) {
            return FormFieldTypes.TYPE_SINGLE_CHOICE;
        } else if (type.equals(FormFieldTypes.TYPE_FREE_TEXT)) {
            return FormFieldTypes.TYPE_STRING;
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A type of "hidden", "date", "date_time" or any other unlisted value is not renderable.
     */
    public boolean isRenderable() {
        return ((getType().equals(FormFieldTypes.TYPE_STRING)) ||
                (getType().equals(FormFieldTypes.TYPE_NUMBER)) ||
                (getType().equals(FormFieldTypes.TYPE_SINGLE_CHOICE)) ||
                (getType().equals(FormFieldTypes.TYPE_MULTIPLE_CHOICE)));
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getNextQuestionId() {
        return nextQuestionId;
    }

    public void setNextQuestionId(String nextQuestionId) {
        this.nextQuestionId = nextQuestionId;
    }

    public ArrayList<FormFieldAnswer> getAnswers() {
        return answers;
    }

    public FormFieldAnswer getAnswer(String answerId) {
        if (answers == null) return null;

        for (FormFieldAnswer answer : answers) {
            if (answer.getAnswerId().equals(answerId)) {
                return answer;
            }
        }
        return null;
    }

    public void setAnswers(ArrayList<FormFieldAnswer> answers) {
        this.answers = answers;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Compares the raw type field, which getType passes through unchanged; a null type counts as
     * not hidden.
     */
    public boolean isHidden() {
        return "hidden".equals(type);
    }

    public boolean hasNextQuestion() {
        return (nextQuestionId != null) && !nextQuestionId.isEmpty();
    }

    public boolean hasSurfaceArea() {
        return hasSurfaceArea;
    }

    public void setHasSurfaceArea(boolean hasSurfaceArea) {
        this.hasSurfaceArea = hasSurfaceArea;
    }

    public String getNextQuestionIdIfAbsent() {
        return nextQuestionIdIfAbsent;
    }

    public void setNextQuestionIdIfAbsent(String nextQuestionIdIfAbsent) {
        this.nextQuestionIdIfAbsent = nextQuestionIdIfAbsent;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setHasNa(boolean hasNa) {
        this.hasNa = hasNa;
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    public void setRecommendationAlgorithms(ArrayList<RecommendationAlgorithm> recommendationAlgorithms) {
        this.recommendationAlgorithms = recommendationAlgorithms;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean needsKeyboard() {
        return ((getType().equals(FormFieldTypes.TYPE_STRING)) ||
                (getType().equals(FormFieldTypes.TYPE_NUMBER)));
    }

    /**
     * Single choice shows the button only when the question is optional; string, number, multiple
     * choice and date always show it.
     */
    public boolean needsNextButton() {
        return (needsKeyboard() ||
                (getType().equals(FormFieldTypes.TYPE_MULTIPLE_CHOICE)) ||
                (getType().equals(FormFieldTypes.TYPE_DATE)) ||
                ((getType().equals(FormFieldTypes.TYPE_SINGLE_CHOICE)) && !isRequired()));
    }

    /**
     * Only number fields are checked, and every other type passes. Input is parsed with
     * Double.valueOf, then max is tested before min, so each call records at most one message.
     */
    public boolean valid(String input) {
        if (type.equals(FormFieldTypes.TYPE_NUMBER)) {
            Double number;
            try {
                number = Double.valueOf(input);
            } catch (NumberFormatException e) {
                validationError = "Must be a valid number";
                return false;
            }
            // With max 10, input "12" fails here with "Must be less than 10.0", because a Double
            // concatenates with its decimal part; a value equal to max passes.
            if ((max != null) && (number > max)) {
                validationError = "Must be less than " + max;
                return false;
            } else if ((min != null) && (number < min)) {
                validationError = "Must be at least  " + min;
                return false;
            }
        }
        return true;
    }


    /**
     * Normalises the text through Double: "5" gives "5.0", "007" gives "7.0" and "1e7" gives
     * "1.0E7". Text that Double.valueOf cannot parse throws NumberFormatException out of
     * createResponse.
     */
    private String formatNumber(String stringNumber) {
        Double number = Double.valueOf(stringNumber);
        String numberString = number.toString();
        return numberString;
    }

    public int getPreviousFieldIndex() {
        return previousFieldIndex;
    }

    public void setPreviousFieldIndex(int previousFieldIndex) {
        this.previousFieldIndex = previousFieldIndex;
    }

    public boolean hasNa() {
        return hasNa;
    }

    public String getValidationError() {
        return validationError;
    }

    /**
     * Maps the calibration_chessboard flag to one of two calibration names; white_circle applies
     * whenever the flag is false, including when JSON omits it.
     */
    public String getCalibrationType() {
        if (isCalibrationChessboard()) {
            return "chessboard";
        } else {
            return "white_circle";
        }
    }

    public boolean isCalibrationChessboard() {
        return calibrationChessboard;
    }

    public void setCalibrationChessboard(boolean calibrationChessboard) {
        this.calibrationChessboard = calibrationChessboard;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ArrayList<String> getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(ArrayList<String> lastResponse) {
        this.lastResponse = lastResponse;
    }

    public ArrayList<RecommendationAlgorithm> getRecommendationAlgorithms() {
        return recommendationAlgorithms;
    }

    public boolean isHasNa() {
        return hasNa;
    }

    public boolean isHasSurfaceArea() {
        return hasSurfaceArea;
    }

    public String getHelpHtml() {
        return helpHtml;
    }

    public void setHelpHtml(String helpHtml) {
        this.helpHtml = helpHtml;
    }

    public boolean isTerminal() {
        return isTerminal;
    }

    public void setTerminal(boolean terminal) {
        isTerminal = terminal;
    }
}
