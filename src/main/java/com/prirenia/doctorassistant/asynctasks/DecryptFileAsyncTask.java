package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;

/**
 * Decrypts a file off the UI thread and hands the bytes to the callback.
 */
public class DecryptFileAsyncTask extends AsyncTask<Void, Void, Void>
{
	private File file;
	private byte[] data;
	private DecryptCallback decryptCallback;

	public DecryptFileAsyncTask(File file, DecryptCallback decryptCallback)
	{
		this.file = file;
		this.decryptCallback = decryptCallback;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		decrypt();
		return null;
	}

	private void decrypt()
	{
		try {
			data = Utils.decryptFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			Bugsnag.notify(e, Severity.WARNING);

			if (decryptCallback != null) {
				// This runs on the background thread, and decryptDone still follows in
				// onPostExecute with data null. Callbacks must handle both calls.
				decryptCallback.decryptFailed(e);
			}
		}
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);

		if (decryptCallback != null) {
			decryptCallback.decryptDone(data);
		}
	}

	public interface DecryptCallback
	{
		void decryptDone(byte[] data);

		void decryptFailed(Exception e);
	}
}
