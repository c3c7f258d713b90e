/*
 * Asks the server to restore the user's session on a background thread and reports the outcome
 * through a SessionRestoreCallback. doInBackground can wait first, then sends a GET carrying the
 * shared auth token and the app version, with an 8-second connect and read limit. It returns the
 * wrapped response, or null on failure, and sets isTimeout for timeouts and unresolvable hosts.
 * onPostExecute then picks the callback: 200 builds and stores the session, 401 rejects, a timeout
 * reports a timeout, and anything else asks for another request after 10000.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.prirenia.doctorassistant.ServerResponse;
import com.prirenia.doctorassistant.interfaces.SessionRestoreCallback;
import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.droidparts.util.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RestoreSessionOnlineAsyncTask extends
		AsyncTask<Void, Integer, ServerResponse> {

	/**
	 * Milliseconds, applied to both connecting and waiting on socket reads, so each phase gives up
	 * after 8 s.
	 */
	private static final int TIMEOUT = 8000;
	
	private int delay;
	private Context context;
	private SessionRestoreCallback callback;

	/**
	 * Written only in the background failure paths and read in onPostExecute, which AsyncTask runs
	 * after doInBackground returns.
	 */
	private boolean isTimeout;
	
	public RestoreSessionOnlineAsyncTask(Context context, int delay, SessionRestoreCallback callback) {
		this.delay = delay;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected ServerResponse doInBackground(Void... stuff) {
		// Zero or negative skips the wait; an interrupt ends the sleep early and the request still
		// goes out.
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Only the version name is encoded, so spaces or '+' in it cannot break the query string;
		// the token is appended as is.
		String url = "https://clinic-api.example/api/v3/user/restore_session?auth_token="
				+ Utils.authToken + "&app_version="
				+ Uri.encode(AppUtils.getVersionName(context, true));
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			ServerResponse serverResponse = new ServerResponse(response);
			return serverResponse;
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			e.printStackTrace();
			isTimeout = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A DNS failure arrives as a plain IOException with this message and is reported as a
			// timeout, not retried.
			if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
				isTimeout = true;
			}
		} finally {
			// Also runs after a successful execute, once ServerResponse has been built from the
			// response.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	protected void onPostExecute(ServerResponse response) {
		// A response whose body is null goes down the same timeout-or-retry path as no response at
		// all.
		if (response != null && response.body != null) {
			JSONObject json = null;
			try {
				if (response.statusCode == 200) {
					json = new JSONObject(response.body);
				}
				else if (response.statusCode == 401) {
					callback.sessionRestoreRejected();
					return;
				}
				else {
					// Any status other than 200 or 401, e.g. 500, schedules another attempt
					// instead of failing outright.
					callback.sendRestoreSessionRequest(10000);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.sendRestoreSessionRequest(10000);
				return;
			}
			restoreSession(json);
		} else if(isTimeout) {
			callback.sessionRestoreTimeout();
		} else {
			callback.sendRestoreSessionRequest(10000);
		}
	}

	private void restoreSession(JSONObject json) {
		if (json == null) {
			callback.sessionRestoreRejected();
		} else {

			SessionUser sessionUser = new SessionUser();
			try {
				// A parse error here is only logged; the session is still built and stored from
				// the same JSON.
				sessionUser.createSession(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Session session = new Session(json);
			// The session is stored before the success callback, so the callback sees it in place.
			SessionUtils.createSession(sessionUser, session, context);
			callback.sessionRestoreSuccess();
		}
	}
	
}
