/*
 * Realm record that stores a single class name string, set at construction or later through
 * setClassName.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class ToCheckinClassNameRealmModel extends RealmObject {
    /**
     * Null when the object is built with the no-argument constructor and not yet set.
     */
    private String className;

    public ToCheckinClassNameRealmModel() {
    }

    public ToCheckinClassNameRealmModel(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
