package com.prirenia.doctorassistant.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.asynctasks.LogoutThread;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as its user would, for the tests of its jobs: start it from the launch intent, log
 * in on the server stand-in, and follow the screens it opens. The app's background work runs on real
 * threads and posts back to the main looper, so waits idle that looper until the awaited screen is
 * started or the time runs out.
 */
public final class AppFlow {
    public static final String CLINICIAN_EMAIL = "doctor@clinic.example";
    public static final String CLINICIAN_PASSWORD = "doctor-pass";
    public static final String PATIENT_EMAIL = "ann.lee@mail.example";
    public static final String PATIENT_PASSWORD = "patient-pass";

    private static final long TIMEOUT_MS = 20000;

    /** The screens started since the app was last launched. */
    private static final List<ActivityController<Activity>> screens = new ArrayList<>();

    private AppFlow() {
    }

    /** The launcher activity, created and resumed from the app's launch intent. */
    public static HomeActivity launch() {
        TestServer.start();
        // A test before this one in the JVM leaves its user logged in and its screens listening
        // for local broadcasts (that state is static); a launched app has neither, as a new
        // process would.
        // Its background work ends first: the sync loops stop, and requests and logouts in flight
        // finish (a LogoutThread clears whatever session stands when it ends, a late logout answer
        // starts one), with what they post running while the earlier session stands.
        SyncManager.getInstance().stopAll();
        // What runs then may send more, so the app must stay quiet for three rounds in a row.
        int[] quiet = {0};
        waitUntil("the earlier test's background work to end", () -> (quiet[0] =
                SyncManager.getInstance().isSyncing() || busyAppThread() != null ? 0 : quiet[0] + 1) >= 3);
        if (Utils.isSessionPopulated()) {
            Utils.logOut(null, Utils.authToken, false, false);
        }
        // Nor does a new process inherit a hold a screen of the earlier test put on the sync (a
        // form holds it for 30 s).
        SyncManager.getInstance().unPauseAllForUI();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A click whose re-enabling post an earlier test never ran leaves ButterKnife's bound
        // buttons dead; in a new process they start enabled.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Its screens are gone too: each is destroyed, so the statics the app keeps of its live
        // screens (PatientListActivity.patientListActivity, CaseListActivity.caseListActivity, ...)
        // are cleared by the app's own onDestroy.
        for (ActivityController<Activity> screen : screens) {
            try {
                screen.pause().stop();
            } catch (RuntimeException e) {
                // a screen the earlier test already paused or stopped
            }
            try {
                screen.destroy();
            } catch (RuntimeException e) {
                // a screen the earlier test already destroyed
            }
        }
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        // nor the screens the earlier test's late work asked for
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (HomeActivity) start(intent);
    }

    /**
     * A thread other than this one at work in the app's code (a logout waiting for the sync, a
     * request), or null. Loops asleep between their passes are left: they wake to a session that
     * is no longer theirs.
     */
    private static Thread busyAppThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.equals(LogoutThread.class.getName())) {
                    return thread.getKey();
                }
                app |= type.startsWith("com.prirenia.doctorassistant.")
                        && !type.startsWith("com.prirenia.doctorassistant.stubserver.")
                        && !type.startsWith("com.prirenia.doctorassistant.testing.");
            }
            if (app && thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                return thread.getKey();
            }
        }
        return null;
    }

    /** Types the credentials on the login screen, taps log in and returns the screen the app opens. */
    public static Activity logIn(HomeActivity home, String email, String password) {
        ((EditText) home.findViewById(R.id.et_email)).setText(email);
        ((EditText) home.findViewById(R.id.et_password)).setText(password);
        home.findViewById(R.id.btn_login).performClick();
        return start(awaitStarted(Activity.class));
    }

    /** From the launcher to the first screen after a clinician's login (the patient list). */
    public static Activity logInAsClinician() {
        return logIn(launch(), CLINICIAN_EMAIL, CLINICIAN_PASSWORD);
    }

    /** Waits until the app starts an activity of the given class (or a subclass) and returns its intent. */
    public static Intent awaitStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && type.isAssignableFrom(classOf(next))) {
                return next;
            }
            idle();
        }
        throw new AssertionError("The app started no " + type.getSimpleName() + " in time");
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    public static Activity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) classOf(intent);
        ActivityController<Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /**
     * Runs what is due on the main looper, giving background threads a moment first. The looper's
     * clock moves on by the same moment, so delayed posts (debounces, timers) come due as they
     * would on a device.
     */
    public static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    public static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle();
        }
    }

    /**
     * The form and check-in screens hold the sync for 30 s and SyncForm wakes only after its own
     * sleep: the hold is lifted and, once the other loops are done (one loop syncs at a time),
     * SyncForm is restarted and SyncCheckin woken, so what the device queued is sent now.
     */
    public static void sendQueued() {
        SyncManager sync = SyncManager.getInstance();
        sync.unPauseAllForUI();
        waitUntil("the other sync loops done", () ->
                !sync.isSyncingPatientsAndCases() && !sync.isSyncingCaseDetails() && !sync.isSyncingCheckins());
        sync.startSyncForm();
        sync.notifyNewCheckin();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
