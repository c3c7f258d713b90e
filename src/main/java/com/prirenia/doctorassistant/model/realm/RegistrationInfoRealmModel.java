/*
 * Realm record pairing a registration identifier with the integer version it was registered under;
 * both fields are public and are also reachable through getters and setters.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

@SuppressWarnings("WeakerAccess")
public class RegistrationInfoRealmModel extends RealmObject {

    public String registrationId;
    /**
     * A primitive int, so it reads 0 until set.
     */
    public int registeredVersion;

    public RegistrationInfoRealmModel() {}

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public int getRegisteredVersion() {
        return registeredVersion;
    }

    public void setRegisteredVersion(int registeredVersion) {
        this.registeredVersion = registeredVersion;
    }
}
