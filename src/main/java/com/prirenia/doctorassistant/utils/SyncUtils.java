/*
 * Holds process-wide sync status and turns it into UI updates. Running flags are kept per auth
 * token and sync type, while the current message and progress sit in volatile static fields. Every
 * change is pushed to screens as a LocalBroadcastManager intent, whose action and extra names
 * receivers must match. Messages pass through setSyncProgressMessage, which drops any update whose
 * token is not the current Utils.authToken, so a sync running for another token cannot change what
 * the current user sees. setStatusSync replays the stored state, or builds a starting message from
 * database counts when none is stored.
 */
package com.prirenia.doctorassistant.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;

import java.util.HashMap;

public class SyncUtils {
    /**
     * Sync type codes shared by setRunningThread, the message methods and the lastMessageTime
     * keys.
     */
    public static final int SYNC_TYPE_CHECKIN = 1;
    public static final int SYNC_TYPE_CASE_DETAILS = 2;
    public static final int SYNC_TYPE_FORM = 3;
    public static final int CHECKIN_SYNC_FAILURE_THRESHOLD = 10;
    /**
     * A down-sync message for one type is shown only when more than this many milliseconds have
     * passed since the last one shown.
     */
    public static final int MINIMUM_MILLISECONDS_BETWEEN_MESSAGE_UPDATES = 10;

    /**
     * Keyed by auth token, so each token has its own running flag for check-in, form and
     * case-details sync.
     */
    private static HashMap<String, Boolean> syncRunning = new HashMap<String, Boolean>();
    private static HashMap<String, Boolean> syncFormRunning = new HashMap<String, Boolean>();
    private static HashMap<String, Boolean> syncCaseRunning = new HashMap<String, Boolean>();
    private static volatile int syncMaxProgress = 0;
    private static volatile String syncMessage = "";
    private static volatile int syncProgress = 0;
    /**
     * Time the last down-sync message was shown, keyed by sync type; entries are never removed
     * here.
     */
    private static volatile HashMap<Integer, Long> lastMessageTime = new HashMap<Integer, Long>();

    public static void setRunningSyncCheckin(boolean isRunningSyncCheckin,
                                             String authToken) {
        syncRunning.put(authToken, isRunningSyncCheckin);
    }

    public static void setRunningSyncForm(boolean isRunningSyncForm,
                                          String authToken) {
        syncFormRunning.put(authToken, isRunningSyncForm);
    }

    public static void setRunningSyncCase(boolean isRunningSyncCaseDetails,
                                          String authToken) {
        syncCaseRunning.put(authToken, isRunningSyncCaseDetails);
    }

    /**
     * Marks the matching flag true for the token and ignores unknown types. Flags are set false
     * only through the three setters above.
     */
    public static void setRunningThread(int syncType, String authToken) {
        switch (syncType) {
            case SYNC_TYPE_CHECKIN:
                setRunningSyncCheckin(true, authToken);
                break;
            case SYNC_TYPE_CASE_DETAILS:
                setRunningSyncCase(true, authToken);
                break;
            case SYNC_TYPE_FORM:
                setRunningSyncForm(true, authToken);
                break;
        }
    }

    public static void clearSyncRunnings() {
        syncRunning.clear();
        syncFormRunning.clear();
        syncCaseRunning.clear();
    }

    /**
     * Resets the stored value to 0, clears the message, broadcasts an empty message under the
     * current token, and pushes progress 0 to the UI.
     */
    public static void clearSyncProgress() {
        setValueProgressBarSync(0);
        clearSyncMessage();
        setSyncProgressMessage("", Utils.authToken);
        updateSyncProgress(0);
    }

    /**
     * Rebroadcasts the stored maximum and progress, then the message. A stored message is
     * replayed; with none, one is built from database counts for the active sync type, checked in
     * the order check-ins, forms, case details. When no sync is active, pending forms are
     * announced ahead of pending check-ins, and nothing is shown if both counts are zero.
     */
    public static void setStatusSync(Context context, String authToken, HealoSQLiteHelper helper, Long lastSyncTimestamp) {
        setMaxProgressBarSync(syncMaxProgress);
        updateSyncProgress(getValueProgressBarSync());
        if (syncMessage.equals("")) {
            if (SyncManager.getInstance().isSyncingCheckins()) {
                showInitialSyncMessage(context, SYNC_TYPE_CHECKIN, helper.countCheckinsToSync(lastSyncTimestamp, authToken), authToken);
            } else if (SyncManager.getInstance().isSyncingForms()) {
                showInitialSyncMessage(context, SYNC_TYPE_FORM, helper.countTableForm(lastSyncTimestamp, authToken), authToken);
            } else if (SyncManager.getInstance().isSyncingCaseDetails()) {
                showInitialSyncMessage(context, SYNC_TYPE_CASE_DETAILS, helper.countTableCase(lastSyncTimestamp), authToken);
            } else {
                int countFormsToSync = helper.countTableForm(lastSyncTimestamp, authToken);
                if (countFormsToSync > 0) {
                    showItemsToSyncProgress(context, countFormsToSync, authToken);
                } else {
                    int countCheckinsToSync = helper.countCheckinsToSync(lastSyncTimestamp, authToken);
                    if (countCheckinsToSync > 0) {
                        showCheckinToSyncProgress(context, countCheckinsToSync, authToken);
                    }
                }
            }
        } else {
            setSyncProgressMessage(syncMessage, authToken);
        }
    }

    private static int getValueProgressBarSync() {
        return syncProgress;
    }

    public static void setMaxProgressBarSync(int number) {
        syncMaxProgress = number;
        sendSetSyncProgressMaxBroadcast(number);
    }

    /**
     * Function for displaying check-in and form sync message
     */
    public static void updateSyncProgressMessage(Context context, int syncType, int total, int i, String authToken) {
        if (syncType == SYNC_TYPE_CHECKIN
                && (SyncManager.getInstance().isSyncingCaseDetails() || SyncManager
                .getInstance().isSyncingForms())) {
            return;
        }

        if(i == 1) {
            setValueProgressBarSync(5);
        }
        setMaxProgressBarSync(total);
        switch (syncType) {
            case SyncUtils.SYNC_TYPE_CASE_DETAILS:
                break;
            case SyncUtils.SYNC_TYPE_FORM:
                showItemsSyncProgress(context, i, total, authToken);
                break;
            case SyncUtils.SYNC_TYPE_CHECKIN:
                showCheckinSyncProgress(context, i, total, authToken);
                break;
        }
    }

    /**
     * Function for displaying down sync message
     */
    public static void updateDownSyncProgressMessage(Context context, int syncType, int total, int i, String authToken) {
        if (syncType == SYNC_TYPE_CHECKIN
                && (SyncManager.getInstance().isSyncingCaseDetails() || SyncManager
                .getInstance().isSyncingForms())) {
            return;
        }

        if(i == 1) {
            setValueProgressBarSync(5);
        }
        setMaxProgressBarSync(total);
        long lastTime = System.currentTimeMillis();
        if (lastMessageTime.get(syncType) == null) {
            lastMessageTime.put(syncType, lastTime);
            switch (syncType) {
                case SyncUtils.SYNC_TYPE_CASE_DETAILS:
                    showCaseDownSyncProgress(context, i, total, authToken);
                    break;
                case SyncUtils.SYNC_TYPE_CHECKIN:
                    showCheckinDownSyncProgress(context, i, total, authToken);
                    break;
            }
        } else if (lastTime - lastMessageTime.get(syncType) > MINIMUM_MILLISECONDS_BETWEEN_MESSAGE_UPDATES) {
            lastMessageTime.put(syncType, lastTime);
            switch (syncType) {
                case SyncUtils.SYNC_TYPE_CASE_DETAILS:
                    showCaseDownSyncProgress(context, i, total, authToken);
                    break;
                case SyncUtils.SYNC_TYPE_CHECKIN:
                    showCheckinDownSyncProgress(context, i, total, authToken);
                    break;
            }
        }
        SyncManager.getInstance().setProgressCurrent(i + 1);
    }

    /**
     * Joins the decimal digits of the id with the milliseconds since a fixed offset and parses the
     * result. Example: id 42 and an elapsed 123456 give "42123456", that is 42123456. A null id
     * gives text starting with "null", and a string beyond the long range cannot be parsed;
     * parseLong throws NumberFormatException in both cases.
     */
    public static Long createSyncToken(Long checkinId) {
        return Long.parseLong(checkinId + String.valueOf((System.currentTimeMillis() - 1400000000000L)));
    }

    /**
     * The token must be non-null and equal to Utils.authToken; otherwise the message is neither
     * stored nor broadcast.
     */
    private static void setSyncProgressMessage(String message, String token) {
        if (!token.equals(Utils.authToken)) {
            return;
        }

        setMessageSync(message);
        sendSyncMessageUpdateBroadcast(message);
    }

    private static void setMessageSync(String message) {
        syncMessage = message;
    }

    public static void clearSyncMessage() {
        syncMessage = "";
    }

    public static void setValueProgressBarSync(int value) {
        syncProgress = value;
    }

    /**
     * Runs synchronously on the calling thread rather than being posted; only the UI updates go
     * through runOnUiThread. Each call covers a 100-unit band: for n = 2 the start is 105, the end
     * 200 and the middle 150. Loop type 1 sets 105 to 145 in steps of 5. Loop type 2 sets 150 to
     * 200, then queues a reset of the stored value to 0 on the UI thread. Other loop types do
     * nothing.
     */
    public static void postProgressBar(final int numberOfTimesLowMemHandlerCalled,
                                       final Activity activity, final int loopType, final String authToken) {
        Runnable stepRunnable = new Runnable() {
            public void run() {

                // only update if it's the same user
                int start = (numberOfTimesLowMemHandlerCalled - 1) * 100 + 5;
                int end = (numberOfTimesLowMemHandlerCalled * 100);
                int middle = 75 * end / 100;
                if (loopType == 1) {
                    for (int i = start; i < middle; i += 5) {
                        setValueProgressBarSync(i);
                        final int final_i = i;
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                setProgress(final_i, authToken);
                            }
                        });
                    }
                } else if (loopType == 2) {
                    for (int i = middle; i <= end; i += 5) {
                        setValueProgressBarSync(i);
                        final int final_i = i;
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                setProgress(final_i, authToken);
                            }
                        });
                    }

                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            setValueProgressBarSync(0);
                        }
                    });
                }
            }
        };
        stepRunnable.run();
    }

    /**
     * A zero count yields an empty message, which still replaces the stored text and clears the
     * display; unknown types do the same.
     */
    public static void showInitialSyncMessage(Context context, int syncType, int count, String authToken) {
        String message = "";
        switch (syncType) {
            case SYNC_TYPE_CHECKIN:
                if (count == 0) {
                    message = "";
                } else {
                    message = getCheckinsToSyncText(context, count);
                }
                break;

            case SYNC_TYPE_CASE_DETAILS:
                if (count == 0) {
                    message = "";
                } else {
                    message = getCasesToSyncText(context, count);
                }
                break;

            case SYNC_TYPE_FORM:
                if (count == 0) {
                    message = "";
                } else {
                    message = getItemsToSyncText(context, count);
                }
                break;

            default:
                break;
        }
        setSyncProgressMessage(message, authToken);
    }

    private static String getCheckinsToSyncText(Context context, int count) {
        // count serves as both the plural selector and the format argument.
        return context.getResources().getQuantityString(R.plurals.checkin_to_sync_plurals, count, count);
    }

    private static String getItemsToSyncText(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.item_to_sync_plurals, count, count);
    }

    private static String getCasesToSyncText(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.case_to_downsync_plurals, count, count);
    }

    public static void showSyncCompleteMessage(Context context, String authToken) {
        setSyncProgressMessage(context.getString(R.string.sync_completed), authToken);
    }

    public static void showSyncCompletedWithFailures(Context context, String authToken, int failedToSync) {
        setSyncProgressMessage(String.format(context.getString(R.string.sync_complete_failed), failedToSync), authToken);
    }

    public static void showSyncPausedMessage(Context context, String authToken) {
        setSyncProgressMessage(context.getString(R.string.sync_paused), authToken);
    }

    public static void showSyncWaitingForInternetMessage(Context context, String authToken) {
        setSyncProgressMessage(context.getString(R.string.waiting_for_internet_to_sync), authToken);
    }

    /**
     * The message is cleared only for the current token, but the hide broadcast goes out for any
     * token.
     */
    public static void hideSyncMessageAndProgress(String token) {
        setSyncProgressMessage("", token);
        sendHideSyncProgressBroadcast();
    }

    private static void showCheckinToSyncProgress(Context context, int count, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.checkin_to_sync_plurals, count, count),
                token);
    }

    /**
     * The plural form is chosen by total, while the text is formatted with i and total.
     */
    private static void showCheckinSyncProgress(Context context, int i, int total, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.checkin_sync_plurals, total, i, total),
                token);
    }

    private static void showCheckinDownSyncProgress(Context context, int i, int total, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.checkin_downsync_plurals, total, i, total),
                token);
    }

    private static void showCaseDownSyncProgress(Context context, int i, int total, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.case_downsync_plurals, total, i, total),
                token);
    }

    private static void showItemsToSyncProgress(Context context, int count, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.item_to_sync_plurals, count, count),
                token);
    }

    private static void showItemsSyncProgress(Context context, int i, int total, String token) {
        setSyncProgressMessage(context.getResources().getQuantityString(R.plurals.item_sync_plurals, i, total, i),
                token);
    }

    /**
     * Unlike setSyncProgressMessage, this accepts a null current token and then sends nothing. A
     * matching token first shows the bar, then updates its value.
     */
    private static void setProgress(int progressCount, String token) {
        if (Utils.authToken != null && Utils.authToken.equals(token)) {
            sendShowSyncProgressBroadcast();
            updateSyncProgress(progressCount);
        }
    }

    public static void updateSyncProgress(int progress) {
        sendSyncProgressUpdateBroadcast(progress);
    }

    /**
     * Clears the message and progress and hides the bar without any token check, unlike
     * hideSyncMessageAndProgress.
     */
    public static void setHiddenStatusSync() {
        setMessageSync("");
        sendSyncMessageUpdateBroadcast("");
        setValueProgressBarSync(0);
        sendHideSyncProgressBroadcast();
    }

    /**
     * Receivers listen for action "sync_message_update" and read the text from extra
     * "sync_update_message"; the other senders below follow the same action-plus-extra pattern.
     */
    private static void sendSyncMessageUpdateBroadcast(String message) {
        Intent timerIntent = new Intent("sync_message_update");
        timerIntent.putExtra("sync_update_message", message);
        LocalBroadcastManager.getInstance(HealogramApplication.context).sendBroadcast(timerIntent);
    }

    private static void sendSyncProgressUpdateBroadcast(int newProgress) {
        Intent timerIntent = new Intent("sync_progress_update");
        timerIntent.putExtra("sync_update_progress", newProgress);
        LocalBroadcastManager.getInstance(HealogramApplication.context).sendBroadcast(timerIntent);
    }

    private static void sendHideSyncProgressBroadcast() {
        Intent timerIntent = new Intent("hide_sync_progress");
        LocalBroadcastManager.getInstance(HealogramApplication.context).sendBroadcast(timerIntent);
    }

    private static void sendShowSyncProgressBroadcast() {
        Intent timerIntent = new Intent("show_sync_progress");
        LocalBroadcastManager.getInstance(HealogramApplication.context).sendBroadcast(timerIntent);
    }

    private static void sendSetSyncProgressMaxBroadcast(int max) {
        Intent timerIntent = new Intent("set_sync_progress_max");
        timerIntent.putExtra("sync_progress_max", max);
        LocalBroadcastManager.getInstance(HealogramApplication.context).sendBroadcast(timerIntent);
    }
}
