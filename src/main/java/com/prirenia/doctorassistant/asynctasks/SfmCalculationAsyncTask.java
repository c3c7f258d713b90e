/*
 * Sends wound trace points to the server's form endpoint and passes the resulting measurements to
 * the screen. doInBackground puts the case id, check-in sync token and trace points in a map. Gson
 * turns the map into the "data" part of a multipart POST of type "PhotoAnalysisTracePoints". It
 * returns the reply's "result" object, or null. On the UI thread, onPostExecute reads
 * measurements.statistics, hands length, width and surface_area to the MeasurementCallback, and
 * then asks the CameraActivity to show the results. Missing data or JSON errors call sfmFailed
 * instead.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.interfaces.MeasurementCallback;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SfmCalculationAsyncTask extends 
AsyncTask<List<String>, Integer, JSONObject> {
	
	private int mAttempts;
	private Long mCaseId;
	private double[][] mTracePoints;
	public CameraActivity mDelegate;
	private String mCheckinSyncToken;

	/**
	 * Gets the three numbers before mDelegate is told to show the results.
	 */
	private MeasurementCallback measurementCallback;;
	
	public SfmCalculationAsyncTask (Long caseId, String syncToken, double[][] tracePoints, CameraActivity delegate, MeasurementCallback cb) {
		this.mCaseId = caseId;
		this.mTracePoints = tracePoints;
		this.mDelegate = delegate;
		
		this.mAttempts = 0;
		this.mCheckinSyncToken = syncToken;
		this.measurementCallback = cb;
	}
	
	@Override
	protected JSONObject doInBackground(List<String>... params) {
				

		HashMap<String, Object> wrapper = new HashMap<String, Object>();
		wrapper.put("case_id", mCaseId);
		wrapper.put("checkin_sync_token", mCheckinSyncToken);
		// Gson writes double[][] as nested arrays, e.g. {{1.0,2.0},{3.0,4.0}} becomes
		// [[1.0,2.0],[3.0,4.0]].
		wrapper.put("trace_points", mTracePoints);
		
		String url = "https://clinic-api.example/api/v3/form" + "?auth_token=" + Utils.authToken;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addTextBody("type", "PhotoAnalysisTracePoints");
		builder.addTextBody("data", new Gson().toJson(wrapper));
		HttpEntity entity = builder.build();

		String responses = null;
		
		// mAttempts starts at 0 and any exception raises it to 1, so the loop runs at most one
		// request. A network error, a non-JSON body or a missing "result" all end in null.
		while (mAttempts < 1) {
			try {

				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);
				// The HTTP status is not examined; only whether the body parses and holds "result"
				// decides the outcome.
				responses = EntityUtils.toString(response.getEntity());
				Log.v("result", responses);
				JSONObject json = new JSONObject(responses);
				
				return json.getJSONObject("result");
				
			} catch (Exception e) {
				e.printStackTrace();
				mAttempts++;
			}
		}
				
		return null;
	}
	
	protected void onPostExecute(JSONObject response) {
		try {

			// org.json's getJSONObject throws on a missing key rather than returning null, so a
			// reply without "measurements" ends up in the catch, which also calls sfmFailed.
			if (response != null && response.getJSONObject("measurements") != null) {

				JSONObject stats = response.getJSONObject("measurements").getJSONObject("statistics");
				
				double length = stats.getDouble("length");
				double width = stats.getDouble("width");
				// Holds the surface_area value and is passed as the third measurement.
				double volume = stats.getDouble("surface_area");
				
				measurementCallback.receiveMeasurements(length, width, volume);
				
				mDelegate.showMeasurementResults();
				
			} else {
				mDelegate.sfmFailed();
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
			mDelegate.sfmFailed();
		}

	}
	
}
