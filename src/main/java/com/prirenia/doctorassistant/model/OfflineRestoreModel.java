package com.prirenia.doctorassistant.model;

/**
 * What PinUtils keeps per user for an offline session restore: the PIN-derived key and the salt it
 * was derived with. The list of these is stored as Gson JSON in shared preferences. userId is the
 * user's numeric id as text.
 */
public class OfflineRestoreModel {

    private byte[] encryptedValue;
    private byte[] salt;
    private String userId;

    public OfflineRestoreModel(byte[] encryptedValue, byte[] salt, String userId) {
        this.encryptedValue = encryptedValue;
        this.salt = salt;
        this.userId = userId;
    }

    public byte[] getEncryptedValue() {
        return encryptedValue;
    }

    public void setEncryptedValue(byte[] encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
