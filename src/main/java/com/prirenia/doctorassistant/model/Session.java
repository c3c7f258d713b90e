/*
 * Holds a session read from JSON, storing the auth token, encryption key, expiry value and consent
 * settings in Realm; setSession overwrites all five fields from another instance.
 */
package com.prirenia.doctorassistant.model;

import io.realm.RealmObject;

import org.json.JSONObject;

public class Session extends RealmObject {

    private String authToken;
    private String encryptionKey;
    private int expiresIn;
    private boolean consentEnabled;
    private String consentHtml;

    public Session() {
    }

    /**
     * Missing keys give empty strings, expires_in 0 and consent disabled, so construction never
     * throws on absent fields.
     */
    public Session(JSONObject jsonObject) {
        this.authToken = jsonObject.optString("auth_token");
        this.encryptionKey = jsonObject.optString("encryption_key");
        this.expiresIn = jsonObject.optInt("expires_in");
        this.consentEnabled = jsonObject.optBoolean("consent_enabled", false);
        this.consentHtml = jsonObject.optString("consent_html", "");
    }

    /**
     * Copies all five fields, so a source built from sparse JSON also resets the stored values to
     * empty, zero or false.
     */
    public void setSession(Session session) {
        this.authToken = session.getAuthToken();
        this.encryptionKey = session.getEncryptionKey();
        this.expiresIn = session.getExpiresIn();
        this.consentEnabled = session.isConsentEnabled();
        this.consentHtml = session.getConsentHtml();
    }

    public String getAuthToken() { return authToken; }
    public String getEncryptionKey() {
        return encryptionKey;
    }
    public int getExpiresIn() {
        return expiresIn;
    }
    public boolean isConsentEnabled() {
        return consentEnabled;
    }
    public String getConsentHtml() {
        return consentHtml;
    }
}
