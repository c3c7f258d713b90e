/*
 * Builds the signed-in user's in-memory session from the server's user and session models, saves
 * it to Realm and SQLite, and keeps it alive with a repeating token-refresh timer. A fresh login
 * goes through the public createSession overload. On app start, tryRestoreSession either rebuilds
 * the session offline from saved Realm data after a delay or asks the callback to send a restore
 * request. The timer and the background hook both end in refreshToken, which records the request
 * time and starts a session sync. expireSessionFromBackground stops the timer and logs out on the
 * main thread, and all state lives in static fields here and in Utils.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.asynctasks.UploadDbDumpAsyncTask;
import com.prirenia.doctorassistant.db.realm.RealmMigration;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.SessionRestoreCallback;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Preferences;
import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.model.User;
import com.prirenia.doctorassistant.model.form.Question;
import com.prirenia.doctorassistant.model.realm.SessionForCurrentUserRealmModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionUtils {
    /**
     * Used when the app enters the background: a refresh is asked for only when less than this
     * much time (3,600,000 ms) is left on the session.
     */
    private static final long EXPIRE_THRESHOLD_FOR_TOKEN_REFRESH_ON_BACKGROUND = 1 * 60 * 60 * 1000l; //1 hour
    /**
     * Lower bound for the timer period, so a short server expiry never makes the timer fire more
     * often than every 300,000 ms.
     */
    private static final long MINIMUM_TOKEN_REFRESH_TIME_MILLISECONDS = 5 * 60 * 1000l; // every five minutes
    // Refresh token in half an hours
    private static final long TOKEN_REFRESH_TIME_MILLISECONDS = 30 * 60 * 1000l;
    /**
     * Single shared timer; startRefreshTokenTimer cancels any existing one before creating
     * another, so only one refresh schedule is held in this field.
     */
    private static Timer refreshTokenTimer;

    private static TimerTask refreshTokenTimerTask;

    /**
     * Wall-clock time of the last refreshToken call, null until the first one; used to space out
     * background refreshes.
     */
    private static Long sessionLastUpdateRequestedAt;

    /**
     * Entry point for a fresh login. It passes a null expiry, so the User keeps the expiry it
     * derives itself and the debug dump upload may run. A malformed form JSON only prints a stack
     * trace and leaves the rest of the setup undone.
     */
    public static void createSession(SessionUser sessionUser, Session currentSession, Context context) {
        try {
            createSession(sessionUser, currentSession, context, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps run in a fixed order: the in-memory user and crash-reporter identity first, then the
     * alert time and the three forms, then saving to Realm and SQLite, and last the refresh timer
     * and the Realm configuration backup. A JSONException from any form array stops it before
     * anything is saved or the timer starts. expiresAt is the saved expiry when restoring, and
     * only a positive value overrides the user's own.
     */
    private static void createSession(SessionUser sessionUser, Session currentSession, final Context context, Long expiresAt) throws JSONException {
        Log.i("SessionRefreshFeature", "SessionUtils createSession");
        Utils.currentUser = new User(sessionUser, currentSession);
        Utils.currentUser.setAuthToken(Utils.authToken);
        Utils.preferences = sessionUser.getUserPreferences();
        if(expiresAt != null && expiresAt > 0) {
            Utils.currentUser.setSessionExpiresAt(expiresAt);
        }

        // Only a fresh login (null expiry) with the debug flag set uploads the database dump, so
        // offline restores do not repeat it.
        if(expiresAt == null && sessionUser.isDebugDataDump()) {
            new UploadDbDumpAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        Bugsnag.setUser(String.valueOf(Utils.currentUser.getID()), Utils.currentUser.getEmail(), Utils.currentUser.getFullName());
        Crashlytics.setUserIdentifier(String.valueOf(Utils.currentUser.getID()));
        Crashlytics.setUserEmail(Utils.currentUser.getEmail());
        Crashlytics.setUserName(Utils.currentUser.getFullName());

        // The server may send an empty string or the literal text "null", and both fall back to
        // the default time. The flag passed to changeUpdateAlertTime records which case applied:
        // false for a server value, true for the default.
        if(!"".equals(sessionUser.getAlertTime()) && !"null".equals(sessionUser.getAlertTime())) {
            Utils.currentUser.setAlertTime(sessionUser.getAlertTime());
            HomeActivity.alertTime = sessionUser.getAlertTime();
            RealmUtils.changeUpdateAlertTime(false);

        } else {
            //Default alert time, if not set on server
            Utils.currentUser.setAlertTime("10:30 AM");
            HomeActivity.alertTime = "10:30 AM";
            RealmUtils.changeUpdateAlertTime(true);
        }
        HealoSQLiteHelper helper = HealoSQLiteHelper.getHelper(context);
        // Each form is first parsed by JSONArray, which throws on malformed text, then
        // re-serialized and mapped by Gson into a list of Question objects.
        JSONArray caseCloseFormArray = new JSONArray(sessionUser.getPatientCreateForm());
        Type patientCreationForm = new TypeToken<ArrayList<Question>>() {
        }.getType();
        Utils.patientCreationForm = new Gson().fromJson(caseCloseFormArray.toString(), patientCreationForm);
        JSONArray caseCreateFormArray = new JSONArray(sessionUser.getCaseCreateForm());
        Type caseCreationForm = new TypeToken<ArrayList<Question>>() {
        }.getType();
        Utils.caseCreationForm = new Gson().fromJson(caseCreateFormArray.toString(), caseCreationForm);
        JSONArray formArray = new JSONArray(sessionUser.getCaseCloseForm());
        Type caseCloseForm = new TypeToken<ArrayList<Question>>() {
        }.getType();
        Utils.caseCloseForm = new Gson().fromJson(formArray.toString(), caseCloseForm);

        Utils.userPreferences = sessionUser.getUserPreferences();
        // Gives callers a non-null preferences object even when the server sent none.
        if (Utils.userPreferences == null)
            Utils.userPreferences = new Preferences();

        String arrListQuestionIds = sessionUser.getArrListQuestionIds();
        // Question set ids are replaced only when the server sends a non-empty list; otherwise the
        // previous value in Utils stays.
        if (null != arrListQuestionIds && !arrListQuestionIds.isEmpty()) {
            Type listType = new TypeToken<ArrayList<Long>>() {
            }.getType();
            Utils.questionSetIds = new Gson()
                    .fromJson(arrListQuestionIds, listType);
        }

        Utils.consentEnabled = currentSession.isConsentEnabled();
        Utils.consentHtml = currentSession.getConsentHtml();

        // Saves the token with the user's expiry time, which shouldRestoreSession later compares
        // against the clock to decide whether a restore is possible.
        RealmUtils.updateSavedSessionForCurrentUser(Utils.authToken, Utils.currentUser.getSessionExpiresAt().getTime());
        // store the currentUser in the SQL database
        helper.insertUser(Utils.currentUser);
        RealmUtils.saveSession(sessionUser, currentSession);

        // The timer period comes from the server's expiresIn seconds, not from the stored expiry.
        startRefreshTokenTimer(currentSession.getExpiresIn());
        RealmUtils.updateCurrentConfiguration();
        RealmMigration.backup();
    }

    /**
     * The period is a third of the lifetime minus 5 ms when that third is below 30 minutes, else
     * 30 minutes, and never under 5 minutes. Examples: 3600 s gives a third of 1,200,000 ms, so
     * 1,199,995 ms; 7200 s gives a third of 2,400,000, so 1,800,000 ms; 600 s gives 199,995,
     * raised to 300,000 ms. The first run waits one full period.
     */
    private static void startRefreshTokenTimer(int expiredIn) {
        if (refreshTokenTimer != null) {
            stopRefreshTokenTimer();
        }

        long expiredInMilli = expiredIn * 1000L;
        Log.i("SessionRefreshFeature", "SessionUtils startRefreshTokenTimer expiredIn:" + expiredInMilli);

        long tokenRefreshInterval;
        if (TOKEN_REFRESH_TIME_MILLISECONDS > (expiredInMilli / 3)) {
            tokenRefreshInterval = (expiredInMilli / 3) - 5; // 5 milliseconds below a third of the expiry time
        } else {
            tokenRefreshInterval = TOKEN_REFRESH_TIME_MILLISECONDS;
        }

        if (tokenRefreshInterval < MINIMUM_TOKEN_REFRESH_TIME_MILLISECONDS) {
            tokenRefreshInterval = MINIMUM_TOKEN_REFRESH_TIME_MILLISECONDS;
        }

        refreshTokenTimer = new Timer();
        refreshTokenTimerTask = new TimerTask() {
            @Override
            public void run() {
                refreshToken();
            }
        };

        refreshTokenTimer.schedule(refreshTokenTimerTask, tokenRefreshInterval, tokenRefreshInterval);
        Log.i("SessionRefreshFeature", "SessionUtils started refresh timer tokenRefreshInterval: " + tokenRefreshInterval);
    }

    /**
     * Package-visible so other code in this package can stop refreshing. Cancel plus purge drops
     * pending runs, and nulling the field tells startRefreshTokenTimer that none is active.
     */
    static void stopRefreshTokenTimer() {
        Log.i("SessionRefreshFeature", "SessionUtils stopRefreshTokenTimer");
        if (refreshTokenTimer != null) {
            refreshTokenTimer.cancel();
            refreshTokenTimer.purge();
            refreshTokenTimer = null;
        }
    }

    /**
     * Runs on the Timer thread when scheduled. It only stamps the request time and hands the
     * actual token renewal to the sync manager.
     */
    private static void refreshToken() {
        Log.i("SessionRefreshFeature", "SessionUtils refreshToken");
        sessionLastUpdateRequestedAt = System.currentTimeMillis();
        SyncManager.getInstance().startSyncSession();
    }

    /**
     * Refreshes only when a session exists, less than an hour of it remains, and no refresh was
     * asked for in the last 30,000 ms. Example: with 40 minutes left and the last request 10 s
     * ago, nothing happens; if the last request was 45 s ago, a refresh starts.
     */
    public static void refreshTokenForEnteringBackgroundIfNecessary() {
        Log.i("SessionRefreshFeature", "SessionUtils refreshTokenForEnteringBackgroundIfNecessary");
        if (hasSession()) {
            if (sessionExpiresIn() < EXPIRE_THRESHOLD_FOR_TOKEN_REFRESH_ON_BACKGROUND) {
                Log.i("SessionRefreshFeature", "SessionUtils refreshTokenForEnteringBackgroundIfNecessary sessionExpiresIn() < EXPIRE_THRESHOLD_FOR_TOKEN_REFRESH_ON_BACKGROUND");

                if (sessionLastUpdateRequestedAt == null || sessionLastUpdateRequestedAgo() > 30 * 1000) {
                    Log.i("SessionRefreshFeature", "SessionUtils refreshTokenForEnteringBackgroundIfNecessary sessionLastUpdateRequestedAt == null || sessionLastUpdateRequestedAgo() > 30 * 1000");
                    refreshToken();
                }
            }
        }
    }

    public static boolean hasSession() {
        return Utils.currentUser != null;
    }

    /**
     * Expects a refresh to have been requested before; the caller above checks
     * sessionLastUpdateRequestedAt for null first.
     */
    public static long sessionLastUpdateRequestedAgo() {
        long result = System.currentTimeMillis() - sessionLastUpdateRequestedAt;
        Log.i("SessionRefreshFeature", "SessionUtils sessionLastUpdateRequestedAgo: " + result);
        return result;
    }

    /**
     * Returns Long.MAX_VALUE when no user is signed in, so threshold checks never trigger a
     * refresh without a session; the result is negative once the expiry has passed.
     */
    private static long sessionExpiresIn() {
        long result = Long.MAX_VALUE;
        if (hasSession()) {
            result = Utils.currentUser.getSessionExpiresAt().getTime() - System.currentTimeMillis();
        }
        Log.i("SessionRefreshFeature", "SessionUtils sessionExpiresIn: " + result);
        return result;
    }

    /**
     * Restores only while the saved expiry is in the future. Offline PIN restore forces the online
     * path. Otherwise a non-empty saved token plus a saved user and session are needed, and the
     * user's flag picks offline or online. When no branch applies the callback is never called,
     * and any exception is reported to Bugsnag as a warning and the restore is dropped.
     */
    public static void tryRestoreSession(SessionRestoreCallback callback, Context context) {
        try {
            if(shouldRestoreSession()) {
                Utils.authToken = RealmUtils.getSessionForCurrentUser().getAuthToken();
                if(PinUtils.isOfflinePinRestoreEnabled()) {
                    restoreOnline(callback);
                }
                else if(Utils.authToken != null && !Utils.authToken.isEmpty() && RealmUtils.getSessionUser() != null && RealmUtils.getSession() != null) {
                    if (RealmUtils.getSessionUser().isOfflineSessionRestore()) {
                        restoreOffline(callback, context);
                    } else {
                        restoreOnline(callback);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.w("SessionRestore", "Error restoring session");
            e.printStackTrace();
            Bugsnag.notify(e, Severity.WARNING);
        }
    }

    /**
     * False when nothing is saved; otherwise true only if the current time in milliseconds is
     * before the saved expiry.
     */
    public static boolean shouldRestoreSession() {
        boolean shouldRestoreSession = false;
        SessionForCurrentUserRealmModel sessionForCurrentUserRealmModel = RealmUtils.getSessionForCurrentUser();
        if(sessionForCurrentUserRealmModel != null) {
            long currentSessionExpiresAt = sessionForCurrentUserRealmModel.getExpiresAt();
            shouldRestoreSession = Calendar.getInstance().getTimeInMillis() < currentSessionExpiresAt;
        }
        return shouldRestoreSession;
    }

    private static final long RESTORE_DELAY = 3000;

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, and the callbacks run on that same thread 3000 ms later. The saved expiry is passed so
     * the rebuilt session keeps its original end time.
     */
    public static void restoreOffline(final SessionRestoreCallback callback, final Context context) {
        callback.showRestoreSessionProgressDialog(false);
        // Create the session after a 3 seconds delay
        Handler handler = new Handler();
        Runnable restoreSessionRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    createSession(RealmUtils.getSessionUser(), RealmUtils.getSession(), context,
                            RealmUtils.getSessionForCurrentUser().getExpiresAt());
                    callback.sessionRestoreSuccess();
                } catch (JSONException e) {
                    callback.sessionRestoreError(e);
                }
            }
        };
        handler.postDelayed(restoreSessionRunnable, RESTORE_DELAY);
    }

    /**
     * Reloads the saved token into Utils so the request sent by the callback carries it. The
     * progress dialog flag is true here and false for offline restore.
     */
    private static void restoreOnline(final SessionRestoreCallback callback) {
        callback.showRestoreSessionProgressDialog(true);
        Utils.authToken = RealmUtils.getSessionForCurrentUser().getAuthToken();
        callback.sendRestoreSessionRequest(0);
    }

    /**
     * May be called from a background thread. The timer stops at once on the calling thread, while
     * logout is posted to the main looper and uses whichever activity is current when it runs.
     */
    public static void expireSessionFromBackground(final String authToken) {
        Log.i("SESSION", "Expiring session from background");
        stopRefreshTokenTimer();
        Handler mainThreadHandler = new Handler(HealogramApplication.context.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.logOut(HealogramLifecycleHandler.getCurrentActivity(), authToken);
            }
        });
    }
}
