/*
 * Keeps one process-wide coordinator that starts, stops and nudges background sync workers, each a
 * SyncRunnable run on its own thread, and reports their state. initialize must run first: it
 * stores the database helper, user id, activity and auth token that each start method passes to a
 * new worker. Each start method stops the previous worker of its kind before building a fresh
 * worker and thread. The notify methods reach a worker only once it exists. Deletions and changes
 * reported by the patients-and-cases worker, or by updateUIForCaseChange, are posted to the UI
 * thread, which finishes screens showing deleted records and refreshes screens showing changed
 * ones.
 */
package com.prirenia.doctorassistant.managers;

import android.app.Activity;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.CaseNotesActivity;
import com.prirenia.doctorassistant.activities.CheckinHistoryActivity;
import com.prirenia.doctorassistant.activities.GalleryActivity;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.activities.PhotoActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.asynctasks.LogoutThread;
import com.prirenia.doctorassistant.asynctasks.SyncActionLog;
import com.prirenia.doctorassistant.asynctasks.SyncCaseDetails;
import com.prirenia.doctorassistant.asynctasks.SyncCheckin;
import com.prirenia.doctorassistant.asynctasks.SyncCheckins;
import com.prirenia.doctorassistant.asynctasks.SyncForm;
import com.prirenia.doctorassistant.asynctasks.SyncPatientsAndCases;
import com.prirenia.doctorassistant.asynctasks.SyncRunnable;
import com.prirenia.doctorassistant.asynctasks.SyncSession;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.errors.ActiveCaseDeletedBySyncError;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"FieldCanBeLocal", "MismatchedReadAndWriteOfArray"})
public class SyncManager {

	// Set by initialize and read when a worker is created; volatile so a start call on another
	// thread sees the latest values.
	private volatile HealoSQLiteHelper db;
	private volatile Long userID;
    private volatile Activity activity;
    private volatile String authToken;
    private volatile String encryptionKey;

    // The instance is built lazily when SingletonHolder is first touched, and JVM class
    // initialization guarantees it is created once.
    public static synchronized SyncManager getInstance() {
        //noinspection ConstantConditions
        return SingletonHolder.INSTANCE;
    }

    private SyncManager() {}

    // Workers copy these references when constructed, so calling this again affects only workers
    // started afterwards. The UI callbacks read activity at call time and so use the newest one.
    // This must precede any start method, or workers get null arguments.
    public void initialize(HealoSQLiteHelper db, Long userID, Activity activity, String authToken) {
        this.db = db;
		this.userID = userID;
        this.activity = activity;
        this.authToken = authToken;
        this.encryptionKey = Utils.getEncryptionKey();
    }

    private static class SingletonHolder {
        private static final SyncManager INSTANCE = new SyncManager();
    }

    // Before startSyncActionLog has run the field is null and the call is dropped.
    public void notifyNewActionLog() {
		if (syncActionLog != null) {
		    syncActionLog.wakeUpSync();
        }
	}

    // Each field is replaced on every start of its kind; the stop methods shut a worker down but
    // leave the field set.
    private volatile SyncCheckin syncCheckin;
    private volatile SyncCaseDetails syncCaseDetails;
    private volatile SyncActionLog syncActionLog;
    private volatile SyncForm syncForm;
    private volatile SyncPatientsAndCases syncPatientsAndCases;
    private volatile SyncCheckins syncCheckins;
    private volatile SyncSession syncSession;

    // The single-checkin worker is told to look for new checkins, while notifyNewCheckins below
    // wakes the separate plural worker.
    public void notifyNewCheckin() {
		if (syncCheckin != null) {
		    syncCheckin.lookForNewCheckins();
        }
	}

    public void notifyNewCheckins() {
        if (syncCheckins != null) {
            syncCheckins.wakeUpSync();
        }
    }

    public void notifyPatientsAndCasesToSync() {
        if (syncPatientsAndCases != null) {
            syncPatientsAndCases.wakeUpSync();
        }
    }

    // Wraps the id in a one-element list, which replaces any priority list the worker already
    // held.
    public void syncCaseDetails(Long caseId) {
    	ArrayList<Long> priorityCaseIds = new ArrayList<>(1);
    	priorityCaseIds.add(caseId);
    	syncCaseDetails(priorityCaseIds);
	}

    // If no case-details worker exists the ids are dropped, not queued for a later start.
    private void syncCaseDetails(ArrayList<Long> priorityCaseIds) {
	    if (syncCaseDetails != null) {
            syncCaseDetails.setPriorityCaseIds(priorityCaseIds);
            notifyCaseDetails();
        }
    }

    public void notifyCaseDetails() {
        if (syncCaseDetails != null) {
            syncCaseDetails.wakeUpSync();
            // TODO - also notify update for patients?
        }
    }

    // Only sets the worker's public check flag; unlike the other notify methods it calls no wake
    // method, so the worker thread is not prodded here.
    public void notifyNewForm() {
		if (syncForm != null) {
			syncForm.check = true;
		}
	}

	// Paired with the worker fields above; isSyncing tests their liveness and the stop methods
	// interrupt them.
	private volatile Thread threadSyncCheckin;
    private volatile Thread threadSyncCaseDetails;
    private volatile Thread threadSyncActionLog;
    private volatile Thread threadSyncForm;
    private volatile Thread threadSyncPatientsAndCases;
    private volatile Thread threadSyncCheckins;
    private volatile Thread threadLogout;
    private volatile Thread threadSyncSession;
    private volatile Thread threadSyncScheduled;

	// Each call starts a new logout thread without stopping an earlier one, and it uses the
	// activity and token passed here, not those from initialize.
	public void startCheckLogout(LogoutThread.LogoutCallback callback, Activity activity, String authToken) {
        System.out.println("startCheckLogout");
		// The logout thread is also held in the threadLogout field.
		Thread threadLogoutLocal = new Thread(new LogoutThread(callback, activity, authToken));
		threadLogout = threadLogoutLocal;
		threadLogoutLocal.start();
	}

	// Reflects only the most recently started logout thread.
	public boolean isLoggingOut() {
        return threadLogout != null && threadLogout.isAlive();
    }

    // Counts a thread while it is alive, whatever its worker is doing, so it can be true when
    // every isSyncing* method below is false. The action-log, plural-checkins and logout threads
    // are not included.
    public boolean isSyncing() {
	    return (threadSyncCheckin != null && threadSyncCheckin.isAlive()) ||
               (threadSyncCaseDetails != null && threadSyncCaseDetails.isAlive()) ||
               (threadSyncForm != null && threadSyncForm.isAlive()) ||
               (threadSyncPatientsAndCases != null && threadSyncPatientsAndCases.isAlive()) ||
               (threadSyncSession != null && threadSyncSession.isAlive()) ||
               (threadSyncScheduled != null && threadSyncScheduled.isAlive());
    }

    public boolean isSyncingCheckins() {
        return syncCheckin != null && syncCheckin.isActivelySyncing();
    }

    public boolean isSyncingForms() {
        return syncForm != null && syncForm.isActivelySyncing();
    }

    public boolean isSyncingCaseDetails() {
        return syncCaseDetails != null && syncCaseDetails.isActivelySyncing();
    }

    public boolean isSyncingPatientsAndCases() {
        return syncPatientsAndCases != null && syncPatientsAndCases.isActivelySyncing();
    }

    // Zero stands for "no form worker"; otherwise the worker's own last-attempt value is returned.
    public long getLastFormSyncAttemptTimestamp() {
        if (syncForm == null) {
            return 0;
        }
        return syncForm.getLastSyncAttempt();
    }

    // Builds a fresh array on each call from the current fields, so entries may be null. The
    // action-log and plural-checkins workers are not listed.
    private SyncRunnable[] syncRunnables() {
        return new SyncRunnable[] {
                syncCheckin,
                syncForm,
                syncPatientsAndCases,
                syncCaseDetails,
                syncSession
        };
    }

    /**
     * TODO - include SyncCheckins ???
     */
    private ArrayList<SyncRunnable> activelySyncingRunnables() {
        // Keeps only non-null workers that report active syncing, in the array's order.
        ArrayList<SyncRunnable> ret = new ArrayList<>();
        for (SyncRunnable runnable : syncRunnables()) {
            if (runnable != null && runnable.isActivelySyncing()) {
                ret.add(runnable);
            }
        }
        return ret;
    }

    // True when nothing is actively syncing, or when exactly one worker is, compared by identity
    // with the argument. Example: form and patients both active gives size 2, hence false; with
    // none active it is true even if the given worker is idle.
    public boolean isOnlySyncRunning(SyncRunnable syncRunnable) {
        ArrayList<SyncRunnable> activelySyncingRunnables = activelySyncingRunnables();
        return activelySyncingRunnables.isEmpty() ||
               (activelySyncingRunnables.size() == 1 &&
                activelySyncingRunnables.get(0) == syncRunnable);
    }

    // The null guard matters because isOnlySyncRunning(null) returns true whenever no worker is
    // active.
    public boolean isOnlySyncingPatientsAndCases() {
        return syncPatientsAndCases != null && isOnlySyncRunning(syncPatientsAndCases);
    }

    // Deadline in epoch milliseconds; 0 means not paused, because the current time minus 0 is
    // always positive.
    private volatile long pausedForUI = 0;

    public void pauseAllForUI(int duration) {
        // Duration is in seconds. Example: duration 5 at time T sets the deadline to T + 5000, and
        // a new call replaces the deadline rather than extending it.
        pausedForUI = System.currentTimeMillis() + (duration * 1000);
    }

    public void unPauseAllForUI() {
        pausedForUI = 0;
    }

    public boolean isPausedForUI() {
        // Paused while now minus deadline is negative. Example: deadline T + 5000 checked at T +
        // 3000 gives -2000, so paused; at T + 6000 it gives 1000, so not.
        return System.currentTimeMillis() - pausedForUI < 0;
    }

    // Stops six worker kinds; the action-log worker and the logout thread are left running.
    public void stopAll() {
        stopSyncCaseDetails();
        stopSyncForm();
        stopSyncCheckin();
        stopSyncPatientsAndCases();
        stopSyncSession();
        stopSyncCheckins();
    }

    // Start and stop are synchronized on the instance so two starts cannot interleave their stop
    // and create steps. Stop does not wait for the old thread to end, so the old and new workers
    // may briefly overlap.
    public synchronized void startSyncActionLog() {
        stopSyncActionLog();
        syncActionLog = new SyncActionLog(activity, db, userID, authToken);
        threadSyncActionLog = new Thread(syncActionLog);
        threadSyncActionLog.start();
	}

	private synchronized void stopSyncActionLog() {
	    // The thread field is assigned in the same synchronized start call as the worker, so a
	    // non-null worker implies a non-null thread here.
	    if (syncActionLog != null) {
	        syncActionLog.shutdown();
            // Interrupting breaks the thread out of any blocking sleep or wait after shutdown has
            // been requested.
            threadSyncActionLog.interrupt();
        }
    }

    public synchronized void startSyncSession() {
        stopSyncSession();
        syncSession = new SyncSession(activity, authToken);
        threadSyncSession = new Thread(syncSession);
        threadSyncSession.start();
    }

    private synchronized void stopSyncSession() {
        if (syncSession != null) {
            syncSession.shutdown();
            threadSyncSession.interrupt();
        }
    }

    public synchronized void startSyncCaseDetails() {
		stopSyncCaseDetails();
		syncCaseDetails = new SyncCaseDetails(activity, db, authToken);
		threadSyncCaseDetails = new Thread(syncCaseDetails);
		threadSyncCaseDetails.start();
	}

	private synchronized void stopSyncCaseDetails() {
	    if (syncCaseDetails != null) {
	        syncCaseDetails.shutdown();
            threadSyncCaseDetails.interrupt();
        }
    }

    public synchronized void startSyncCheckin() {
        stopSyncCheckin();
        syncCheckin = new SyncCheckin(activity, db, authToken, userID);
        threadSyncCheckin = new Thread(syncCheckin);
        threadSyncCheckin.start();
    }

    private synchronized void stopSyncCheckin() {
        if (syncCheckin != null) {
            syncCheckin.shutdown();
            threadSyncCheckin.interrupt();
        }
    }

    public synchronized void startSyncForm() {
        stopSyncForm();
        syncForm = new SyncForm(activity, db, userID, authToken);
        threadSyncForm = new Thread(syncForm);
        threadSyncForm.start();
    }

    private synchronized void stopSyncForm() {
        if (syncForm != null) {
            syncForm.shutdown();
            threadSyncForm.interrupt();
        }
    }

    public synchronized void startSyncPatientsAndCases() {
        stopSyncPatientsAndCases();
        // The worker reports deletions and changes through this callback, which forwards them
        // unchanged to the UI update below.
        syncPatientsAndCases = new SyncPatientsAndCases(userID, authToken, db, new SyncPatientsAndCases.SyncPatient() {
            @Override
            public void patientsAndCasesChangedCallback(final List<Long> deletedPatientIds, final List<Long> deletedCaseIds, final Map<String, String> changingCasesLookup, final Map<String, String> changingPatientsLookup) {
                updateUIForPatientAndCaseChanges(deletedPatientIds, deletedCaseIds, changingCasesLookup, changingPatientsLookup);
            }
        },activity);
        threadSyncPatientsAndCases = new Thread(syncPatientsAndCases);
        threadSyncPatientsAndCases.start();
    }

    private synchronized void stopSyncPatientsAndCases() {
        if (syncPatientsAndCases != null) {
            syncPatientsAndCases.shutdown();
            threadSyncPatientsAndCases.interrupt();
        }
    }

    public synchronized void startSyncCheckins() {
        stopSyncCheckins();
        syncCheckins = new SyncCheckins(userID, authToken, db, activity);
        threadSyncCheckins = new Thread(syncCheckins);
        threadSyncCheckins.start();
    }

    private synchronized void stopSyncCheckins() {
        if (syncCheckins != null) {
            syncCheckins.shutdown();
            threadSyncCheckins.interrupt();
        }
    }

    // Builds an update with no deletions and a case lookup mapping the id to itself, so the UI
    // pass only refreshes. Example: caseId 42 gives {"42":"42"}; if Utils.caseId is 42, the value
    // check matches and the single-case screen updates.
    public void updateUIForCaseChange(long caseId) {
        ArrayList<Long> deletedPatientIds = new ArrayList<>();
        ArrayList<Long> deletedCaseIds = new ArrayList<>();
        Map<String, String> changingPatientsLookup = new HashMap<>();
        Map<String, String> changingCasesLookup = new HashMap<>();
        changingCasesLookup.put(String.valueOf(caseId), String.valueOf(caseId));
        updateUIForPatientAndCaseChanges(deletedPatientIds, deletedCaseIds, changingCasesLookup, changingPatientsLookup);
    }

    private void updateUIForPatientAndCaseChanges(final List<Long> deletedPatientIds, final List<Long> deletedCaseIds, final Map<String, String> changingCasesLookup, final Map<String, String> changingPatientsLookup) {

        // Finishing and refreshing activities must happen on the main thread. This uses the
        // activity stored by initialize, so it fails if initialize was never called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NOTE - calling PatientListActivity - method call is checked for null
                if (PatientListActivity.patientListActivity != null) {
                    Utils.logBreadcrumb("SyncManager - change callback: PatientListActivity#notifyPatientListNeedsUpdate");
                    PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate();
                }
                if (CaseListActivity.patienIdOnCaseListActivity != null) {
                    // contains compares with equals, so the open patient id must equal a deleted
                    // id in both type and value.
                    if (deletedPatientIds.contains(CaseListActivity.patienIdOnCaseListActivity)) {
                        if (CaseListActivity.caseListActivity != null) {
                            Utils.logBreadcrumb("SyncManager - change callback: finishing case list activity");
                            CaseListActivity.caseListActivity.finish();
                        }
                    }
                }
                // Utils.caseId serves here as the case shown on the single-case screen.
                if (Utils.caseId != null) {
                    if (deletedCaseIds.contains(Utils.caseId)) {
                        if (SingleCaseActivity.singleCaseActivity != null) {
                            Utils.logBreadcrumb("SyncManager - change callback: finishing single case list activity");
                            SingleCaseActivity.singleCaseActivity.finish();
                        }
                    }
                }
                if (PhotoActivity.caseIdInPhotoactivity != null) {
                    if (PhotoActivity.photoActivity != null) {
                        if (deletedCaseIds.contains(PhotoActivity.caseIdInPhotoactivity)) {
                            Utils.logBreadcrumb("SyncManager - change callback: finishing photo activity");
                            PhotoActivity.photoActivity.finish();
                        }
                    }
                }
                if (CameraActivity.caseIdOnCameraActivity != null) {
                    if (deletedCaseIds.contains(CameraActivity.caseIdOnCameraActivity)) {
                        if (CameraActivity.cameraActivity != null) {
                            Utils.logBreadcrumb("SyncManager - change callback: finishing camera activity");
                            // The camera screen is the only one reported to Bugsnag, as a warning
                            // carrying the case id and all deleted ids, before it is finished.
                            Bugsnag.notify(new ActiveCaseDeletedBySyncError(CameraActivity.caseIdOnCameraActivity, deletedCaseIds), Severity.WARNING);
                            CameraActivity.cameraActivity.finish();
                        }
                    }
                }
                if (CheckinHistoryActivity.caseIdOnCheckinHistory != null) {
                    if (deletedCaseIds.contains(CheckinHistoryActivity.caseIdOnCheckinHistory)) {
                        if (CheckinHistoryActivity.checkinHistoryActivity != null) {
                            Utils.logBreadcrumb("SyncManager - change callback: finishing checkin history activity");
                            CheckinHistoryActivity.checkinHistoryActivity.finish();
                        }
                    }
                }

                if (CaseNotesActivity.caseNotesActivity != null && CaseNotesActivity.caseIdOnCaseNotes != null) {
                    if (deletedCaseIds.contains(CaseNotesActivity.caseIdOnCaseNotes)) {
                        Utils.logBreadcrumb("SyncManager - change callback: finishing case notesactivity");
                        CaseNotesActivity.caseNotesActivity.finish();
                    }
                }

                if (GalleryActivity.galleryActivity != null && GalleryActivity.caseIdGalleryActivity != null) {
                    if (deletedCaseIds.contains(GalleryActivity.caseIdGalleryActivity)) {
                        Utils.logBreadcrumb("SyncManager - change callback: finishing gallery activity");
                        GalleryActivity.galleryActivity.finish();
                    }
                }

                // Runs whenever a case list is open, independent of the deletion checks above.
                if (CaseListActivity.caseListActivity != null && CaseListActivity.patienIdOnCaseListActivity != null) {
                    Utils.logBreadcrumb("SyncManager - change callback: reloading case list");
                    CaseListActivity.caseListActivity.reloadCaseList();
                }

                // NOTE - calling CaseListActivity - method call is checked for null
                if (CaseListActivity.caseListActivity != null && CaseListActivity.patienIdOnCaseListActivity != null) {
                    String SyncTokentoUse = null;
                    // The lookup is first matched on its values, which update the list by patient
                    // id; failing that, the open id is matched as a key and the mapped value is
                    // passed. Example: {"tmp":"7"} with patient 7 open passes "7"; {"7":"abc"}
                    // passes "abc".
                    if (changingPatientsLookup.values().contains(String.valueOf(CaseListActivity.patienIdOnCaseListActivity))) {
                        Utils.logBreadcrumb("SyncManager - change callback: updating patients and cases on case list (patientId) - " + CaseListActivity.patienIdOnCaseListActivity);
                        CaseListActivity.caseListActivity.updateAllPatientAndCase(String.valueOf(CaseListActivity.patienIdOnCaseListActivity));
                    } else if (changingPatientsLookup.containsKey(String.valueOf(CaseListActivity.patienIdOnCaseListActivity))) {
                        SyncTokentoUse = changingPatientsLookup.get(String.valueOf(CaseListActivity.patienIdOnCaseListActivity));
                        Utils.logBreadcrumb("SyncManager - change callback: updating patients and cases on case list (syncToken) - " + SyncTokentoUse);
                        CaseListActivity.caseListActivity.updateAllPatientAndCase(SyncTokentoUse);
                    }
                }

                // NOTE - calling SingleCaseActivity - method call is checked for null
                if (SingleCaseActivity.singleCaseActivity != null) {
                    String SyncTokentoUse = null;
                    // Both branches call updateCase() with no argument, so the looked-up value
                    // only reaches the breadcrumb. If Utils.caseId is null, String.valueOf yields
                    // the string "null" for the comparison.
                    if (changingCasesLookup.values().contains(String.valueOf(Utils.caseId))) {
                        Utils.logBreadcrumb("SyncManager - change callback: singleCaseActivity#updateCase (Utils.caseId)" + Utils.caseId);
                        SingleCaseActivity.singleCaseActivity.updateCase();
                    } else if (changingCasesLookup.containsKey(String.valueOf(Utils.caseId))) {
                        SyncTokentoUse = changingCasesLookup.get(String.valueOf(Utils.caseId));
                        Utils.logBreadcrumb("SyncManager - change callback: singleCaseActivity#updateCase (caseIdFromSyncToken)" + SyncTokentoUse);
                        SingleCaseActivity.singleCaseActivity.updateCase();
                    }

                }

            }
        });
    }

    // Throttles progress posts to one per 100 ms; calls inside the window are dropped, not queued.
    // Example: calls at 0, 50 and 120 ms post the first and third, because the timestamp starts at
    // 0.
    private final long minUpdateInterval = 100;
    private long progressLastUIUpdate = 0;

    public void setProgressCurrent(final int progress) {
        if (System.currentTimeMillis() - progressLastUIUpdate > minUpdateInterval) {
            progressLastUIUpdate = System.currentTimeMillis();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SyncUtils.updateSyncProgress(progress);
                }
            });
        }
    }

    // Calls the patient list's methods directly on the caller's thread, not through runOnUiThread.
    // A NullPointerException is reported to Bugsnag as a warning instead of propagating.
    public void updateSyncButtons() {
        try {
            if (PatientListActivity.patientListActivity != null) {
                if (isSyncingPatientsAndCases()) {
                    PatientListActivity.patientListActivity.setSyncing();
                } else {
                    PatientListActivity.patientListActivity.setSyncingComplete();
                }
            }
        } catch (NullPointerException e) {
            Bugsnag.notify(e, Severity.WARNING);
        }
    }

    private long lastUIPatientsUpdate = 0;

    // force skips the 5-second window and leaves the timestamp unchanged. Example: a non-forced
    // call at 3 s after the last one is ignored, while a forced call then still refreshes.
    public void updateUIPatients(boolean force) {
        if (force) {
            updatePatientList();
        } else if (System.currentTimeMillis() - lastUIPatientsUpdate > 5000) {
            lastUIPatientsUpdate = System.currentTimeMillis();
            updatePatientList();
        }
    }

    private void updatePatientList() {
        if (PatientListActivity.patientListActivity != null) {
            // Posts to the patient list's own UI thread, and the null check is repeated inside
            // because the static field may be cleared before the runnable runs.
            PatientListActivity.patientListActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PatientListActivity.patientListActivity != null) {
                        PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate();
                    }
                }
            });
        }
    }

}
