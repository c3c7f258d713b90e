/*
 * An abstract base activity that listens for in-app local broadcasts and passes each one, chosen
 * by its intent action, to a subclass hook, a scheduled-action dialog, or an optional
 * sync-progress callback. The sync-progress receiver is registered in onCreate and removed in
 * onDestroy, so it stays active while the activity is paused. The case-change and case-action
 * receivers are only live between onResume and onPause. The dialog receiver follows the same
 * window, but only when the subclass's needToUseDialogReceiver returns true. Each receiver ignores
 * a null action and any action its switch does not list.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.dialogs.DialogScheduledActionNotify;
import com.prirenia.doctorassistant.interfaces.SyncProgressUpdateCallback;
import com.prirenia.doctorassistant.model.ScheduledAction;

import org.apache.commons.cli.MissingArgumentException;

public abstract class BaseLocalBroadcastActivity extends Activity {

    // receivers
    private BroadcastReceiver caseChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LocalBroadcast", "Received case change broadcast");

            String[] caseIds = intent.getStringArrayExtra("case_ids");

            if (caseIds == null) {
                Bugsnag.notify(new MissingArgumentException("Missing case ids array in broadcast intent"));
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "cases_updated":
                        onCasesUpdatedBroadcast(caseIds);
                        break;
                }
            }

        }
    };

    /**
     * Unlike the array check above, this also rejects an empty case id. Null or "" is reported to
     * Bugsnag, and the hook is never called.
     */
    private BroadcastReceiver caseActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LocalBroadcast", "Received case action broadcast");

            String caseId = intent.getStringExtra("case_id");

            if (caseId == null || caseId.isEmpty()) {
                Bugsnag.notify(new MissingArgumentException("Missing case id in broadcast intent"));
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "start_checkin":
                        onStartCheckinBroadcast(caseId);
                        break;
                }
            }

        }
    };

    private BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "show_scheduled_action_notify_dialog":
                        showScheduledActionNotifyDialog(intent);
                        break;
                }
            }

        }
    };

    /**
     * Every branch forwards to a helper that does nothing when no callback has been set. A
     * subclass that never calls setSyncProgressUpdateCallback therefore silently ignores all sync
     * broadcasts.
     */
    private BroadcastReceiver syncProgressUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "sync_message_update":
                        updateSyncMessage(intent);
                        break;
                    case "sync_progress_update":
                        updateSyncProgress(intent);
                        break;
                    case "show_sync_progress":
                        showSyncProgress();
                        break;
                    case "hide_sync_progress":
                        hideSyncProgress();
                        break;
                    case "set_sync_progress_max":
                        setSyncProgressMax(intent);
                        break;
                }
            }
        }
    };

    /**
     * Null until a subclass supplies one. Each sync helper below checks for null before using it.
     */
    private SyncProgressUpdateCallback syncProgressUpdateCallback;

    protected void setSyncProgressUpdateCallback(SyncProgressUpdateCallback callback) {
        this.syncProgressUpdateCallback = callback;
    }

    /**
     * Default is a no-op. Subclasses override it to react to updated cases while resumed.
     */
    protected void onCasesUpdatedBroadcast(String[] caseIds) {

    }

    protected void onStartCheckinBroadcast(String caseId) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, not onPause. Sync updates therefore still reach
        // the callback while another activity is in front.
        registerSyncProgressUpdateReceiver();

    }

    @Override
    protected void onResume() {

        // needToUseDialogReceiver is asked again in onPause. It must give the same answer both
        // times, or a registration and its unregister won't pair up.
        if (needToUseDialogReceiver()) {
            registerDialogReceiver();
        }

        registerCaseChangesReceiver();
        registerCaseActionsReceiver();

        super.onResume();
    }

    @Override
    protected void onPause() {

        if (needToUseDialogReceiver()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogReceiver);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(caseChangesReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(caseActionsReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncProgressUpdateReceiver);

        super.onDestroy();
    }

    private void registerCaseChangesReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cases_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(caseChangesReceiver, filter);
    }

    private void registerCaseActionsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_checkin");
        LocalBroadcastManager.getInstance(this).registerReceiver(caseActionsReceiver, filter);
    }

    /**
     * Decides per subclass whether scheduled-action dialogs may be shown from this activity.
     */
    protected abstract boolean needToUseDialogReceiver();

    private void registerDialogReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogReceiver, new IntentFilter("show_scheduled_action_notify_dialog"));
    }

    private void registerSyncProgressUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("sync_message_update");
        filter.addAction("sync_progress_update");
        filter.addAction("show_sync_progress");
        filter.addAction("hide_sync_progress");
        filter.addAction("set_sync_progress_max");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncProgressUpdateReceiver, filter);
    }

    private void showScheduledActionNotifyDialog(Intent intent) {
        // A missing "handle_click" extra means false. A missing "scheduled_action" extra gives a
        // null action, which is passed to the dialog as is.
        boolean handleClick = intent.getBooleanExtra("handle_click", false);
        ScheduledAction action = (ScheduledAction) intent.getSerializableExtra("scheduled_action");
        new DialogScheduledActionNotify(this, handleClick, action).show();
    }

    private void updateSyncMessage(Intent intent) {
        if (syncProgressUpdateCallback != null) {
            String message = intent.getStringExtra("sync_update_message");
            syncProgressUpdateCallback.onSyncMessageUpdate(message);
        }
    }

    private void updateSyncProgress(Intent intent) {
        if (syncProgressUpdateCallback != null) {
            // A missing extra reports progress 0 to the callback.
            int progress = intent.getIntExtra("sync_update_progress", 0);
            syncProgressUpdateCallback.onSyncProgressUpdate(progress);
        }
    }

    private void showSyncProgress() {
        if (syncProgressUpdateCallback != null) {
            syncProgressUpdateCallback.showSyncProgress();
        }
    }

    private void hideSyncProgress() {
        if (syncProgressUpdateCallback != null) {
            syncProgressUpdateCallback.hideSyncProgress();
        }
    }

    private void setSyncProgressMax(Intent intent) {
        if (syncProgressUpdateCallback != null) {
            // A missing extra is forwarded as -1 without any check. For example, a
            // "set_sync_progress_max" broadcast with no "sync_progress_max" extra leads to
            // setSyncProgressMax(-1).
            int max = intent.getIntExtra("sync_progress_max", -1);
            syncProgressUpdateCallback.setSyncProgressMax(max);
        }
    }

}
