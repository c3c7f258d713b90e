/*
 * Stores one form question as a Realm object and converts it to and from the FormField model used
 * by forms. A FormField comes in through the constructor or fill, which copies its values and
 * wraps each answer in a FormFieldAnswerRealmModel. toFormField goes the other way: it rebuilds
 * FormFieldAnswer objects through getFormFieldAnswers and copies the algorithm list into a new
 * ArrayList. Both constructors create the three list fields before anything is copied, so fill can
 * append to them without null checks.
 */
package com.prirenia.doctorassistant.model.realm.questionset;

import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;
import com.prirenia.doctorassistant.model.form.RecommendationAlgorithm;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

public class FormFieldRealmModel extends RealmObject {

    /**
     * In both conversion directions each element is rebuilt, so this list is not taken from or
     * handed to a FormField itself.
     */
    private RealmList<FormFieldAnswerRealmModel> answers;
    private boolean calibration_chessboard = false;
    /**
     * A boxed Integer, so a missing value stays null through both conversions, unlike min and max.
     */
    private Integer decimal_places;
    private boolean has_na = false;
    private boolean has_surface_area = false;
    private String help_html;
    private String id;
    private int previousFieldIndex;
    private String identifier;
    private boolean is_terminal = false;
    private RealmList<String> lastResponse;
    private String key;
    /**
     * Plain doubles default to 0.0, so a FormField whose min or max was null comes back from
     * toFormField with 0.0 rather than null.
     */
    private double max;
    private double min;
    private String nextQuestionId;
    private String next_question_id_if_absent;
    private String question;
    private RealmList<RecommendationAlgorithm> recommendation_algorithms;
    private boolean required = false;
    private String type;
    private String unit;
    private String validationError;
    private String value;

    /**
     * Realm requires this no-argument constructor. It still creates the three lists, so a new
     * instance starts with empty lists rather than null ones.
     */
    public FormFieldRealmModel() {
        this.answers = new RealmList<>();
        this.recommendation_algorithms = new RealmList<>();
        this.lastResponse = new RealmList<>();
    }

    /**
     * A null formField leaves only the three empty lists, the same result as the no-argument
     * constructor.
     */
    public FormFieldRealmModel(FormField formField) {
        this.answers = new RealmList<>();
        this.recommendation_algorithms = new RealmList<>();
        this.lastResponse = new RealmList<>();

        if(formField == null) {
            return;
        }

        fill(formField);
    }

    /**
     * Copies the values of formField onto this object, and a null argument changes nothing. The
     * lists are appended to, not replaced, so calling fill twice on one instance leaves answers,
     * lastResponse and recommendation_algorithms holding both sets of entries.
     */
    public void fill(FormField formField) {
        if(formField != null) {
            id = formField.getId();
            question = formField.getQuestion();
            key = formField.getKey();
            identifier = formField.getIdentifier();
            type = formField.getType();
            required = formField.isRequired();
            nextQuestionId = formField.getNextQuestionId();
            previousFieldIndex = formField.getPreviousFieldIndex();
            next_question_id_if_absent = formField.getNextQuestionIdIfAbsent();

            // A null answers list is skipped. Otherwise each answer becomes a new
            // FormFieldAnswerRealmModel, in the source order.
            if (formField.getAnswers() != null) {
                for (FormFieldAnswer formFieldAnswer : formField.getAnswers()) {
                    answers.add(new FormFieldAnswerRealmModel(formFieldAnswer));
                }
            }

            initLastResponse(formField);

            value = formField.getValue();
            unit = formField.getUnit();
            has_na = formField.hasNa();
            has_surface_area = formField.hasSurfaceArea();
            calibration_chessboard = formField.isCalibrationChessboard();
            decimal_places = formField.getDecimalPlaces();

            // On FormField min and max are nullable. A null bound leaves the field unchanged: 0.0
            // on a new instance, or the earlier value if fill runs again.
            if(formField.getMin() != null) {
                min = formField.getMin();
            }
            if(formField.getMax() != null) {
                max = formField.getMax();
            }

            validationError = formField.getValidationError();
            // A null list adds nothing. Otherwise all algorithms are appended after any already
            // present.
            if(formField.getRecommendationAlgorithms() != null)
                recommendation_algorithms.addAll(formField.getRecommendationAlgorithms());
        }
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
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;

    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the same value as isRequired, since both read required.
     */
    public boolean getRequired() {
        return this.required;

    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * getHasNa and isHasNa both return has_na. The surface-area and calibration flags have the
     * same get/is pairs over one field each.
     */
    public boolean getHasNa() {
        return has_na;
    }

    public void setHasNa(boolean has_na) {
        this.has_na = has_na;
    }

    public boolean getHasSurfaceArea() {
        return has_surface_area;
    }

    public void setHasSurfaceArea(boolean has_surface_area) {
        this.has_surface_area = has_surface_area;
    }

    /**
     * Returns the live list, so adding to it changes this model's answers directly.
     */
    public RealmList<FormFieldAnswerRealmModel> getAnswers() {
        return answers;
    }

    public void setAnswers(RealmList<FormFieldAnswerRealmModel> answers) {
        this.answers = answers;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNextQuestionId() {
        return nextQuestionId;
    }

    public void setNextQuestionId(String nextQuestionId) {
        this.nextQuestionId = nextQuestionId;
    }

    public String getNextQuestionIdIfAbsent() {
        return next_question_id_if_absent;
    }

    public void setNextQuestionIdIfAbsent(String next_question_id_if_absent) {
        this.next_question_id_if_absent = next_question_id_if_absent;
    }

    public boolean getCalibrationChessboard() {
        return calibration_chessboard;
    }

    public void setCalibrationChessboard(boolean calibration_chessboard) {
        this.calibration_chessboard = calibration_chessboard;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getDecimalPlaces() {
        return decimal_places;
    }

    public void setDecimalPlaces(Integer decimal_places) {
        this.decimal_places = decimal_places;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public String getHelpHtml() {
        return help_html;
    }

    public void setHelpHtml(String help_html) {
        this.help_html = help_html;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHasNa() {
        return has_na;
    }

    public boolean isHasSurfaceArea() {
        return has_surface_area;
    }

    public boolean isCalibrationChessboard() {
        return calibration_chessboard;
    }

    public boolean isTerminal() {
        return is_terminal;
    }

    public void setTerminal(boolean is_terminal) {
        this.is_terminal = is_terminal;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public int getPreviousFieldIndex() {
        return previousFieldIndex;
    }

    public void setPreviousFieldIndex(int previousFieldIndex) {
        this.previousFieldIndex = previousFieldIndex;
    }

    public String getValidationError() {
        return validationError;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    /**
     * Returns the held list itself, whereas toFormField copies it into a new ArrayList before
     * passing it on.
     */
    public RealmList<RecommendationAlgorithm> getRecommendationAlgorithms() {
        return recommendation_algorithms;
    }

    public void setRecommendationAlgorithms(
            RealmList<RecommendationAlgorithm> recommendationAlgorithms) {
        this.recommendation_algorithms = recommendationAlgorithms;
    }
    /**
     * Builds a new, detached FormField with the recommendation algorithms the form evaluates.
     * lastResponse and validationError are not passed to it, so those keep whatever values
     * FormField starts with.
     */
    public FormField toFormField() {
        FormField field = new FormField();
        field.setId(id);
        field.setQuestion(question);
        field.setKey(key);
        field.setType(type);
        field.setRequired(required);
        field.setHasNa(has_na);
        field.setHasSurfaceArea(has_surface_area);
        // Each stored answer is turned into a new FormFieldAnswer, so edits on the returned field
        // leave the stored answers untouched.
        field.setAnswers(getFormFieldAnswers());
        field.setIdentifier(identifier);
        field.setNextQuestionId(nextQuestionId);
        field.setNextQuestionIdIfAbsent(next_question_id_if_absent);
        field.setCalibrationChessboard(calibration_chessboard);
        field.setUnit(unit);
        field.setDecimalPlaces(decimal_places);
        field.setMin(min);
        field.setMax(max);
        field.setHelpHtml(help_html);
        field.setTerminal(is_terminal);
        field.setValue(value);
        field.setPreviousFieldIndex(previousFieldIndex);
        // Copying into a new ArrayList gives FormField its own list, so adding or removing
        // algorithms there leaves this Realm list as it was.
        field.setRecommendationAlgorithms(new ArrayList<>(recommendation_algorithms));

        return field;
    }

    /**
     * Converts the answers in order, and an empty list gives an empty ArrayList. Expects answers
     * to be non-null, which both constructors ensure unless setAnswers was given null.
     */
    private ArrayList<FormFieldAnswer> getFormFieldAnswers() {
        ArrayList<FormFieldAnswer> formFieldAnswers = new ArrayList<>();

        for (FormFieldAnswerRealmModel fieldAnswer : answers) {
            formFieldAnswers.add(fieldAnswer.toFormFieldAnswer());
        }

        return formFieldAnswers;
    }

    /**
     * Appends each response string in order and keeps any existing entries. A null list adds
     * nothing.
     */
    private void initLastResponse(FormField field) {
        if(field.getLastResponse() != null) {
            for(String response: field.getLastResponse()) {
                this.lastResponse.add(response);
            }
        }
    }
}
