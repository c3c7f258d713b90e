/*
 * Closes a case off the UI thread: it turns the close-form answers into a one-line summary, stores
 * a case close form for the case, calls updateDataFormToReady and setHidenForCaseID for it, then
 * notifies the sync manager. The summary goes back to the caller through CaseCloseListener on the
 * UI thread.
 */
package com.prirenia.doctorassistant.asynctasks.form;

import android.os.AsyncTask;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.CaseCloseListener;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.form.Answer;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.model.form.Question;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.Map;

public class CaseCloseTask extends AsyncTask<Void, Void, String> {

	private HealoSQLiteHelper db;
	private long caseIdOrSyncToken;
	private Map<String, String> newCaseOrPatientData;
	private CaseCloseListener listener;

	public CaseCloseTask(HealoSQLiteHelper db, long caseIdOrSyncToken,
			Map<String, String> newCaseOrPatientData, CaseCloseListener listener) {
		super();
		this.db = db;
		this.caseIdOrSyncToken = caseIdOrSyncToken;
		this.newCaseOrPatientData = newCaseOrPatientData;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {

		// Retrieve answer names instead of answer ids and build a string
		// with all relevant answers on the form

		String result = "";

		for (Map.Entry<String, String> entry : newCaseOrPatientData.entrySet()) {
			String inputKey = entry.getKey();
			String answerId = entry.getValue();

			// Only the first question in Utils.caseCloseForm whose key equals the entry key is
			// used. An entry whose key matches no question adds nothing, and neither does an
			// answer id that matches none of the question's answers.
			for (Question question : Utils.caseCloseForm) {
				if (question.getKey().equals(inputKey)) {
					if (question.getAnswers() != null
							&& !question.getAnswers().isEmpty()) {
						for (Answer answerObject : question.getAnswers()) {
							if (answerObject.getAnswerId().equals(answerId)) {

								// Each later match wraps everything collected so far in
								// parentheses before it is prepended. For example, answers A then
								// B give " A" and then " B( A)", in the map's iteration order. A
								// result of one or two spaces is not wrapped.
								if (!(result.isEmpty() || result.equals(" ") || result
										.equals("  "))) {
									result = "(" + result + ")";
								}

								result = " " + answerObject.getName() + result;
								break;
							}
						}
					} else {
						// A question with no predefined answers adds the raw value as entered. It
						// is prepended without wrapping what came before.
						result = " " + answerId + result;
					}

					break;
				}
			}
		}

		// Save case close form

		Map<String, String> dataToSubmit = FormHelper.getDataToSubmit(
				newCaseOrPatientData, 2,
				caseIdOrSyncToken);

		db.insertForm(FormHelper.getSubmitForm(dataToSubmit, null, FormTypes.TYPE_CASE_CLOSE));
		db.updateDataFormToReady(caseIdOrSyncToken);
		db.setHidenForCaseID(caseIdOrSyncToken);

		// The sync manager is told of the new form only after all three database writes have
		// finished.
		SyncManager.getInstance().notifyNewForm();

		return result;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

		if (listener != null) {
			// The summary reaches the listener on the UI thread. With a null listener it is
			// dropped.
			listener.caseCloseDone(result);
		}

	}

}
