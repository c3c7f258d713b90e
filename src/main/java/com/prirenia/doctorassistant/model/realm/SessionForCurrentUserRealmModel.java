/*
 * Realm record holding the current user's auth token and its expiry as a long, set and read
 * through plain accessors.
 */
package com.prirenia.doctorassistant.model.realm;

import io.realm.RealmObject;

public class SessionForCurrentUserRealmModel extends RealmObject {
    private String authToken;
    /**
     * A primitive long, so it reads 0 until set.
     */
    private long expiresAt;

    public SessionForCurrentUserRealmModel() {

    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getAuthToken() {
        return authToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
