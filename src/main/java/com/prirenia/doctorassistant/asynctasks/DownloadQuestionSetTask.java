/*
 * Fetches each question set that is not already cached, stores each successful response in the
 * cache, then finishes login on the home screen. One HTTP client serves every request in the loop
 * and is shut down after it. Progress is published once per id, whether that set was cached,
 * fetched or failed, so the home activity's progress dialog advances by one per id. A
 * RealmMigration backup runs only if at least one set was added to the cache.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;

import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.db.realm.RealmMigration;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadQuestionSetTask extends AsyncTask<Object, Integer, Object> {
	
	HomeActivity delegate = null;
	ArrayList<Long> questionSetIds = null;
	
	public DownloadQuestionSetTask(ArrayList<Long> questionSetIds, HomeActivity delegate) {
		this.questionSetIds = questionSetIds;
		this.delegate = delegate;
	}

	@Override
	protected Object doInBackground(Object... params) {
		HttpClient client = new DefaultHttpClient();
		HttpGet request;
		
		boolean cacheUpdated = false;
		
		for(Long questionSetId: questionSetIds){
			// Ids already in the cache skip the request but still count toward progress.
			if(Utils.getQuestionSetFromCache(questionSetId) == null){
				String url = "https://api.example/api/v3/question_set/" + questionSetId + "/form?auth_token=" + Utils.authToken;
				request = new HttpGet(url);
				String content = "";
				int statusCode;
				
				// A protocol or I/O error sets statusCode to 0, so nothing is cached for that id
				// and the loop moves on to the next one.
				try {
					 HttpResponse response = client.execute(request);
					 content = EntityUtils.toString(response.getEntity());
					 statusCode = response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
				     e.printStackTrace();
				     statusCode = 0;
				} catch (IOException e) {
				     e.printStackTrace();
				     statusCode = 0;
				}
				// Only a 200 response is cached; a 404, for example, leaves that set out of the
				// cache.
				if(statusCode==HttpStatus.SC_OK && content != null){
					Utils.cacheQuestionSet(content);
					cacheUpdated = true;
				}
			}

			// No values are sent, because onProgressUpdate ignores them and always adds 1.
			publishProgress();
		}
		
		if(cacheUpdated){
			RealmMigration.backup();
		}
		
		client.getConnectionManager().shutdown();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(delegate != null && delegate.progressDialog != null){
			delegate.progressDialog.incrementProgressBy(1);
		}
	}
	
	@Override
	protected void onPostExecute(Object object) {
		System.out.println("download question sets complete");
		
		if(delegate != null){
			// Login completes after every run, even if every download failed.
			delegate.completeLogin();
		}
	}
}
