/*
 * Keeps one entered email string; FIELD_EMAIL matches the field name so Realm queries can use it.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class EnteredEmailRealmModel extends RealmObject {

    public static final String FIELD_EMAIL = "email";

    public String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
