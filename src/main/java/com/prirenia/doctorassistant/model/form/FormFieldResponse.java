/*
 * Holds one field's answer as a list of components, each an id/body pair, together with the
 * FormField it answers. Choice answers put the answer id in each component, while typed answers
 * use a null id and put the text in the body. An answer with no components counts as empty.
 * toJsonArray renders the components as JSON, optionally adding each choice's display name.
 */
package com.prirenia.doctorassistant.model.form;

import com.prirenia.doctorassistant.model.realm.FormFieldResponseRealmObject;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFieldResponse implements Serializable {
    private ArrayList<FormFieldResponseComponent> components = new ArrayList<>();
    private FormField field;

    public FormFieldResponse() {
    }

    public FormFieldResponse(FormField field) {
        this.field = field;
    }

    public FormFieldResponse(FormField field, FormFieldResponseComponent component) {
        this.field = field;
        addComponent(component);
    }

    public FormFieldResponse(FormField formField, String id) {
        this.field = formField;
        addComponent(new FormFieldResponseComponent(id, null));
    }

    public FormFieldResponse(FormField field, String id, String body) {
        this.field = field;
        addComponent(new FormFieldResponseComponent(id, body));
    }

    /**
     * A null stored object leaves a response with no field and no components; otherwise the stored
     * components are copied into the list this object owns.
     */
    public FormFieldResponse(FormFieldResponseRealmObject realmResponse) {
        if (realmResponse == null) return;
        field = realmResponse.getField();
        components.addAll(realmResponse.getComponents());
    }

    public void addComponent(FormFieldResponseComponent component) {
        components.add(component);
    }

    /**
     * Returns a copy, so changing the result leaves this response untouched; setComponents, by
     * contrast, adopts the caller's list itself.
     */
    public ArrayList<FormFieldResponseComponent> getComponents() {
        return new ArrayList<>(components);
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public FormField getField() {
        return field;
    }

    public JSONArray toJsonArray() throws JSONException {
        return toJsonArray(false);
    }

    public JSONArray toJsonArray(boolean includeName) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (FormFieldResponseComponent component : components) {
            JSONObject jsonComponent = component.toJsonObject();
            if (includeName) {
                // Looks up the answer by component id; typed answers have a null id, match no
                // answer and get no name.
                FormFieldAnswer answer = field.getAnswer(component.getId());
                if (answer != null) {
                    jsonComponent.put("name", answer.getName());
                }
            }
            jsonArray.put(jsonComponent);
        }
        return jsonArray;
    }

    public void setField(FormField field) {
        this.field = field;
    }

    public void setComponents(ArrayList<FormFieldResponseComponent> components) {
        this.components = components;
    }
}
