/*
 * Saves edits to the current case and queues an edit form, off the UI thread. The background step
 * first overwrites the case with the partial Case from createCaseForEdit and refreshes the case
 * list. It then creates a fresh sync token, inserts the case edit form with it, calls
 * updateDataFormToReady and notifies the sync manager. onPostExecute then tells the listener. The
 * case to change comes from Utils.caseId, so that must already point at the right case.
 */
package com.prirenia.doctorassistant.asynctasks.form;

import android.os.AsyncTask;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.CaseEditListener;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.Map;

public class CaseEditTask extends AsyncTask<Void, Void, Void> {

	private HealoSQLiteHelper db;
	private long patientIdOrToken;
	private Map<String, String> newCaseOrPatientData;
	private CaseEditListener listener;

	public CaseEditTask(HealoSQLiteHelper db, long patientIdOrToken,
			Map<String, String> newCaseOrPatientData, CaseEditListener listener) {
		super();
		this.db = db;
		this.patientIdOrToken = patientIdOrToken;
		this.newCaseOrPatientData = newCaseOrPatientData;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {

		db.editCase(createCaseForEdit());

		FormHelper.updateCaseList();

		// This token identifies only the submitted form. The case keeps Utils.caseId as its sync
		// token.
		Long syncToken = SyncUtils.createSyncToken(Utils.currentUser.getID());

		Map<String, String> dataToSubmit = FormHelper.getDataToSubmit(
				newCaseOrPatientData, 1,
				patientIdOrToken);

		db.insertForm(FormHelper.getSubmitForm(dataToSubmit, syncToken, FormTypes.TYPE_CASE_EDIT));
		db.updateDataFormToReady(patientIdOrToken);

		SyncManager.getInstance().notifyNewForm();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		if (listener != null) {
			listener.caseEditDone();
		}

	}

	/**
	 * Only title, user, case id, question set, update date and sync token are set, all from the
	 * global Utils state. Every other field keeps whatever default Case gives it.
	 */
	private Case createCaseForEdit() {

		Case caseToEdit = new Case();
		caseToEdit.setTitle(Utils.caseTitle);
		caseToEdit.setUserID(Utils.currentUser.getID());
		caseToEdit.setCaseID(Utils.caseId);
		caseToEdit.setQuestionSetID(Utils.questionSetId);
		caseToEdit.setDateUpdated(DateUtils.getDateNow());
		caseToEdit.setSync_token(String.valueOf(Utils.caseId));

		return caseToEdit;
	}

}
