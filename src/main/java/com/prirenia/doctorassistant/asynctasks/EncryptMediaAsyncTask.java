/*
 * Encrypts a media item's photo file in the background, and when PhotoFile.encrypt reports
 * success, flags that media id as encrypted in the SQLite helper. Nothing happens while
 * Utils.currentUser is null.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.utils.Utils;

public class EncryptMediaAsyncTask extends AsyncTask<Void, Void, Void>
{
	private HealoSQLiteHelper db;
	private Media             media;

	public EncryptMediaAsyncTask(HealoSQLiteHelper db, Media media)
	{
		this.db = db;
		this.media = media;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		if (Utils.currentUser != null) {
			PhotoFile photoFile = media.getPhotoFile();
			// A false result leaves the database flag unchanged and is only logged.
			if (photoFile.encrypt()) {
				Log.i("ENCRYPT", "encryptMedia SUCCESS: " + photoFile.getName());
				// update DB encrypted flag
				db.setMediaEncrypted(media.getId());
			} else {
				Log.i("ENCRYPT", "encryptMedia ERROR: " + photoFile.getName());
			}
		}

		return null;
	}
}
