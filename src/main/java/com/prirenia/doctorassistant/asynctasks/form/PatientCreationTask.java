/*
 * Stores a new patient and its submitted form in the background. The submit data is built once and
 * feeds both the patient record and the form. syncTokenPatient ties the patient, the form and the
 * logged submit action together. No listener is called when it finishes.
 */
package com.prirenia.doctorassistant.asynctasks.form;

import android.os.AsyncTask;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.utils.FormHelper;

import java.util.Map;

public class PatientCreationTask extends AsyncTask<Void, Void, Void> {

	private HealoSQLiteHelper db;
	private Map<String, String> data;
	private int formType;
	private long patientIdOrToken;
	private Long syncTokenPatient;

	public PatientCreationTask(HealoSQLiteHelper db, Map<String, String> data,
			int formType, long patientIdOrToken, Long syncTokenPatient) {
		super();
		this.db = db;
		this.data = data;
		this.formType = formType;
		this.patientIdOrToken = patientIdOrToken;
		this.syncTokenPatient = syncTokenPatient;
	}

	@Override
	protected Void doInBackground(Void... params) {

		Map<String, String> dataToSubmit = FormHelper.getDataToSubmit(data,
				formType, patientIdOrToken);

		// save patient
		db.insertPatient(FormHelper
				.createPatientFromData(dataToSubmit, syncTokenPatient));

		// Runs after the insert, so a list rebuilt from the database can include the new patient.
		FormHelper.updatePatientList();

		// save form
		db.insertForm(FormHelper.getSubmitForm(dataToSubmit, syncTokenPatient,
				formType));

		// record action
		ActionLog.logAction(db, "submit", "patient",
				String.valueOf(syncTokenPatient));

		return null;

	}

}
