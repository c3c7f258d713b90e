/*
 * Uploads the geometry of a detected calibration chessboard to the server's form endpoint.
 * doInBackground turns the board's center into an [x, y] array and each corner into an [x, y]
 * pair, then adds the check-in sync token. Gson serializes this into the "data" part of a
 * multipart POST of type "PhotoAnalysisCalibrationSticker". The request is tried up to three
 * times, and the reply's "result" object or null is returned. onPostExecute leaves the result
 * unused.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.computer_vision.geometry.Chessboard;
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
import org.json.JSONObject;

public class SfmCalibrationStickerUploadTask extends 
AsyncTask<List<String>, Integer, JSONObject> {
	
	private int mAttempts;
	private Chessboard mChessboard;
	public CameraActivity mDelegate;
	private String mCheckinSyncToken;
	
	public SfmCalibrationStickerUploadTask (String syncToken, Chessboard cb) {
		this.mChessboard = cb;
		this.mAttempts = 0;
		this.mCheckinSyncToken = syncToken;
	}
	
	@Override
	protected JSONObject doInBackground(List<String>... params) {
				

		HashMap<String, Object> wrapper = new HashMap<String, Object>();
		
		wrapper.put("checkin_sync_token", mCheckinSyncToken);
		wrapper.put("center", new double[]{mChessboard.center.getX(), mChessboard.center.getY()});
		// Copies the point objects into plain pairs so Gson emits [[x,y],...]; e.g. four corners
		// give a 4×2 array.
		double[][] corners = new double[mChessboard.corners.length][2];
		for (int x = 0; x < mChessboard.corners.length; x++) {
			corners[x] = new double[]{mChessboard.corners[x].getX(), mChessboard.corners[x].getY()};
		}
		wrapper.put("corners", corners);
		
		String url = "https://clinic-api.example/api/v3/form" + "?auth_token=" + Utils.authToken;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addTextBody("type", "PhotoAnalysisCalibrationSticker");
		builder.addTextBody("data", new Gson().toJson(wrapper));
		HttpEntity entity = builder.build();

		String responses = null;
		
		// Any exception, whether network, parsing or a missing "result", counts as one failed
		// attempt. The same HttpPost is sent again, for at most three posts.
		while (mAttempts < 3) {
			try {

				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);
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
	
	/**
	 * Nothing is reported back, so the upload's outcome stays invisible to the caller.
	 */
	protected void onPostExecute(JSONObject response) {
	}
	
}
