/*
 * Sends in-process broadcasts through LocalBroadcastManager for scheduled-action dialogs, check-in
 * starts, case updates and sync progress. It also defines the action names and extra keys that
 * receivers must match. Every helper funnels into the five-argument broadcast, which adds only
 * non-null extras, so an intent carries just the keys its action uses.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.prirenia.doctorassistant.model.ScheduledAction;

public class LocalBroadcastUtils {
    /**
     * Action names paired with their extra keys: receivers register for the action strings and
     * read extras with the BUNDLE keys, so changing a value here changes the contract with them.
     */
    public static final String ACTION_SHOW_SCHEDULED_ACTION_NOTIFY_DIALOG = "show_scheduled_action_notify_dialog";
    public static final String BUNDLE_HANDLE_CLICK = "handle_click";
    public static final String BUNDLE_SCHEDULED_ACTION = "scheduled_action";

    public static final String ACTION_START_CHECKIN = "start_checkin";

    public static final String ACTION_CASES_UPDATED = "cases_updated";
    public static final String BUNDLE_CASE_IDS = "case_ids";

    public static final String ACTION_SHOW_SYNC_PROGRESS = "show_sync_progress";
    public static final String ACTION_SET_SYNC_PROGRESS_MAX = "set_sync_progress_max";
    public static final String BUNDLE_SYNC_PROGRESS_MAX = "sync_progress_max";
    public static final String ACTION_SYNC_PROGRESS_UPDATE = "sync_progress_update";
    public static final String BUNDLE_SYNC_UPDATE_PROGRESS = "sync_update_progress";
    public static final String ACTION_SYNC_MESSAGE_UPDATE = "sync_message_update";
    public static final String BUNDLE_SYNC_UPDATE_MESSAGE = "sync_update_message";
    public static final String ACTION_HIDE_SYNC_PROGRESS = "hide_sync_progress";

    /**
     * Single-id key used by broadcastCase, distinct from the BUNDLE_CASE_IDS array key used by the
     * case-update helpers.
     */
    public static final String BUNDLE_CASE_ID = "case_id";

    /**
     * Sends the action with no extras.
     */
    public static void broadcast(final String action) {
        broadcast(action, null, null, null, null);
    }

    public static void broadcastStartCheckin(String case_id) {
        broadcastCase(ACTION_START_CHECKIN, case_id);
    }

    public static void broadcastCase(final String action, final String case_id) {
        broadcast(action, null, null, null, case_id);
    }

    /**
     * A single id still travels as a one-element array under BUNDLE_CASE_IDS, so receivers of
     * ACTION_CASES_UPDATED always read an array.
     */
    public static void broadcastCaseUpdate(String case_id) {
        broadcastCases(ACTION_CASES_UPDATED, case_id);
    }

    public static void broadcastCaseUpdate(String[] case_ids) {
        broadcastCases(ACTION_CASES_UPDATED, case_ids);
    }

    public static void broadcastCases(final String action, final String case_id) {
        broadcastCases(action, new String[]{case_id});
    }

    public static void broadcastCases(final String action, final String[] case_ids) {
        broadcast(action, null, null, case_ids, null);
    }

    /**
     * Both BUNDLE_SCHEDULED_ACTION and BUNDLE_HANDLE_CLICK are set when the action is non-null,
     * because the primitive handleClick boxes to a non-null value.
     */
    public static void broadcastScheduledActionNotifyDialog(ScheduledAction scheduledAction, boolean handleClick) {
        broadcast(ACTION_SHOW_SCHEDULED_ACTION_NOTIFY_DIALOG, scheduledAction, handleClick, null, null);
    }

    /**
     * handleClick is unboxed only after its null check, so passing null omits the extra instead of
     * throwing. Utils.getContext() supplies the context, so no activity is needed to send.
     */
    public static void broadcast(final String action,
                                 ScheduledAction scheduledAction,
                                 Boolean handleClick,
                                 String[] caseIds,
                                 String caseId) {
        Log.d("LocalBroadcast", "broadcasting: " + action);
        final Intent intent = new Intent(action);
        if (handleClick != null) {
            intent.putExtra(BUNDLE_HANDLE_CLICK, (boolean) handleClick);
        }
        if (scheduledAction != null) {
            intent.putExtra(BUNDLE_SCHEDULED_ACTION, scheduledAction);
        }
        if (caseIds != null) {
            intent.putExtra(BUNDLE_CASE_IDS, caseIds);
        }
        if (caseId != null) {
            intent.putExtra(BUNDLE_CASE_ID, caseId);
        }
        LocalBroadcastManager.getInstance(Utils.getContext())
                .sendBroadcast(intent);
    }
}
