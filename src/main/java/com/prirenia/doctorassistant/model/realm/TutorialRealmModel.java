/*
 * Realm record pairing a string key with a boolean status; FIELD_KEY repeats the key field's name
 * as a string.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class TutorialRealmModel extends RealmObject {

    public static final String FIELD_KEY = "key";

    private String key;
    /**
     * A primitive boolean, so it is false until set.
     */
    private boolean status;

    public TutorialRealmModel() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
