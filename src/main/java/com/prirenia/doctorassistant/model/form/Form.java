/*
 * Holds one questionnaire: an ordered list of FormField questions, an optional FormResponse of
 * pre-filled answers, a title and a check-in flag. It is built either by parsing a JSON array of
 * questions or by copying a stored FormRealmModel. setLastResponses and getSurfaceAreaField
 * iterate the field list, so fields must be set before either is called.
 */
package com.prirenia.doctorassistant.model.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.prirenia.doctorassistant.model.realm.FormRealmModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Form implements Serializable {
    private ArrayList<FormField> fields;
    private FormResponse preFormData;
    private String title;
    private boolean checkinForm = false;

    public Form() {
    }

    /**
     * A null model leaves every member at its default: fields, preFormData and title stay null and
     * checkinForm stays false.
     */
    public Form(FormRealmModel formRealmModel) {
        if (formRealmModel == null) return;
        fields = formRealmModel.getFields();
        preFormData = formRealmModel.getPreFormData();
        title = formRealmModel.getTitle();
        checkinForm = formRealmModel.isCheckinForm();
    }

    public static Form fromJsonArray(JsonArray questions) {
        ArrayList<FormField> formFields = new ArrayList<>();
        for (JsonElement question : questions) {
            formFields.add(FormField.fromJsonElement(question));
        }

        Form form = new Form();
        form.setFields(formFields);

        return form;
    }

    /**
     * Returns null both when there is no pre-form data and when that data holds nothing under this
     * field's key.
     */
    public FormFieldResponse getPreFormResponse(FormField field) {
        if (preFormData == null) return null;
        return preFormData.getResponse(field);
    }

    /**
     * Fields without an identifier, and identifiers missing from the map, keep their current last
     * response; a null map changes nothing.
     */
    public void setLastResponses(HashMap<String, ArrayList<String>> lastResponses) {
        if (lastResponses != null) {
            for (FormField field : fields) {
                if ((field.getIdentifier() != null) && (lastResponses.containsKey(field.getIdentifier()))) {
                    field.setLastResponse(lastResponses.get(field.getIdentifier()));
                }
            }
        }
    }

    public ArrayList<FormField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<FormField> fields) {
        this.fields = fields;
    }

    /**
     * Returns the first field flagged has_surface_area in list order, or null when no field is
     * flagged.
     */
    public FormField getSurfaceAreaField() {
        for (FormField field : fields) {
            if (field.hasSurfaceArea()) {
                return field;
            }
        }
        return null;
    }

    public FormResponse getPreFormData() {
        return preFormData;
    }

    public void setPreFormData(FormResponse preFormData) {
        this.preFormData = preFormData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCheckinForm(boolean checkinForm) {
        this.checkinForm = checkinForm;
    }

    public boolean isCheckinForm() {
        return checkinForm;
    }
}
