/*
 * Creates a new active case for a patient and queues its creation form while a progress dialog is
 * shown. In the background it makes a sync token from the current user and stores it in
 * Utils.caseId. It then inserts the case built by createCase, refreshes the case and patient
 * lists, inserts the case creation form, calls updateDataFormToReady, notifies the sync manager
 * and logs a submit action. onPostExecute dismisses the dialog and tells the listener.
 * Utils.currentUser, Utils.caseTitle and Utils.questionSetId must be set before execute.
 */
package com.prirenia.doctorassistant.asynctasks.form;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.CaseCreationListener;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.Map;

public class CaseCreateTask extends AsyncTask<Void, Void, Void> {

	private ProgressDialog progressDialog;
	private Context context;
	private HealoSQLiteHelper db;
	private long patientIdOrToken;
	private Map<String, String> newCaseOrPatientData;
	private CaseCreationListener listener;

	public CaseCreateTask(Context context, HealoSQLiteHelper db,
			long patientIdOrToken, Map<String, String> newCaseOrPatientData,
			CaseCreationListener listener) {
		super();
		this.context = context;
		this.db = db;
		this.patientIdOrToken = patientIdOrToken;
		this.newCaseOrPatientData = newCaseOrPatientData;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		// Built here on the UI thread, so it exists only once the task runs. onPostExecute
		// dismisses it, so the two must stay paired.
		progressDialog = new ProgressDialog(context, 0);
		progressDialog.setMessage(context.getString(R.string.saving_case));
		progressDialog.setIndeterminate(true);
		progressDialog.show();

	}

	@Override
	protected Void doInBackground(Void... params) {

		Long syncToken = SyncUtils.createSyncToken(Utils.currentUser.getID());

		Log.d("OVERLAY_PROBLEM", "CaseCreateTask doInBackground SET Utils.caseId:" + syncToken);
		
		// Must be set before createCase runs, because createCase reads Utils.caseId for the sync
		// token. It also makes the new case the one CaseEditTask later reads.
		Utils.caseId = syncToken;

		Utils.logBreadcrumb("ActivityCreateCase - creating case. syncToken = "
				+ syncToken);

		db.insertNewCase(createCase(syncToken));

		FormHelper.updateCaseList();
		FormHelper.updatePatientList();

		// The form data is keyed by the patient id or token. getSubmitForm receives the new case's
		// sync token, which links the form to the case just inserted.
		Map<String, String> dataToSubmit = FormHelper.getDataToSubmit(
				newCaseOrPatientData, 0,
				patientIdOrToken);

		db.insertForm(FormHelper.getSubmitForm(dataToSubmit, syncToken, FormTypes.TYPE_CASE_CREATION));
		db.updateDataFormToReady(patientIdOrToken);

		SyncManager.getInstance().notifyNewForm();

		// record action
		ActionLog.logAction(db, "submit", "case", String.valueOf(syncToken));

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		progressDialog.dismiss();

		if (listener != null) {
			listener.caseCreationDone();
		}

	}

	/**
	 * Creates a new active case for the current patient
	 * 
	 * @param syncToken
	 * @return
	 */
	private Case createCase(Long syncToken) {

		String dateNow = DateUtils.getDateNow();

		// Case id and sync token both take the new token. setSync_token is called again below with
		// Utils.caseId, which doInBackground set to this same value, so the stored string does not
		// change.
		Case ccase = new Case();
		ccase.setTitle(Utils.caseTitle);
		ccase.setSubTitle("");
		ccase.setUserID(Utils.currentUser.getID());
		ccase.setCaseID(syncToken);
		ccase.setSync_token(String.valueOf(syncToken));
		ccase.setCheck_offline(0);
		ccase.setPatientID(patientIdOrToken);
		ccase.setStatus("active");
		ccase.setInitialPictureName(null);
		// Counters and optional dates start empty: no picture, no check-ins, and no end, check-in
		// or procedure date.
		ccase.setInitialPictureID(0L);
		ccase.setIsActive(1);
		ccase.setQuestionSetID(Utils.questionSetId);
		ccase.setStartDate(Utils.getTimeNowLocal());
		ccase.setEndDate(null);
		ccase.setDateCreated(dateNow);
		ccase.setDateUpdated(dateNow);
		ccase.setFirstCheckinDate(null);
		ccase.setLastCheckinDate(null);
		ccase.setProcedureDate(null);
		ccase.setCheckInCount(0L);
		ccase.setSync_token(String.valueOf(Utils.caseId));
		ccase.setStatusText("Start Visit");

		ccase.setInitialStatusText("Start First Visit");

		// about one year (365.25 days) in seconds
		ccase.setAlertIntervalSeconds(31557600L);

		ccase.setAlerts(0);

		ccase.setAskInitialQuestions(1);
		ccase.setMobileGalleryEnabled(1);

		ccase.setIs_hiden(0);

		return ccase;
	}
	
}
