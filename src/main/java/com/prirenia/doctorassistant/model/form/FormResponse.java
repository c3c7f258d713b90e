/*
 * Collects the answers given while filling a form: a map from field key to FormFieldResponse, the
 * same responses in the order they were first given, and the latest visible answer.
 * setFieldResponse is the only method that adds to both collections; removeFieldResponse takes a
 * response out of both by field id. toJsonObject serialises the map into one JSON object keyed by
 * field key or identifier.
 */
package com.prirenia.doctorassistant.model.form;

import com.prirenia.doctorassistant.model.realm.FormResponseRealmModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FormResponse implements Serializable {
    private HashMap<String, FormFieldResponse> responses = new HashMap<>();
    private ArrayList<FormFieldResponse> responsesInOrder = new ArrayList<>();
    /**
     * Starts as a response with no field, which is why removeFieldResponse checks the field for
     * null before reading its id.
     */
    private FormFieldResponse lastResponse = new FormFieldResponse();

    public FormResponse() {
    }

    public FormResponse(FormResponseRealmModel formResponseRealmModel) {
        if (formResponseRealmModel == null) return;
        responses = formResponseRealmModel.getResponses();
        responsesInOrder = formResponseRealmModel.getResponsesInOrder();
        lastResponse = formResponseRealmModel.getLastResponse();
    }

    /**
     * A repeated key replaces the map entry only; the ordered list keeps the earlier response
     * object at its first position. Hidden fields are stored but never become lastResponse.
     */
    public void setFieldResponse(FormFieldResponse response) {
        if (!responses.containsKey(response.getField().getKey())) {
            responsesInOrder.add(response);
        }
        responses.put(response.getField().getKey(), response);

        if (!response.getField().isHidden()) {
            lastResponse = response;
        }
    }

    public void removeFieldResponse(String fieldId) {
        removeFromResponsesMap(fieldId);
        removeFromInOrderResponses(fieldId);

        if (lastResponse != null) {
            FormField lastField = lastResponse.getField();
            // When the removed field held the last answer, the newest remaining ordered response
            // takes its place, even a hidden one, or null when none remain.
            if (lastField != null && lastField.getId().equals(fieldId)) {
                if (!responsesInOrder.isEmpty()) {
                    lastResponse = responsesInOrder.get(responsesInOrder.size() - 1);
                } else {
                    lastResponse = null;
                }
            }
        }
    }

    private void removeFromResponsesMap(String fieldId) {
        Iterator<HashMap.Entry<String, FormFieldResponse>> responsesIter = responses.entrySet().iterator();
        while (responsesIter.hasNext()) {
            HashMap.Entry<String, FormFieldResponse> entry = responsesIter.next();
            // Matches on field id, not on the key the map uses, and stops at the first match.
            if (entry.getValue().getField().getId().equals(fieldId)) {
                responsesIter.remove();
                break;
            }
        }
    }

    private void removeFromInOrderResponses(String fieldId) {
        Iterator<FormFieldResponse> responsesIter = responsesInOrder.iterator();
        while (responsesIter.hasNext()) {
            FormFieldResponse response = responsesIter.next();
            // Unlike the map removal, this removes every entry with this id.
            if (response.getField().getId().equals(fieldId)) {
                responsesIter.remove();
            }
        }
    }

    public FormFieldResponse getResponse(FormField field) {
        return responses.get(field.getKey());
    }

    public FormFieldResponse getResponse(String fieldKey) {
        return responses.get(fieldKey);
    }

    public boolean isEmpty() {
        return responses.isEmpty();
    }

    public FormFieldResponse getLastResponse() {
        return lastResponse;
    }

    /**
     * Walks from newest to oldest and stops at the first response whose field is neither hidden
     * nor unrenderable. If none qualifies, the loop ends on the oldest response and returns it,
     * and only an empty list gives null.
     */
    public FormFieldResponse getLastVisibleResponse() {
        FormFieldResponse fieldResponse = null;
        for (int i = responsesInOrder.size() - 1; i >= 0; i--) {
            fieldResponse = responsesInOrder.get(i);
            if (!fieldResponse.getField().isHidden() &&
                    fieldResponse.getField().isRenderable()) {
                break;
            }
        }
        return fieldResponse;
    }

    public JSONObject toJsonObject() throws JSONException {
        return toJsonObject(false);
    }

    public JSONObject toJsonObject(boolean includeNames) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        // HashMap iteration order is unspecified, so the JSON keys do not follow the order in
        // which answers were given.
        for (FormFieldResponse fieldResponse : responses.values()) {
            FormField field = fieldResponse.getField();
            String key;
            if (includeNames) {
                key = field.getIdentifier();
            } else {
                key = field.getKey();
            }

            // Fields with no identifier (when names are requested) or no key are left out.
            if (key != null) {
                jsonResponse.put(key, fieldResponse.toJsonArray(includeNames));
            }
        }
        return jsonResponse;
    }

    public HashMap<String, FormFieldResponse> getResponses() {
        return responses;
    }

    public ArrayList<FormFieldResponse> getResponsesInOrder() {
        return responsesInOrder;
    }

    public void setLastResponse(FormFieldResponse lastResponse) {
        this.lastResponse = lastResponse;
    }

    public void setResponses(HashMap<String, FormFieldResponse> responses) {
        this.responses = responses;
    }

    public void setResponsesInOrder(ArrayList<FormFieldResponse> responsesInOrder) {
        this.responsesInOrder = responsesInOrder;
    }
}
