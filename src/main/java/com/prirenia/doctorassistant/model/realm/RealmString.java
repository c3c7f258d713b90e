/*
 * Wraps one String in a RealmObject so that Realm can store it.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class RealmString extends RealmObject {
    public String string;

    public RealmString() {
    }

    public RealmString(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    /**
     * Returns the raw string, so a null value yields null rather than text.
     */
    @Override
    public String toString() {
        return string;
    }
}
