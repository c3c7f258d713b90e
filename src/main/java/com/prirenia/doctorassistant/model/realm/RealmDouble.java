/*
 * Wraps one boxed, possibly null Double in a RealmObject so that Realm can store it.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class RealmDouble extends RealmObject {
    public Double value;

    public RealmDouble() {
    }

    public RealmDouble(Double value) {
        this.value = value;
    }
}
