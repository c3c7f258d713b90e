/*
 * Stores one patient id string in Realm, reachable through a public field or its accessors.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class PatientIdRealmModel extends RealmObject {

    public String patientId;

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientId() {
        return patientId;
    }
}
