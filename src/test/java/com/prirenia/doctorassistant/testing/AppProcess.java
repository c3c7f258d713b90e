package com.prirenia.doctorassistant.testing;

import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.utils.Utils;

import io.realm.Realm;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's process ending, as when the system kills it: what lives only in memory (the session,
 * the sync threads, the open database, the per-user realm) is gone, while its files stay. The
 * app's statics also outlive a test in the same JVM, so a test that must start from a new process
 * calls end() first.
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static void end() {
        SyncManager.getInstance().stopAll();
        // a thread of the old process must not write into the files the next one opens
        AppFlow.waitUntil("the sync threads to stop", () -> !SyncManager.getInstance().isSyncing());
        Utils.clearSessionInstanceVariables();
        HomeActivity.isLogin = false;
        HealoSQLiteHelper.closeDb();
        Realm.init(RuntimeEnvironment.getApplication()); // as HealogramApplication does at the start
        Realm.setDefaultConfiguration(RealmUtils.getInitialRealmConfiguration());
    }

    /** Ends the process and starts the app again from its launcher. */
    public static HomeActivity restart() {
        end();
        return AppFlow.launch();
    }
}
