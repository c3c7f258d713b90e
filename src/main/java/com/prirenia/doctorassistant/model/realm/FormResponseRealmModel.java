/*
 * Persists a FormResponse, which holds a map of responses by key, the same responses in order, and
 * the last response. Since a map cannot be stored directly here, the map becomes two lists whose
 * entries match by index. The constructor builds an unmanaged copy, while create first makes
 * lastResponse inside the Realm and then fills the lists. Getters rebuild new FormResponse parts
 * on every call.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormResponse;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FormResponseRealmModel extends RealmObject {
    // The responses map is stored as two parallel lists of keys and values
    private RealmList<RealmString> responseKeys;
    /**
     * Entry i is the value for responseKeys entry i, so both lists must always grow together.
     */
    private RealmList<FormFieldResponseRealmObject> responseValue;
    private RealmList<FormFieldResponseRealmObject> responsesInOrder;
    private FormFieldResponseRealmObject lastResponse;

    public FormResponseRealmModel() {
        responseKeys = new RealmList<>();
        responseValue = new RealmList<>();
        responsesInOrder = new RealmList<>();
    }

    public FormResponseRealmModel(FormResponse formResponse) {
        responseKeys = new RealmList<>();
        responseValue = new RealmList<>();
        responsesInOrder = new RealmList<>();
        // A null response leaves all three lists empty and lastResponse null.
        if (formResponse == null) return;
        lastResponse = new FormFieldResponseRealmObject(formResponse.getLastResponse());
        initResponses(formResponse.getResponses());
        initResponsesInOrder(formResponse.getResponsesInOrder());
    }

    private void initResponsesInOrder(ArrayList<FormFieldResponse> responsesInOrder) {
        for (FormFieldResponse fr : responsesInOrder) {
            this.responsesInOrder.add(new FormFieldResponseRealmObject(fr));
        }
    }

    /**
     * Key and value are added in the same step so their indexes stay aligned. For example, a map
     * with keys a and b gives keys [a,b] and values [ra,rb] in the map's iteration order.
     */
    private void initResponses(HashMap<String, FormFieldResponse> responses) {
        for (Map.Entry<String, FormFieldResponse> entry : responses.entrySet()) {
            responseKeys.add(new RealmString(entry.getKey()));
            responseValue.add(new FormFieldResponseRealmObject(entry.getValue()));
        }
    }

    /**
     * Rebuilds the map pair by pair, pairing index i of each list. If a key appeared twice, the
     * later index would win.
     */
    public HashMap<String, FormFieldResponse> getResponses() {
        HashMap<String, FormFieldResponse> responses = new HashMap<>();
        for (int i = 0; i < responseKeys.size(); i++) {
            String key = responseKeys.get(i).getString();
            FormFieldResponse value = new FormFieldResponse(responseValue.get(i));
            responses.put(key, value);
        }
        return responses;
    }

    public ArrayList<FormFieldResponse> getResponsesInOrder() {
        ArrayList<FormFieldResponse> res = new ArrayList<>();
        for (FormFieldResponseRealmObject responseRealmObject : responsesInOrder) {
            res.add(new FormFieldResponse(responseRealmObject));
        }
        return res;
    }

    public FormFieldResponse getLastResponse() {
        return new FormFieldResponse(lastResponse);
    }

    /**
     * A null response returns at once and leaves the empty lists. The last response is created in
     * the Realm before the key/value and ordered lists are filled from the source.
     */
    public void create(Realm realm, FormResponse formResponse) {
        if (formResponse == null) return;
        FormFieldResponseRealmObject formFieldResponseRealmObject = realm.createObject(FormFieldResponseRealmObject.class);
        formFieldResponseRealmObject.create(realm, formResponse.getLastResponse());
        lastResponse = formFieldResponseRealmObject;
        initResponses(formResponse.getResponses());
        initResponsesInOrder(formResponse.getResponsesInOrder());
    }
}
