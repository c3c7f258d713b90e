/*
 * Realm record holding one boolean flag, read with isUpdateAlertTime and written with
 * setUpdateAlertTime.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class UpdateAlertTimeRealmModel extends RealmObject {
    /**
     * A primitive boolean, so it starts false until set.
     */
    private boolean isUpdateAlertTime;

    public UpdateAlertTimeRealmModel(){

    }
    public boolean isUpdateAlertTime() {
        return isUpdateAlertTime;
    }

    public void setUpdateAlertTime(boolean updateAlertTime) {
        isUpdateAlertTime = updateAlertTime;
    }
}
