/*
 * Stores the logged-in user's profile together with the auth token, encryption key and session
 * expiry as a Realm object. The two-argument constructor builds it from a SessionUser's profile
 * fields and a Session's credentials. It turns a relative lifetime in seconds into an absolute
 * expiry Date. Getters and setters pass through the realmGet$ and realmSet$ accessors, as in
 * SessionUser, so managed and plain instances behave alike.
 */
package com.prirenia.doctorassistant.model;

import io.realm.RealmObject;
import io.realm.UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Calendar;
import java.util.Date;

public class User extends RealmObject implements UserRealmProxyInterface {

    private long ID;
    private String email, firstName, lastName, role, sex, alertTime;
    private String authToken, encryptionKey;
    private Date sessionExpiresAt;

    public User() {
        // Lets Realm's generated proxy set up its object context
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies ID, names, email, role and sex from obj, leaving alert time unset, and takes token
     * and key from sessionData. Expiry is the current time plus getExpiresIn() seconds: an
     * expiresIn of 3600 on a user built at 10:00:00 gives 11:00:00. Zero puts the expiry at
     * construction time, and a negative value moves it into the past.
     */
    public User(SessionUser obj, Session sessionData) {
        // Runs first, as in the no-argument constructor, so a proxy's context is in place before
        // the realmSet$ calls below.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$ID(obj.getID());
        this.realmSet$email(obj.getEmail());
        this.realmSet$firstName(obj.getFirstName());
        this.realmSet$lastName(obj.getLastName());
        this.realmSet$role(obj.getRole());
        this.realmSet$sex(obj.getSex());
        this.realmSet$authToken(sessionData.getAuthToken());
        this.realmSet$encryptionKey(sessionData.getEncryptionKey());
        Calendar expiryTime = Calendar.getInstance();
        expiryTime.add(Calendar.SECOND, sessionData.getExpiresIn());
        this.realmSet$sessionExpiresAt(expiryTime.getTime());
    }

    public Date getSessionExpiresAt() {
        return realmGet$sessionExpiresAt();
    }

    /**
     * timeStamp is milliseconds since the Unix epoch, as java.util.Date expects; passing seconds
     * instead gives a time close to the epoch.
     */
    public void setSessionExpiresAt(long timeStamp) {
        realmSet$sessionExpiresAt(new Date(timeStamp));
    }

    public String getEncryptionKey() {
        return realmGet$encryptionKey();
    }

    public String getAuthToken() {
        return realmGet$authToken();
    }

    public void setAuthToken(String authToken) {
        realmSet$authToken(authToken);
    }

    public String getRole() {
        return realmGet$role();
    }

    public void setRole(String role) {
        realmSet$role(role);
    }

    /**
     * Exact, case-sensitive match on "patient", so a role of "Patient" returns false. The role
     * must be non-null, since equals is called on it.
     */
    public boolean isPatient() {
        return getRole().equals("patient");
    }

    public long getID() {
        return realmGet$ID();
    }

    public void setID(long ID) {
        realmSet$ID(ID);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public void setFirstName(String firstName) {
        realmSet$firstName(firstName);
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public void setLastName(String lastName) {
        realmSet$lastName(lastName);
    }

    /**
     * Joins the two names with one space. String concatenation turns a null part into the text
     * "null", so a missing last name yields "<first> null".
     */
    public String getFullName() {
        return realmGet$firstName() + " " + realmGet$lastName();
    }

    public String getSex() {
        return realmGet$sex();
    }

    public void setSex(String sex) {
        realmSet$sex(sex);
    }

    public String getAlertTime() {
        return realmGet$alertTime();
    }

    public void setAlertTime(String alertTime) {
        realmSet$alertTime(alertTime);
    }

    /**
     * Lists profile fields only; the auth token, encryption key and session expiry are left out of
     * the text.
     */
    public String toString() {
        String dbg = this.getClass().getName() + " Object { id=" + getID() + " first_name=" + getFirstName() + " last_name=" + getLastName() + " email=" + getEmail()
                + " sex=" + getSex() + " preferred_alert_time=" + getAlertTime();
        return dbg;
    }

    /**
     * Plain field accessors required by UserRealmProxyInterface; every getter and setter above
     * goes through them.
     */
    @Override
    public long realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$alertTime() {
        return alertTime;
    }

    @Override
    public String realmGet$authToken() {
        return authToken;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$encryptionKey() {
        return encryptionKey;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public Date realmGet$sessionExpiresAt() {
        return sessionExpiresAt;
    }

    @Override
    public String realmGet$sex() {
        return sex;
    }

    @Override
    public void realmSet$ID(long ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$alertTime(String alertTime) {
        this.alertTime = alertTime;
    }

    @Override
    public void realmSet$authToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$encryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$sessionExpiresAt(Date sessionExpiresAt) {
        this.sessionExpiresAt = sessionExpiresAt;
    }

    @Override
    public void realmSet$sex(String sex) {
        this.sex = sex;
    }
}
