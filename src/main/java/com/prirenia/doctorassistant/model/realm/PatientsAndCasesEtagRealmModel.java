/*
 * Realm-persisted holder for a single etag string, with a no-argument constructor for Realm and
 * one that sets the value directly.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class PatientsAndCasesEtagRealmModel extends RealmObject {
    private String etag;

    public PatientsAndCasesEtagRealmModel() {

    }

    public PatientsAndCasesEtagRealmModel(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
