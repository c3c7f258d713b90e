package com.prirenia.doctorassistant.asynctasks;

import android.database.Cursor;
import android.util.Log;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;

import java.util.ArrayList;

/**
 * Performs searches locally after a delay (lets keypresses bunch), make
 * sure to cancel this.
 */
public class SearchPatientsRunnable extends StoppableRunnable {
	
	public interface Delegate {
		/** 
		 * We might be away for so long that the text has updated .. so make sure to ask 
		 * right @ post execute time
		 */
		PatientFilterConstraint getSearchConstraint();
		/** Accepts a list of row ids. 
		 * @param searchText NOT NECESSARILY CURRENT TEXT, RATHER WHAT WAS SEARCHED */
		void showSearchResults(ArrayList<Long> rowIds, String searchText);
	}
	private Delegate delegate;
	private HealoSQLiteHelper db;
	/**
	 * Absolute time, so a start delayed in a queue shortens the sleep rather than adding to it.
	 */
	private long runAt;
	
	
	public SearchPatientsRunnable(HealoSQLiteHelper db, long delayMillis, Delegate delegate) {
		this.runAt = System.currentTimeMillis() + delayMillis;
		this.delegate = delegate;
		this.db = db;
	}
	
	@Override
	public void run() {
		Log.d("PatientSearch", "SearchPatientsRunnable  scheduled for " + runAt);
		long delay = runAt - System.currentTimeMillis();
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}
		// A shutdown during the wait skips the database query entirely.
		if (isShutdown()) {
			return;
		}
		// Fetched after the delay so that the latest constraint is used. A null constraint means
		// no query and no showSearchResults call.
		PatientFilterConstraint constraint = delegate.getSearchConstraint(); 
		String query = constraint != null ? constraint.getQuery() : null;
		Log.d("PatientSearch", "SearchPatientsRunnable  starting: \"" + query + "\"");
		if (constraint != null) {
			ArrayList<Long> rowIds = new ArrayList<Long>();
			Cursor cursor = db.getPatientsSearchCursor(constraint);
			// moveToFirst is false on an empty result, and an empty list is still delivered.
			if (cursor.moveToFirst()) {
				do {
					// The cursor must include an "id" column.
					rowIds.add(cursor.getLong(cursor.getColumnIndex("id")));
				} while (cursor.moveToNext());
			}
			cursor.close();
			Log.d("PatientSearch", "SearchPatientsRunnable    db query complete: \"" + query + "\"");
			// query can be null here if the constraint has no query text.
			delegate.showSearchResults(rowIds, query);
		}
		Log.d("PatientSearch", "SearchPatientsRunnable  complete: \"" + query + "\"");
	}
}
