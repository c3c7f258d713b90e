/*
 * Tracks app visibility through static counters fed by activity callbacks, and detects a move to
 * the background with a timer. Each pause schedules a task 5000 ms out, and a resume before then
 * cancels it, so switching between activities does not count as leaving. If the task fires, it
 * sets wasInBackground, logs a breadcrumb and may refresh the session token. The next resume logs
 * the return and clears the flag.
 */
package com.prirenia.doctorassistant;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HealogramLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * The four counters only grow; visibility and foreground are decided by comparing pairs, not
     * by absolute values.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private static Activity currentActivity;
    /**
     * Written by the timer thread and read on the main thread, hence volatile.
     */
    public static volatile boolean wasInBackground;
    private static Date enteredForegroundAt;
    private static TimerTask mActivityTransitionTimerTask;
    private static Timer mActivityTransitionTimer;
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 5000;

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        currentActivity = activity;
        // Checked before stopActivityTransitionTimer resets the flag, otherwise the return would
        // never be logged.
        if(wasInBackground){
            returnedFromBackground(activity);
        }
        stopActivityTransitionTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        startActivityTransitionTimer();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        // Set on start and on resume, and never cleared on stop or destroy, so this may be an
        // activity that is no longer shown.
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static boolean isApplicationVisible() {
        // For example, 3 starts and 2 stops means an activity is still started, so the app is
        // visible.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void returnedFromBackground(Activity activity){
        String message;
        if(activity != null){
            message = "App - Returned from background on activity " + activity.getClass().getName();
        } else {
            message = "App - Returned from background";
        }
        Utils.logBreadcrumb(message);
    }

    public static void enteredBackground(){
        Utils.logBreadcrumb("App - Entered background");
        SessionUtils.refreshTokenForEnteringBackgroundIfNecessary();
    }

    public static synchronized void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                synchronized (HealogramLifecycleHandler.class) {
                    // A task replaced by a later start, or cleared by a stop, exits here; for
                    // example, two pauses without a resume leave the first task scheduled, but
                    // only the second sets the flag.
                    if (mActivityTransitionTimerTask != this) {
                        return;
                    }
                    wasInBackground = true;
                }
                // Called outside the lock so the breadcrumb and token refresh do not hold the
                // class monitor.
                enteredBackground();
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public static synchronized void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
            mActivityTransitionTimerTask = null;
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        wasInBackground = false;
    }
}
