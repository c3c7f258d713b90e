/*
 * Encrypts one file with Utils.encryptFile on a background thread. The five-argument constructor
 * marks the task as a primary capture, so after encryption the check-in's photo media is flagged
 * as encrypted through the SQLite helper. The file-only constructor skips that database update.
 * Failures are printed and reported to Bugsnag as warnings, and no callback is made.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;

public class EncrypFileAsyncTask extends AsyncTask<Void, Void, Void>
{
	private Context context;
	private File   file;
	private String   checkinId;
	private HealoSQLiteHelper db;
	private boolean isPrimaryCapture;
	boolean isSmartPhoto;

	public EncrypFileAsyncTask(Context context, File file, String checkinId, HealoSQLiteHelper db, boolean isSmartPhoto)
	{
		this.context = context;
		this.file = file;
		this.checkinId = checkinId;
		this.db = db;
		this.isPrimaryCapture = true;
		this.isSmartPhoto = isSmartPhoto;
	}

	/**
	 * context, checkinId and db stay null, which is harmless because isPrimaryCapture is false and
	 * db is never touched.
	 */
	public EncrypFileAsyncTask(File file)
	{
		this.file = file;
		this.isPrimaryCapture = false;
		this.isSmartPhoto = false;
	}


	@Override
	protected Void doInBackground(Void... params)
	{
		encryptFile();

		return null;
	}


	private void encryptFile() {
		try {
			Utils.encryptFile(file);

			// Sits after encryptFile inside the try, so the flag is set only when encryption did
			// not throw.
			if (isPrimaryCapture) {
				db.setPhotoMediaEncrypted(checkinId);
			}

		}
		catch (Exception e) {
			System.out.println("error EncrypFile .. ");
			e.printStackTrace();
			Bugsnag.notify(e, Severity.WARNING);
		}
	}

}
