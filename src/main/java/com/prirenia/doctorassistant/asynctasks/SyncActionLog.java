/*
 * Runs a background loop that uploads action-log records not yet synced to the server. Each pass
 * reads the unsynced logs from the database and posts each one through sendActionLog. A log is
 * marked synced only when the server answered 201 and the session is populated. Then
 * sleepAfterSync waits for the foreground or background interval. The loop stops once shutdown is
 * requested or the auth token no longer counts as logged in. Shutdown is also checked after each
 * log, and one HttpClient serves every post.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Go through our actions_log, and send them if we haven't already. */
public class SyncActionLog extends SyncRunnable {
	
	
	private Activity activity;
	private HealoSQLiteHelper db;
	/**
	 * Static, so each new instance overwrites the value seen by all instances.
	 */
	private static Long userID;
	private String authToken = "";
	private HttpClient httpClient;
	private MultipartEntityBuilder builder;

	public SyncActionLog(Activity activity, HealoSQLiteHelper db, Long userID, String authToken) {
		this.activity = activity;
		this.db = db;
		SyncActionLog.userID = userID;
		this.authToken = authToken;
		// Created once and reused by every sendActionLog call for this runnable's lifetime.
		this.httpClient = new DefaultHttpClient();
	}

	@Override
	public void run() {
		// The active flag and login state are checked once per pass, after the sleep.
		while (isActive() && Utils.isLogin(authToken)) {
			List<ActionLog> actionLogs = db.getUnsyncedActionLogs();
			for (ActionLog actionLog : actionLogs) {
				boolean sent = sendActionLog(actionLog);
				// A log sent while the session is unpopulated stays unsynced and is posted again
				// on the next pass.
				if (sent && Utils.isSessionPopulated()) {
					db.setActionLogSynced(actionLog);
				}
				if (isShutdown()) {
					return;
				}
			}
			sleepAfterSync(activity, SYNC_TIME_UPLOAD_LOGS, SYNC_TIME_UPLOAD_LOGS_BACKGROUND);
		}
	}

	public boolean sendActionLog(ActionLog actionLog) {
		builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// Here the token travels as a form field, not in the URL.
		builder.addTextBody("auth_token", authToken);
		builder.addTextBody("sync_token", actionLog.getSyncToken());
		builder.addTextBody("event", actionLog.getEvent());
		// Optional fields are left out entirely when null rather than sent empty.
		if (actionLog.getObjectType() != null) {
			builder.addTextBody("object_type", actionLog.getObjectType());
		}
		if (actionLog.getObjectId() != null) {
			builder.addTextBody("object_id", actionLog.getObjectId());
		}
		if (actionLog.getDataJson() != null) {
			builder.addTextBody("data", actionLog.getDataJson());
		}
		builder.addTextBody("date", actionLog.getDate());
		HttpEntity entity = builder.build();
		HttpPost post = new HttpPost("https://clinic-api.example/api/v3/action_logs");
		post.setEntity(entity);
		try {
			HttpResponse response = httpClient.execute(post);
			
			// The client holds one connection, which the reply must give back before the next log.
			EntityUtils.consume(response.getEntity());
			int statusCode = response.getStatusLine().getStatusCode();
			// Any other status, including 200, returns false and leaves the log for the next pass.
			if (statusCode == 201) { // 201 is success
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Network and protocol errors also land here, so the log stays unsynced.
		return false; // if not success
	}
}
