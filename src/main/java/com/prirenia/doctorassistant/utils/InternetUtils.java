/*
 * Reports whether the device has a usable connection, counting roaming as offline. It can also
 * block a thread while polling for a connection until a timeout, reporting progress through a
 * callback whose hooks can be overridden.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

    /**
     * Returns false for a null context or when there is no active network; a connected network
     * that is roaming also gives false.
     */
    public static boolean checkForInternet(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return activeNetwork != null && activeNetwork.isConnected() && !activeNetwork.isRoaming();
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller for up to roughly timeoutSeconds plus one 10-second sleep. Example: with
     * timeout 30 and no network, checks run near 0, 10 and 20 s, each followed by onCycle, with
     * onFirstNoInternet only after the first; a last check runs after the loop. With timeout 0 the
     * loop is skipped, so cb is never called.
     */
    public static boolean checkAndWaitForInternet(Context context, final long timeoutSeconds, final CheckForInternetCallback cb) throws InterruptedException {
        boolean firstFailCheck = true;
        long timeStartMS = System.currentTimeMillis();

        while (System.currentTimeMillis() - timeStartMS < timeoutSeconds * 1000) {
            if (checkForInternet(context)) {
                return true;
            } else {
                if (firstFailCheck) {
                    firstFailCheck = false;
                    cb.onFirstNoInternet();
                }

                cb.onCycle();

                Thread.sleep(10000);
            }
        }

        return checkForInternet(context);
    }

    /**
     * Both hooks do nothing by default, so callers override only the ones they need.
     */
    public static class CheckForInternetCallback {
        public void onFirstNoInternet() {
        }

        public void onCycle() {
        }
    }
}
