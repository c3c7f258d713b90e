package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;

import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.managers.SyncManager;

/**
 * Base of the background sync loops that SyncManager runs on their own threads. A loop runs while
 * it is active, syncs one round, then sleeps until its next round, a wake-up or shutdown. It marks
 * itself actively syncing while it works, so the loops can take turns, and it yields while the UI
 * has paused the sync.
 */
public abstract class SyncRunnable implements Runnable {

    // Pauses between rounds in milliseconds, while the app is in the foreground and in the
    // background. A new form does not wake SyncForm (SyncManager.notifyNewForm only sets a flag),
    // so the upload pause in the foreground is short.
    protected static final long SYNC_TIME_UPLOAD = 10 * 1000;
    protected static final long SYNC_TIME_UPLOAD_BACKGROUND = 5 * 60 * 1000;
    protected static final long SYNC_TIME_NEW_DATA = 2 * 60 * 1000;
    protected static final long SYNC_TIME_NEW_DATA_BACKGROUND = 15 * 60 * 1000;
    protected static final long SYNC_TIME_UPLOAD_LOGS = 60 * 1000;
    protected static final long SYNC_TIME_UPLOAD_LOGS_BACKGROUND = 10 * 60 * 1000;
    /**
     * In seconds: InternetUtils.checkAndWaitForInternet takes its timeout in seconds.
     */
    protected static final long SYNC_TIME_WAIT_FOR_INTERNET = 60;

    /**
     * How often a sleep looks at shouldBreakSleepAfterSync and a pause for the UI is re-checked.
     */
    private static final long CHECK_INTERVAL = 500;

    private volatile boolean active = true;
    private volatile boolean activelySyncing = false;
    private volatile long lastSyncAttempt = 0;
    /**
     * Set by wakeUpSync. A wake-up that arrives during a round ends the next sleep at once, so a
     * change announced mid-round is not left for the round after.
     */
    private boolean wakeUpRequested = false;
    private final Object sleepLock = new Object();

    @Override
    public abstract void run();

    public boolean isActive() {
        return active;
    }

    public boolean isShutdown() {
        return !active;
    }

    /**
     * One-way: a stopped loop ends its current step and returns; SyncManager starts a new
     * instance to sync again.
     */
    public void shutdown() {
        active = false;
        wakeUpSync();
    }

    /**
     * Ends the current sleep between rounds, or the next one when the loop is busy.
     */
    public void wakeUpSync() {
        synchronized (sleepLock) {
            wakeUpRequested = true;
            sleepLock.notifyAll();
        }
    }

    public boolean isActivelySyncing() {
        return activelySyncing;
    }

    protected void setActivelySyncing() {
        activelySyncing = true;
    }

    protected void setDoneSyncing() {
        activelySyncing = false;
    }

    protected void setLastSyncingAttempt() {
        lastSyncAttempt = System.currentTimeMillis();
    }

    /**
     * Epoch millis of the last sync attempt, 0 before the first.
     */
    public long getLastSyncAttempt() {
        return lastSyncAttempt;
    }

    /**
     * The loops take turns: by default a loop syncs only while no other loop of the manager is
     * actively syncing.
     */
    protected boolean isMyTurnToSync() {
        return SyncManager.getInstance().isOnlySyncRunning(this);
    }

    /**
     * Polled while sleeping between rounds; true ends the sleep.
     */
    protected boolean shouldBreakSleepAfterSync() {
        return false;
    }

    /**
     * Holds the loop while a screen has paused the sync (SyncManager.pauseAllForUI), or until
     * shutdown.
     */
    protected void sleepIfPausedForUI() {
        while (isActive() && SyncManager.getInstance().isPausedForUI()) {
            waitFor((int) CHECK_INTERVAL);
        }
    }

    /**
     * Sleeps on the sync thread. An interrupt (shutdown) ends the wait early.
     */
    protected void waitFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interrupted by a shutdown: the loop checks isShutdown next.
        }
    }

    /**
     * Sleeps between rounds, foregroundMs while the app is in the foreground and backgroundMs
     * otherwise (HealogramLifecycleHandler tells which, for every screen; the loop's activity is
     * only the one it reports to). A wake-up, shouldBreakSleepAfterSync, shutdown or an interrupt
     * ends it early.
     */
    protected void sleepAfterSync(Activity activity, long foregroundMs, long backgroundMs) {
        long end = System.currentTimeMillis()
                + (HealogramLifecycleHandler.isApplicationInForeground() ? foregroundMs : backgroundMs);
        synchronized (sleepLock) {
            try {
                while (isActive() && !wakeUpRequested && !shouldBreakSleepAfterSync()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    sleepLock.wait(Math.min(left, CHECK_INTERVAL));
                }
            } catch (InterruptedException e) {
                // Interrupted by a shutdown: the loop checks isActive next.
            }
            wakeUpRequested = false;
        }
    }
}
