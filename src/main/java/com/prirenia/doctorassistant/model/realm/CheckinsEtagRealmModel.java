/*
 * Holds one etag string in Realm; the empty constructor serves Realm, the other sets the etag
 * directly.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class CheckinsEtagRealmModel extends RealmObject{

    private String etag;

    public CheckinsEtagRealmModel() {
    }

    public CheckinsEtagRealmModel(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
