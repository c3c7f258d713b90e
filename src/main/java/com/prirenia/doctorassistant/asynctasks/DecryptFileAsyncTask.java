/*
 * Decrypts a file on a background thread through Utils.decryptFile and delivers either the bytes
 * or the exception to a callback on the UI thread. Any exception is printed, reported to Bugsnag
 * as a warning, and kept in error. onPostExecute checks error first, so decryptDone is called only
 * when decryption did not throw.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;

public class DecryptFileAsyncTask extends AsyncTask<Void, Void, Void>
{
	private File file;
	/**
	 * Stays null if decryption throws.
	 */
	private byte[] data;
	private Exception error;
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

			// Reported to the callback on the UI thread in onPostExecute.
			error = e;
		}
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);

		// With a null callback the result is dropped.
		if (decryptCallback != null) {
			if (error != null) {
				decryptCallback.decryptFailed(error);
			} else {
				decryptCallback.decryptDone(data);
			}
		}
	}

	public interface DecryptCallback
	{
		void decryptDone(byte[] data);

		void decryptFailed(Exception e);
	}
}
