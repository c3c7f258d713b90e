package com.prirenia.doctorassistant.asynctasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirenia.doctorassistant.model.PatientOnlineSearchResult;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Performs searches on the server after a delay (lets keypresses bunch), make
 * sure to cancel this.
 */
public class SearchPatientsOnlineRunnable extends StoppableRunnable {
	
	public interface Delegate {
		/** 
		 * We might be away for so long that the text has updated .. so make sure to ask 
		 * right @ post execute time
		 */
		Serializable getSearchText();
		/** 
		 * Accepts a list of search results parsed from the server response
		 * @param searchText NOT NECESSARILY CURRENT TEXT, RATHER WHAT WAS SEARCHED
		 */
		void showOnlineSearchResults(ArrayList<PatientOnlineSearchResult> serverResponse, String searchText);
		/** Called right after delay, before search */
		void onPatientOnlineSearchBegin();
	}
	private Delegate delegate;
	/**
	 * runAt is an absolute time, so time spent queued counts toward the delay. Created with delays
	 * 500 and started 200 ms later, it sleeps only 300 ms.
	 */
	private long runAt;
	private String query;
	private String authToken;
	
	public SearchPatientsOnlineRunnable(long delays, Delegate delegate, String authToken) {
		this.runAt = System.currentTimeMillis() + delays;
		this.delegate = delegate;
		this.authToken = authToken;
	}
	
	@Override
	public void run() {
		long delay = runAt - System.currentTimeMillis();
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}
		// Checked after the sleep so that a shutdown during the wait, such as a newer keypress,
		// skips the request.
		if (isShutdown()) {
			return;
		}
		// Read now rather than at construction, so the latest text is searched.
		query = (String) delegate.getSearchText(); 
		String searchText = query;
		try {
			// The URL-encoded form goes into the path; showOnlineSearchResults receives the text
			// as typed.
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// query stays unencoded
			shutdown();
		}
		String urlString = "https://clinic-api.example/api/v3/patients/search/" + query + "?auth_token=" + Utils.authToken;
		HttpURLConnection urlConnection = null;
		try {
			delegate.onPatientOnlineSearchBegin();
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Non-200 responses and IOExceptions never reach showOnlineSearchResults, although
			// onPatientOnlineSearchBegin has already run.
			if (urlConnection.getResponseCode() == 200) {
				JsonNode rootNode = new ObjectMapper().readTree(urlConnection.getInputStream());
				ArrayList<PatientOnlineSearchResult> results = new ArrayList<PatientOnlineSearchResult>();
				// Each child of the root node becomes one result.
				for (JsonNode node : rootNode) {
					results.add(new PatientOnlineSearchResult(node));
				}
				delegate.showOnlineSearchResults(results, searchText);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
