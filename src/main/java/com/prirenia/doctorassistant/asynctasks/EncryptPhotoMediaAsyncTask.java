/*
 * Encrypts the photo file of a PhotoMedia in the background, and when PhotoFile.encrypt reports
 * success, marks the photo media of its check-in id as encrypted in the SQLite helper. Nothing
 * happens while Utils.currentUser is null.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;

public class EncryptPhotoMediaAsyncTask extends AsyncTask<Void, Void, Void>
{
	private HealoSQLiteHelper db;
	private PhotoMedia        photoMedia;

	public EncryptPhotoMediaAsyncTask(HealoSQLiteHelper db, PhotoMedia photoMedia)
	{
		this.db = db;
		this.photoMedia = photoMedia;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		if (Utils.currentUser != null) {
			PhotoFile photoFile = photoMedia.getPhotoFile();
			// A false result leaves the database flag unchanged and is only logged.
			if (photoFile.encrypt()) {
				Log.i("ENCRYPT", "encryptPhotoMedia SUCCESS: " + photoFile.getName());
				// update DB encrypted flag
				db.setPhotoMediaEncrypted(photoMedia.getCheckinId());
			} else {
				Log.i("ENCRYPT", "encryptPhotoMedia ERROR: " + photoFile.getName());
			}
		}

		return null;
	}
}
