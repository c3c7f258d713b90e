package com.prirenia.doctorassistant.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.model.realm.RegistrationInfoRealmModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this install for push messages after login and tells the server the registration id,
 * so the server can address the user's pushes to this device. The id is kept in the user's realm
 * with the app version, only once the server has it: each user sends it once per app version.
 */
public class PushRegistrationUtil implements AsyncResponse {

    private static final String REGISTRATION_URL = "https://clinic-api.example/api/v3/user/push_registration";
    private static final String REQUEST_REGISTER = "push_register";
    private static final String REQUEST_SEND_ID = "push_send_registration_id";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    /**
     * The code HealoAsyncTask gives a successful registration (action 3).
     */
    private static final int REGISTERED = 2000;

    private final int appVersion;
    /**
     * The session the registration was made for; a reply that comes after a logout is dropped.
     */
    private final String authToken;

    private PushRegistrationUtil(int appVersion, String authToken) {
        this.appVersion = appVersion;
        this.authToken = authToken;
    }

    /**
     * Needs a logged-in user (Utils.authToken and the user's realm as default).
     */
    public static void registerIfNeeded(Context context) {
        int appVersion = getAppVersion(context);
        RegistrationInfoRealmModel info = RealmUtils.getRegistrationInfo();
        if (info != null && info.getRegistrationId() != null && info.getRegisteredVersion() == appVersion) {
            return;
        }
        HealoAsyncTask task = new HealoAsyncTask(null, 3);
        task.gcm = GoogleCloudMessaging.getInstance(context);
        task.senderId = context.getString(R.string.gcm_sender_id);
        task.requestName = REQUEST_REGISTER;
        task.delegate = new PushRegistrationUtil(appVersion, Utils.authToken);
        task.execute(REGISTRATION_URL);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendRegistrationId(String registrationId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(EXTRA_REGISTRATION_ID, registrationId));
        try {
            HealoAsyncTask task = new HealoAsyncTask(new UrlEncodedFormEntity(params, "UTF-8"), 1);
            task.delegate = this;
            task.requestName = REQUEST_SEND_ID;
            task.extras = new Bundle();
            task.extras.putString(EXTRA_REGISTRATION_ID, registrationId);
            task.execute(REGISTRATION_URL + "?auth_token=" + authToken);
        } catch (UnsupportedEncodingException e) {
            Bugsnag.notify(e, Severity.WARNING);
        }
    }

    @Override
    public void processAsyncResponse(String response, int status, String action, Bundle bundle) {
        if (authToken == null || !authToken.equals(Utils.authToken)) {
            return;
        }
        if (REQUEST_REGISTER.equals(action)) {
            if (status == REGISTERED) {
                sendRegistrationId(response);
            } else {
                // Tried again at the next login.
                Log.w("PushRegistration", "Registration failed: " + response);
            }
        } else if (REQUEST_SEND_ID.equals(action)) {
            if (status == 200) {
                RealmUtils.saveRegistrationInfo(bundle.getString(EXTRA_REGISTRATION_ID), appVersion);
            } else {
                Log.w("PushRegistration", "Server did not take the registration id: " + status + " " + response);
            }
        }
    }

    @Override
    public void processImageAsyncResponse(Bitmap response, int status, String action) {
    }

    @Override
    public void progressUpdate(int type, String action) {
    }
}
