/*
 * Stores an auth token with its case ids serialised as JSON text, so a list of 3 and 7 is kept as
 * "[3,7]".
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

import java.util.List;

import org.json.JSONArray;

public class CaseIdsForScheduleRealmModel extends RealmObject{

    public String authToken;
    public String caseIds;

    /**
     * Field name for Realm queries keyed on authToken.
     */
    public static final String FIELD_AUTH_TOKEN = "authToken";

    public void create(String authToken, List<Long> caseIds) {
        this.authToken = authToken;
        JSONArray jsonArray = new JSONArray(caseIds);
        this.caseIds = jsonArray.toString();
    }

    public String getCaseIds() {
        return caseIds;
    }
}
