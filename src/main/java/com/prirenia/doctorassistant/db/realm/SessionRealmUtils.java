/*
 * Stores and reads the signed-in session in whichever Realm is currently the default. The session
 * consists of a SessionUser with its Session, plus a separate record holding an auth token and its
 * expiry. Write methods open their own instance in try-with-resources, so it closes once the
 * transaction ends. Readers return managed objects from an instance they leave open, because
 * objects from a closed Realm can't be read.
 */
package com.prirenia.doctorassistant.db.realm;

import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.model.realm.SessionForCurrentUserRealmModel;

import io.realm.Realm;
import io.realm.RealmResults;

public class SessionRealmUtils {

    /**
     * Both rows are created in one transaction, so if a setter throws, neither row is stored.
     */
    static void saveSession(SessionUser sessionUser, Session session) {
        try (Realm instance = Realm.getDefaultInstance()) {
            instance.executeTransaction(realm -> {
                realm.createObject(SessionUser.class).setSessionUser(sessionUser, realm);
                realm.createObject(Session.class).setSession(session);
            });
        }
    }

    static void deleteSessionUsers() {
        try (Realm instance = Realm.getDefaultInstance()) {
            instance.executeTransaction(realm -> {
                realm.where(SessionUser.class).findAll().deleteAllFromRealm();
            });
        }
    }

    static void deleteSessions() {
        try (Realm instance = Realm.getDefaultInstance()) {
            instance.executeTransaction(realm -> {
                realm.where(Session.class).findAll().deleteAllFromRealm();
            });
        }
    }

    /**
     * first() throws when no Session row exists, whereas the other readers here return null.
     */
    public static Session getSession() {
        return Realm.getDefaultInstance().where(Session.class).findAll().first();
    }

    static SessionUser getSessionUser() {
        RealmResults<SessionUser> result = Realm.getDefaultInstance().where(SessionUser.class).findAll();
        if (result != null && !result.isEmpty()) {
            return result.last();
        } else {
            return null;
        }
    }

    /**
     * Appends a new token row on each call; getSessionForCurrentUser returns the last one.
     */
    static void updateSavedSessionForCurrentUser(String authToken, long expiresAt) {
        try (Realm instance = Realm.getDefaultInstance()) {
            instance.executeTransaction(realm -> {
                SessionForCurrentUserRealmModel sessionForCurrentUserRealmModel = realm.createObject(SessionForCurrentUserRealmModel.class);
                sessionForCurrentUserRealmModel.setAuthToken(authToken);
                sessionForCurrentUserRealmModel.setExpiresAt(expiresAt);
            });
        }
    }

    static SessionForCurrentUserRealmModel getSessionForCurrentUser() {
        RealmResults<SessionForCurrentUserRealmModel> result = Realm.getDefaultInstance().where(SessionForCurrentUserRealmModel.class).findAll();
        if (result != null && !result.isEmpty()) {
            return result.last();
        } else {
            return null;
        }
    }

    /**
     * All three session tables are emptied in a single transaction, so either all of them are
     * cleared or none is.
     */
    static void clearSavedSession() {
        try (Realm instance = Realm.getDefaultInstance()) {
            instance.executeTransaction(realm -> {
                realm.where(Session.class).findAll().deleteAllFromRealm();
                realm.where(SessionUser.class).findAll().deleteAllFromRealm();
                realm.where(SessionForCurrentUserRealmModel.class).findAll().deleteAllFromRealm();
            });
        }
    }

}
