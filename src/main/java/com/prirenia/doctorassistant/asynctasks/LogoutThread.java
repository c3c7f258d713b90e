/*
 * Polls the sync manager once a second, asking it to stop everything on each pass, until no sync
 * is running, and then logs out. The UI steps are posted to the activity's UI thread: resetting
 * the sync progress and message, calling Utils.setLogout with the token, and invoking the callback
 * with value 3. Session variables are cleared on this thread right after posting, so they can be
 * cleared before the posted block runs. run must be called off the UI thread because it sleeps.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;

import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

public class LogoutThread implements Runnable
{
    /**
     * Only run itself sets this, so the loop ends only once syncing has stopped.
     */
    private boolean stop;
    private LogoutCallback logoutCallback;
    private Activity activity;
    private String authToken;

    public LogoutThread(LogoutCallback logoutCallback, Activity activity, String authToken)
    {
        this.stop = false;
        this.logoutCallback = logoutCallback;
        this.activity = activity;
        this.authToken = authToken;
    }

    public interface LogoutCallback
    {
        void logoutListenner(int value);
    }

    public void run()
    {
        while (!this.stop) {
            // The stop request is repeated on every pass while a sync is still running.
            SyncManager.getInstance().stopAll();
            if (!SyncManager.getInstance().isSyncing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SyncUtils.setValueProgressBarSync(0);
                        SyncUtils.clearSyncMessage();
                        Utils.setLogout(authToken);
                        logoutCallback.logoutListenner(3);
                    }
                });

                Utils.clearSessionInstanceVariables();

                stop = true;
            } else {
                try {
                    // An interrupt is only printed and the loop continues, so interrupting does
                    // not end the thread.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
