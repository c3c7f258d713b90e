// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics crash reporting), which no
// registry serves. Nothing is sent anywhere: exceptions are written to the device log, tagged with
// the user set through the setUser* calls.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    /**
     * Logs a caught, non-fatal exception with its stack trace and the current user.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception (user id=" + userIdentifier + ", email=" + userEmail
                + ", name=" + userName + ")", throwable);
    }
}
