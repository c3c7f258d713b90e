/*
 * Represents one pending navigation request, such as opening a patient, a case, case notes, a
 * gallery or a check-in step, and replays it against whichever screen is in front. An instance is
 * built from a link path, a stored Realm record or an entity. Then process routes three check-in
 * values to processCheckin and everything else to processAction. Both read static "current screen"
 * fields on HomeActivity and the other activities, write shared Utils globals through
 * setupGlobals, and either launch the next screen or persist the action with RealmUtils when the
 * app is not ready or a different user is logged in. shouldProcess and reloadAuthorizedData
 * refresh the existence flags from the SQLite helper before a replay.
 */
package com.prirenia.doctorassistant.model;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.AdditionalCommentsActivity;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.CaseNotesActivity;
import com.prirenia.doctorassistant.activities.GalleryActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.activities.PhotoActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.activities.SupportingMediaActivity;
import com.prirenia.doctorassistant.asynctasks.SyncCaseTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.realm.NotifyScheduledActionRealmObject;
import com.prirenia.doctorassistant.model.realm.ScheduledActionRealmObject;
import com.prirenia.doctorassistant.utils.LocalBroadcastUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Implementing Serializable lets a whole instance be stored as a single value, for example in an
 * Intent or Bundle extra.
 */
public class ScheduledAction implements Serializable {
	public static final String RESTORE_TEST_TAG = "restore_test_tag";
	/**
	 * Action values that isCheckinRestore treats as check-in restores. "checkin_reminder" and
	 * "checkin_start" are routed to processCheckin by process but are not listed here, so
	 * shouldProcess still applies the age limit to them.
	 */
	public static final String[] CHECKIN_ACTION_TYPES = { "checkin", "checkin_camera_smart_photo", "checkin_camera_normal_photo", "checkin_form", "checkin_supporting_media" };

	/**
	 * Drives dispatch. Values handled in this class include "case", "patient", "case_notes",
	 * "gallery" and the check-in values.
	 */
	private String action;
	/**
	 * Passed to GalleryActivity.getLaunchIntent when the action is "gallery".
	 */
	private String reference;
	private String title;
	private String checkinScheduleDescription;
	private String subTitle;
	/**
	 * The IDs are boxed so that null means "not set". processable rejects an action only when both
	 * caseId and patientId are null.
	 */
	private Long caseId;
	private Long questionSetID;
	private Long userID;
	private Long patientId;
	/**
	 * When true, process marks a state restore as in progress in StateManager, and several
	 * launched intents carry a STATE_RESTORE extra.
	 */
	private boolean stateRestore = false;
	/**
	 * Both existence flags are recomputed by reloadAuthorizedData from the local database.
	 */
	private boolean caseExists = false;
	private boolean patientExists = false;
	/**
	 * The moment the action was stored. shouldProcess measures the action's age from it.
	 */
	private Date storedTime;
	/**
	 * Set by processable after it shows a "not found" toast.
	 */
	private boolean errorMessageDisplayed = false;


	public ScheduledAction() {

	}

	public ScheduledAction(long id, Long userID) {
		action = "case";
		caseId = id;
		this.userID = userID;
	}

	public ScheduledAction(Case caseEntity, Long userID) {
		action = "case";
		caseId = caseEntity.getCaseID();
		this.userID = userID;
	}

	public ScheduledAction(Patient patient, Long userID) {
		action = "patient";
		patientId = patient.getPatientID();
		this.userID = userID;
	}

	/**
	 * Copies every persisted field. errorMessageDisplayed is not stored on the Realm object, so it
	 * starts out false.
	 */
	public ScheduledAction(NotifyScheduledActionRealmObject obj) {
		this.action = obj.getAction();
		this.caseId = obj.getCaseId();
		this.patientId = obj.getPatientId();
		this.reference = obj.getReference();
		this.title = obj.getTitle();
		this.checkinScheduleDescription = obj.getCheckinScheduleDescription();
		this.subTitle = obj.getSubTitle();
		this.questionSetID = obj.getQuestionSetID();
		this.stateRestore = obj.isStateRestore();
		this.caseExists = obj.isCaseExists();
		this.patientExists = obj.isPatientExists();
		this.userID = obj.getUserID();
		this.storedTime = obj.getStoredTime();
	}

	/**
	 * Same field-by-field copy as the notify variant above.
	 */
	public ScheduledAction(ScheduledActionRealmObject obj) {
		this.action = obj.getAction();
		this.caseId = obj.getCaseId();
		this.patientId = obj.getPatientId();
		this.reference = obj.getReference();
		this.title = obj.getTitle();
		this.checkinScheduleDescription = obj.getCheckinScheduleDescription();
		this.subTitle = obj.getSubTitle();
		this.questionSetID = obj.getQuestionSetID();
		this.stateRestore = obj.isStateRestore();
		this.caseExists = obj.isCaseExists();
		this.patientExists = obj.isPatientExists();
		this.userID = obj.getUserID();
		this.storedTime = obj.getStoredTime();
	}


	public ScheduledAction(String action) {
		this.action = action;
	}

	/**
	 * Parses a link path. For example, action "case" with "//42/case_notes" becomes caseId 42 with
	 * action "case_notes", and action "patient" with "7" gives patientId 7. Actions other than
	 * these two ignore the query. A non-numeric or empty first segment makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public ScheduledAction(String action, String query) {
		this.action = action;
		// Stripping leading slashes keeps parts[0] as the ID rather than an empty string.
		query = query.replaceAll("^/+", "");
		String[] parts = query.split("/");

		if (action.equals("patient")) {
			if (parts.length > 0)
				patientId = Long.parseLong(parts[0]);
		} else if (action.equals("case")) {
			if (parts.length > 0) {
				caseId = Long.parseLong(parts[0]);
				// For case links, a second path segment replaces "case" as the action.
				if (parts.length > 1)
					this.action = parts[1];
			}
		}
	}

	public Date getStoredTime() {
		return storedTime;
	}

	public String getCheckinScheduleDescription() {
		return checkinScheduleDescription;
	}

	public void setCheckinScheduleDescription(String checkinScheduleDescription) {
		this.checkinScheduleDescription = checkinScheduleDescription;
	}


	public void setStoredTime(Date storedTime) {
		this.storedTime = storedTime;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getReference() {
		return reference;
	}

	public boolean isCaseExists() {
		return caseExists;
	}

	public boolean isPatientExists() {
		return patientExists;
	}

	/**
	 * Uses exact, case-sensitive string matching against CHECKIN_ACTION_TYPES.
	 */
	public boolean isCheckinRestore() {
		for (String checkingType : CHECKIN_ACTION_TYPES) {
			if (action.equals(checkingType))
				return true;
		}
		return false;
	}

	/**
	 * Checks run in order: user match, age limit, database reload, case existence, then an active
	 * check-in. The user check has to come before reloadAuthorizedData because that reload
	 * rewrites userID.
	 */
	public boolean shouldProcess(HealoSQLiteHelper db) {
		if (getUserID() != Utils.currentUser.getID()) {
			return false;
		}

		if (!isCheckinRestore() && storedTime != null) {
			long now = (new Date()).getTime();
			// The millisecond difference is truncated by integer division. An age of 120 min 59 s
			// yields 120 and passes, while 121 minutes fails.
			long minutes = (now - storedTime.getTime()) / 1000 / 60;
			if (minutes > 120) {
				return false;
			}
		}

		reloadAuthorizedData(db);
		// A case action whose case is missing locally is dropped. Patient existence is not checked
		// here.
		if (caseId != null && !caseExists) return false;
		if (isCheckinRestore() && db.getCurrentCheckin() == null) return false;
		return true;
	}

	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * Overwrites the IDs, the owning user and the display text with the case's values.
	 */
	public void setCase(Case caseEntity) {
		caseId = caseEntity.getCaseID();
		patientId = caseEntity.getPatientID();
		userID = caseEntity.getUserID();
		title = caseEntity.getTitle();
		subTitle = caseEntity.getSubTitle();
		checkinScheduleDescription = caseEntity.getCheckinScheduleDescription();
		questionSetID = caseEntity.getQuestionSetID();
	}

	/**
	 * Leaves userID unchanged when no user is logged in.
	 */
	private void updateUserId(){
		if(Utils.currentUser != null) userID = Utils.currentUser.getID();
	}

	/**
	 * Each flag is reset to false before its lookup, so an old true value cannot survive a failed
	 * lookup. updateUserId runs first, so when the case is found, setCase leaves the case's own
	 * user ID in userID. A found case also replaces patientId, so the patient check that follows
	 * looks up that case's patient.
	 */
	public void reloadAuthorizedData(HealoSQLiteHelper db){
		updateUserId();

		if (caseId != null) {
			caseExists = false;
			Case caseEntity = db.getCase(caseId);
			if (caseEntity != null) {
				caseExists = true;
				setCase(caseEntity);
				setPatientId(caseEntity.getPatientID());
			}
		}
		if (patientId != null) {
			patientExists = false;
			if (db.getPatient(patientId) != null)
				patientExists = true;
		}
	}



	public Long getQuestionSetID() {
		return questionSetID;
	}

	public Long getPatientId() {
		return patientId;
	}

	public void setPatientId(Long patientId) {
		this.patientId = patientId;
	}


	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}


	public Long getCaseId() {
		return caseId;
	}

	public void setCaseId(Long caseId) {
		this.caseId = caseId;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Database lookups happen only while logged in with a current user. Otherwise the action
	 * counts as processable, so processAction can store it for later. When caseId is set, the
	 * patient is not checked.
	 */
	private boolean processable(Activity activity) {
		if (caseId == null && patientId == null)
			return false;

		if (HomeActivity.isLogin && Utils.currentUser != null) {

			if (caseId != null) {
				HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(activity);
				if (db.getCase(caseId) == null) {
					Toast.makeText(activity, "Case #" + caseId + " not found", Toast.LENGTH_LONG).show();
					setErrorMessageDisplayed(true);
					return false;
				}
			} else if (patientId != null) {
				HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(activity);
				if (db.getPatient(patientId) == null) {
					Toast.makeText(activity, "Patient #" + patientId + " not found", Toast.LENGTH_SHORT).show();
					setErrorMessageDisplayed(true);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * @return true if action was successfully processed
	 */
	public boolean process(Activity activity) {
		// Returns false without routing when processable rejects the action.
		if (!processable(activity))
			return false;

		// Calling updateUserId after the reload puts the current user's ID back into userID,
		// because setCase inside the reload copies the case owner's ID.
		if (caseId != null && HomeActivity.homeActivity != null && HomeActivity.isLogin && Utils.currentUser != null) {
			reloadAuthorizedData(HealoSQLiteHelper.getHelper(activity));
			updateUserId();
		}

		// Marked before routing, so the flag is set whichever branch follows.
		if (isStateRestore()) StateManager.getInstance().setStateRestoreInProgress();

		// Only these three values take the check-in path. Other "checkin_*" values go through
		// processAction's screen blocks.
		if (action.equals("checkin") || action.equals("checkin_reminder") || action.equals("checkin_start"))
			return processCheckin(activity);
		
		return processAction(activity);
	}

	/**
	 * While ready and logged in, this works through if-blocks keyed on
	 * HomeActivity.currentActivity, each also requiring that screen's static instance. The
	 * supporting media, camera and photo blocks do not return, so later blocks are still
	 * evaluated. The single case and case list blocks can finish their screen and recurse one
	 * level up. When not ready, the action is stored and true is returned.
	 */
	private boolean processAction(Activity activity) {
		HomeActivity home = HomeActivity.homeActivity;
		if (home != null && HomeActivity.isLogin && Utils.currentUser != null) {
			if (Utils.currentUser.getID() != getUserID()) {
				// A different user's action is saved under its own user ID for later, and nothing
				// is launched.
				RealmUtils.saveScheduledActionToProcess(userID, this);
				return false;
			}

			// Captured before setupGlobals overwrites Utils.caseId, so the single case block can
			// compare against the case that was open.
			Long openCaseId = Utils.caseId;
			setupGlobals();

			String currentActivityString = HomeActivity.currentActivity;
			Intent intent = null;
			boolean intentStarted = false;

			if ("SupportingMediaActivity".equals(currentActivityString) && SupportingMediaActivity.supportingMediaActivity != null) {
				Log.d(RESTORE_TEST_TAG, "Restoring FormActivity from SupportingMediaActivity. action:" + action + ", currentActivityString:" + currentActivityString);
				// Reads the form through Utils.questionSetId, which setupGlobals has just set from
				// this action.
				Utils.startCheckinForm(activity, Utils.getQuestionSetFromCache(Utils.questionSetId).getForm(), AdditionalCommentsActivity.class, false);
				intentStarted = true;
			}

			// With supporting media enabled, SupportingMediaActivity is launched only if it is not
			// already running. If it is already running, this block launches nothing.
			if ("CameraActivity".equals(currentActivityString) && CameraActivity.cameraActivity != null) {
				if (Utils.preferences.isSupportingMediaEnabled()) {
					if (SupportingMediaActivity.supportingMediaActivity == null) {
						// Supporting media not started yet
						Log.d(RESTORE_TEST_TAG, "Restoring SupportingMediaActivity from CameraActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = SupportingMediaActivity.getLaunchIntent(activity);
						if (intent != null) {
							if (stateRestore) {
								intent.putExtra("STATE_RESTORE", true);
							}
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
							intentStarted = true;
						}
					}
				} else {
					Log.d(RESTORE_TEST_TAG, "Restoring FormActivity from SupportingMediaActivity. action:" + action + ", currentActivityString:" + currentActivityString);
					Utils.startCheckinForm(activity, Utils.getQuestionSetFromCache(Utils.questionSetId).getForm(), AdditionalCommentsActivity.class, false);
					intentStarted = true;
				}

			}

			// Only the three check-in values below build an intent. The form intent is built only
			// if the current case exists locally.
			if ("PhotoActivity".equals(currentActivityString) && PhotoActivity.photoActivity != null) {
				switch (action) {
					case "checkin_form":
						HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(activity);
						Case caseRecord = db.getCase(Utils.caseId);
						if (caseRecord != null) {
							Log.d(RESTORE_TEST_TAG, "Restoring Form. action:" + action + ", currentActivity:" + activity.getClass().getSimpleName());
							intent = Utils.createFormIntent(activity, Utils.getQuestionSetFromCache(Utils.questionSetId).getForm(), AdditionalCommentsActivity.class, false);
						}
						break;
					case "checkin_camera_smart_photo":
						Log.d(RESTORE_TEST_TAG, "Restoring Camera smart from PhotoActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = CameraActivity.getLaunchIntentPrimaryPhoto(activity, true);
						break;
					case "checkin_camera_normal_photo":
						Log.d(RESTORE_TEST_TAG, "Restoring Camera normal from PhotoActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = CameraActivity.getLaunchIntentPrimaryPhoto(activity, false);
						break;
				}
				if (intent != null) {
					if (stateRestore) {
						intent.putExtra("STATE_RESTORE", true);
					}
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
					intentStarted = true;
				}
			}


			// If a different case is open, the screen is finished and the action is replayed as if
			// CaseListActivity were current. The recursion ends because currentActivity moves from
			// single case to case list to patient list, and the patient list block always returns.
			if ("SingleCaseActivity".equals(currentActivityString) && SingleCaseActivity.singleCaseActivity != null) {
				if (getCaseId() == null || !getCaseId().equals(openCaseId)) {
					Log.d(RESTORE_TEST_TAG, "Restoring failed from SingleCaseActivity. action:" + action + ", currentActivityString:" + currentActivityString);
					SingleCaseActivity.singleCaseActivity.finish();
					HomeActivity.currentActivity = "CaseListActivity";
					if (CaseListActivity.caseListActivity != null) {
						processAction(CaseListActivity.caseListActivity);
						return true;
					}
					return false;
				}
				// "case_notes" returns at once. "gallery" and "case" fall through, and because
				// currentActivity is still the single case screen, the remaining path ends at
				// processActionIfAtDestination.
				switch (action) {
					case "case_notes":
						Log.d(RESTORE_TEST_TAG, "Restoring CaseNotes from SingleCaseActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = CaseNotesActivity.getLaunchIntent(activity, true, isStateRestore());
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
						return true;
					case "gallery":
						Log.d(RESTORE_TEST_TAG, "Restoring GalleryActivity from PatientListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = GalleryActivity.getLaunchIntent(activity, reference, true, isStateRestore());
						activity.startActivity(intent);
						intentStarted = true;
						break;
					case "case":
						new SyncCaseTask(String.valueOf(caseId), HealoSQLiteHelper.getHelper(activity)).execute();
						break;
				}
			}

			if ("CaseListActivity".equals(currentActivityString) && CaseListActivity.caseListActivity != null) {
				// && binds tighter than ||, so this falls back to the patient list when the action
				// is neither "case" nor "case_notes", or when the patient differs. For example,
				// "gallery" on the case list is replayed from PatientListActivity, which opens the
				// gallery directly.
				if (!action.equals("case") && !action.equals("case_notes") || getPatientId().longValue() != CaseListActivity.patienIdOnCaseListActivity.longValue()) {
					Log.d(RESTORE_TEST_TAG, "Restoring failed from CaseListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
					activity.finish();
					HomeActivity.currentActivity = "PatientListActivity";
					if (PatientListActivity.patientListActivity != null) {
						processAction(PatientListActivity.patientListActivity);
						return true;
					}
					return false;
				}
				switch (action) {
					case "case":
						Log.d(RESTORE_TEST_TAG, "Restoring SingleCaseActivity from CaseListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = SingleCaseActivity.getLaunchIntent(activity);
						break;
					case "case_notes":
						Log.d(RESTORE_TEST_TAG, "Restoring CaseNotes from CaseListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						intent = CaseNotesActivity.getLaunchIntent(activity, true, isStateRestore());
						break;
				}
				// Returns true as soon as an intent is launched. Otherwise it returns whatever an
				// earlier block set in intentStarted.
				if (intent != null) {
					activity.startActivity(intent);
					return true;
				}
				activity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
				return intentStarted;
			}

			if ("PatientListActivity".equals(currentActivityString) && PatientListActivity.patientListActivity != null) {
				Patient patient = null;
				// For "case", the action is stored again and false is returned even though
				// CaseListActivity is launched. For "patient", "case_notes" and "gallery", true is
				// returned.
				switch (action) {
					case "case":
						HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(activity);
						Case caseEntity = db.getCase(caseId);
						if (caseEntity != null) {
							patient = db.getPatient(caseEntity.getPatientID());
							RealmUtils.saveScheduledActionToProcess(getUserID(), this);
						}
						break;
					case "patient":
						patient = HealoSQLiteHelper.getHelper(activity).getPatient(patientId);
						if (patient != null) {
							intentStarted = true;
						}
						break;
					// A case's notes or gallery (a push or link) opens straight from the list.
					case "case_notes":
						Log.d(RESTORE_TEST_TAG, "Restoring CaseNotes from PatientListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						activity.startActivity(CaseNotesActivity.getLaunchIntent(activity, true, isStateRestore()));
						return true;
					case "gallery":
						Log.d(RESTORE_TEST_TAG, "Restoring GalleryActivity from PatientListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
						activity.startActivity(GalleryActivity.getLaunchIntent(activity, reference, true, isStateRestore()));
						return true;
				}
				// The resolved patient is handed to CaseListActivity together with
				// LAUNCHED_EXTERNALLY, and STATE_RESTORE is added only when restoring.
				if (patient != null) {
					Log.d(RESTORE_TEST_TAG, "Restoring CaseListActivity from PatientListActivity. action:" + action + ", currentActivityString:" + currentActivityString);
					intent = new Intent(activity, CaseListActivity.class);
					intent.putExtra("LAUNCHED_EXTERNALLY", true);
					intent.putExtra("PATIENT", patient);
					if (isStateRestore()) intent.putExtra("STATE_RESTORE", true);
					activity.startActivity(intent);
				}
				return intentStarted;
			}

			// No known screen matched, so the action tries an in-place update. That result is not
			// returned, only intentStarted.
			processActionIfAtDestination(activity);
			return intentStarted;

		} else {
			// Reached when there is no HomeActivity, no login or no current user. HomeActivity is
			// recovered, the action is persisted for later, and true is returned.
			System.out.println("Storing event for offline processing - app was dead before");
			StateManager.getInstance().recoverHomeActivity(activity);
			RealmUtils.saveScheduledActionToProcess(userID, this);
			return true;
		}
	}

	/**
	 * There are three states. With no HomeActivity, it is recovered and the action is saved. While
	 * logged in as the action's user, the step is handled at once. With a HomeActivity but no
	 * login, HomeActivity is finished, recovered and the action is saved. Every path except the
	 * handled one returns false, including a login by a different user, which saves nothing.
	 */
	private boolean processCheckin(Activity activity) {
		System.out.println("Processing scheduled event");
		// Read before setupGlobals replaces Utils.caseId with this action's case.
		Long openCaseId = Utils.caseId;
		setupGlobals();
		if (HomeActivity.homeActivity == null) {
			// App is dead
			System.out.println("Storing event for offline processing - app was dead before");
			Log.d(RESTORE_TEST_TAG, "Restoring HomeActivity from processCheckin. action:" + action + ", processingActivity:" + activity.getClass().getSimpleName());
			StateManager.getInstance().recoverHomeActivity(activity, this);
			RealmUtils.saveScheduledActionToProcess(userID, this);
		} else if (HomeActivity.isLogin) {
			System.out.println("notify when app turn on and has user login");
			if (Utils.currentUser.getID() == getUserID()) {
				System.out.println("current login equal user for notify reminder checkin");
				return handleCheckinStartOrReminder(openCaseId);
			}
			System.out.println("current login # user for notify reminder checkin");
		} else {
			System.out.println("Storing event for offline processing");
			HomeActivity.homeActivity.finish();
			StateManager.getInstance().recoverHomeActivity(activity, this);
			RealmUtils.saveScheduledActionToProcess(userID, this);
		}
		return false;
	}

	/**
	 * Walks up the screen stack in the same way as processAction. It finishes a single case or
	 * case list screen that shows another case or patient, then recurses with the next screen
	 * name. Every launch or broadcast in these three branches returns false. Only a
	 * "checkin_reminder" for the open case falls through to the foreground dialog logic below.
	 */
	private boolean handleCheckinStartOrReminder(Long openCaseId) {
		if ("SingleCaseActivity".equals(HomeActivity.currentActivity)) { // Now on single case activity
			if (getCaseId().longValue() != openCaseId.longValue()) {
				System.out.println("Notification processing on case list for different patient");
				SingleCaseActivity.singleCaseActivity.finish();
				HomeActivity.currentActivity = "CaseListActivity";
				return handleCheckinStartOrReminder(openCaseId);
			} else {
				System.out.println("Notification processing on single case activity for this case");
				if (action.equals("checkin_reminder")) {
					Log.d("ScheduledAction", "Checkin reminder notification - displaying reminder on single case activity");
					// Show notification dialog on this case
				} else {
					Log.d("ScheduledAction", "Checkin reminder notification - starting checkin on single case activity");
					// Starting a check-in for the open case is delegated to a local broadcast
					// carrying the case ID as text.
					LocalBroadcastUtils.broadcastStartCheckin(String.valueOf(getCaseId()));
					return false;
				}
			}
		} else if ("CaseListActivity".equals(HomeActivity.currentActivity)) { // List of cases activity
			if (getPatientId().longValue() == CaseListActivity.patienIdOnCaseListActivity.longValue()) {
				System.out.println("Notification processing on case list for this patient");
				// Records "CaseListActivity" as the check-in's origin before PhotoActivity opens
				// with "FROM_LIST_CASE".
				RealmUtils.saveToCheckinClassName("CaseListActivity");
				CaseListActivity.caseListActivity.startActivity(PhotoActivity.getLaunchIntent(CaseListActivity.caseListActivity, "FROM_LIST_CASE"));
				CaseListActivity.caseListActivity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
				return false;
			} else {
				System.out.println("Notification processing on case list for different patient");
				CaseListActivity.caseListActivity.finish();
				HomeActivity.currentActivity = "PatientListActivity";
				return handleCheckinStartOrReminder(openCaseId);
			}
		} else if ("PatientListActivity".equals(HomeActivity.currentActivity)) { // Now on patient list activity
			// From the patient list, the single case screen is opened with "FROM_LIST_CASE",
			// without comparing patients.
			PatientListActivity.patientListActivity.startActivity(SingleCaseActivity.getLaunchIntent(PatientListActivity.patientListActivity, "FROM_LIST_CASE"));
			PatientListActivity.patientListActivity.overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
			return false;
		}

		// The check-in dialog is only shown while the application is in the foreground
		if (!HealogramLifecycleHandler.isApplicationInForeground())
			return false;

		// The boolean passed to the broadcast is true for screens outside the check-in flow and
		// false for screens within it. Any other screen, or no screen, yields false.
		if (HomeActivity.currentActivity != null) switch (HomeActivity.currentActivity) {
			case "SettingsActivity":
			case "GalleryActivity":
			case "CaseNotesActivity":
			case "CheckinHistoryActivity":
				// Broadcast so the current screen shows the check-in dialog
				LocalBroadcastUtils.broadcastScheduledActionNotifyDialog(this, true);
				return true;
			case "PhotoActivity":
			case "CameraActivity":
			case "SingleCaseActivity":
			case "FormActivity":
			case "AdditionalCommentsActivity":
				// Broadcast so the current check-in screen shows the dialog
				LocalBroadcastUtils.broadcastScheduledActionNotifyDialog(this, false);
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * True only for a "case_notes" action by the current user while CaseNotesActivity shows the
	 * same case ID.
	 */
	private boolean isAtDestination() {
		if (HomeActivity.homeActivity != null && HomeActivity.isLogin) {
			if (Utils.currentUser.getID() != getUserID())
				return false;

			if (action.equals("case_notes") && "CaseNotesActivity".equals(HomeActivity.currentActivity)) {
				return CaseNotesActivity.caseIdOnCaseNotes.equals(caseId);
			}
		}
		return false;
	}

	/**
	 * At the destination, the notes screen is asked to fetch new notes. If the app is in the
	 * background, CaseNotesActivity is also launched so it comes forward.
	 */
	public boolean processActionIfAtDestination(Activity activity) {
		boolean actionProcessed = false;
		if (isAtDestination()) {
			switch (action) {
				case "case_notes":
					CaseNotesActivity.caseNotesActivity.requestNewCaseNotes();
					actionProcessed = true;
					break;
			}
			if (actionProcessed) {
				if (!HealogramLifecycleHandler.isApplicationInForeground()) {
					activity.startActivity(CaseNotesActivity.getLaunchIntent(activity));
				}
			}
		}
		return actionProcessed;
	}

	/**
	 * Writes the static Utils values that the screens launched next read, such as the question set
	 * used by the form branches.
	 */
	private void setupGlobals() {
		Utils.questionSetId = getQuestionSetID();
		Log.d("OVERLAY_PROBLEM", "ScheduledAction setupGlobals SET Utils.caseId:" + getCaseId());
		Utils.caseId = getCaseId();
		Utils.caseTitle = getTitle();
		Utils.caseSubTitle = getSubTitle();
		// String.valueOf on a null Long stores the text "null".
		RealmUtils.savePatientId(String.valueOf(getPatientId()));
		HomeActivity.isEnCrypPhotoFile = false;
	}

	public boolean isStateRestore() {
		return stateRestore;
	}

	public void setStateRestore(boolean stateRestore) {
		this.stateRestore = stateRestore;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setQuestionSetID(Long questionSetID) {
		this.questionSetID = questionSetID;
	}

	public void setCaseExists(boolean caseExists) {
		this.caseExists = caseExists;
	}

	public void setPatientExists(boolean patientExists) {
		this.patientExists = patientExists;
	}

	/**
	 * Reports whether processable already showed a "not found" toast for this action.
	 */
	public boolean isErrorMessageDisplayed() {
		return errorMessageDisplayed;
	}

	public void setErrorMessageDisplayed(boolean errorMessageDisplayed) {
		this.errorMessageDisplayed = errorMessageDisplayed;
	}
}
