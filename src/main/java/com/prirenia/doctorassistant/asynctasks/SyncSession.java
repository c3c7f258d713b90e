package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.util.Log;

import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.Utils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Refreshes the session once (SessionUtils' refresh timer starts one per tick through
 * SyncManager.startSyncSession): the server extends the token's life, and the new expiry is kept
 * on the user and in the saved session. A token the server no longer accepts ends the session.
 */
public class SyncSession extends SyncRunnable {

    private static final String REFRESH_URL = "https://clinic-api.example/api/v3/user/refresh_session?auth_token=";

    private final Activity activity;
    private final String authToken;

    public SyncSession(Activity activity, String authToken) {
        this.activity = activity;
        this.authToken = authToken;
    }

    @Override
    public void run() {
        if (isShutdown() || !Utils.isLogin(authToken) || !InternetUtils.checkForInternet(activity)) {
            return;
        }
        setActivelySyncing();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(REFRESH_URL + authToken).openConnection();
            connection.setRequestMethod("POST");
            int status = connection.getResponseCode();
            if (status == 401) {
                SessionUtils.expireSessionFromBackground(authToken);
            } else if (status == 200 && isActive() && Utils.isLogin(authToken)) {
                JSONObject json = new JSONObject(readBody(connection.getInputStream()));
                long expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
                Utils.currentUser.setSessionExpiresAt(expiresAt);
                RealmUtils.updateSavedSessionForCurrentUser(authToken, expiresAt);
            }
            connection.disconnect();
        } catch (Exception e) {
            // Offline or a bad answer: the next tick of the refresh timer tries again.
            Log.w("SessionRefreshFeature", "SyncSession refresh failed: " + e);
        } finally {
            setDoneSyncing();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
