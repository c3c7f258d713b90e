/*
 * Runs a background loop that pulls check-in changes from the server and mirrors them into the
 * local SQLite store. Each pass posts the locally known check-in versions and case ids as JSON.
 * processResponse then walks the returned check-ins: processCheckin upserts each one, stores its
 * photo and media records and starts their file downloads. Afterwards it deletes local check-ins
 * chosen from the server's id list. The moreChangesToSync flag, read from the response, makes
 * run() start the next pass at once instead of sleeping; the loop stops on logout, on shutdown or
 * on an HTTP 401.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.SyncCheckinsRequest;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncCheckins extends SyncRunnable {

	private final Long userID;
	private final HealoSQLiteHelper db;
	/**
	 * Checked by every Utils.isLogin call and appended as a query parameter to the sync request
	 * and every download URL.
	 */
	private String authToken = "";
	/**
	 * Set by processResponse from more_changes_remaining and read by run() to choose between an
	 * immediate new pass and sleeping. It is reset at the start of each pass, so a failed or
	 * non-200 request always leads to a sleep.
	 */
	private boolean moreChangesToSync = false;
	private final Activity activity;

	public SyncCheckins(Long id, String token, HealoSQLiteHelper datasource, Activity activity) {
		this.authToken = token;
		userID = id;
		this.db = datasource;
		this.activity = activity;
	}

	/**
	 * Always returns true, so this runnable never gives up its turn.
	 */
	@Override
	protected boolean isMyTurnToSync() {

		return true;
	}

	@Override
	public void run() {
		Log.i("SYNC_CHECKINS", "Start run: ");
		// Each iteration is one pull; the loop ends when the runnable is deactivated or the token
		// no longer counts as logged in.
		while (isActive() && Utils.isLogin(authToken)) {
			moreChangesToSync = false;
			if (isMyTurnToSync()) {
				setActivelySyncing();
				// Login is checked again right before the request, so a logout after the loop
				// condition sends nothing.
				if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httpPost = buildHttpPost();
					try {
						HttpResponse response = httpclient.execute(httpPost);
						int statusCode = response.getStatusLine().getStatusCode();

						// A 401 expires the session and leaves the loop entirely; the finally
						// block still shuts the client down.
						if(statusCode == 401) {
							SessionUtils.expireSessionFromBackground(authToken);
							break;
						}

						// Shutdown is checked after the blocking request, so a stopped runnable
						// returns before touching the database.
						if (this.isShutdown()) {
							return;
						}
						// Only a 200 or 201 is processed; a 304 or any other status falls through
						// to the sleep with moreChangesToSync still false.
						if ((statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
								&& Utils.isLogin(authToken)
								&& (response != null)
								&& ((getResponseCode(response) == HttpURLConnection.HTTP_OK) || (getResponseCode(response) == HttpURLConnection.HTTP_CREATED))) {

							String responseText = getResponseBody(response);
							if (responseText != null) {
								processResponse(responseText);
								Log.i("SYNCFEATURE", "run: " + responseText);

								if (this.isShutdown()) {
									return;
								}
							}
						}
					} catch (ClientProtocolException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						// Each pass creates a fresh client, and this runs on every exit path,
						// including the break and the returns above.
						httpclient.getConnectionManager().shutdown();
					}
				}
			}
			// E.g. if the first two responses report more_changes_remaining true and the third
			// false, three requests go out back to back, and only then does the loop sleep once.
			if (moreChangesToSync) {
				Log.d("SYNC_CHECKINS", "moreChangesToSync = true, syncing again");
				moreChangesToSync = false;
				continue;
			}

			setDoneSyncing();
			// Waits before the next pull; both new-data interval constants are handed to
			// sleepAfterSync with the activity.
			sleepAfterSync( activity, SYNC_TIME_NEW_DATA, SYNC_TIME_NEW_DATA_BACKGROUND);
		}
	}

	private HttpPost buildHttpPost() {
		String postUrl = "https://backend.example/api/v3/checkins/changes";

		HttpPost httpPost = new HttpPost(postUrl + "?auth_token=" + authToken);
		byte[] payload = null;
		try {
			// The request is serialised with Gson, encoded as UTF-8 and wrapped by
			// AndroidHttpClient.getCompressedEntity, which may gzip it. If this throws, the
			// exception is only printed and the post goes out without a body.
			payload = new Gson().toJson(createRequest()).getBytes("UTF-8");
			httpPost.setEntity(AndroidHttpClient.getCompressedEntity(payload, activity.getContentResolver()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpPost.addHeader("Content-Type", "application/json");

		return httpPost;
	}

	/**
	 * Both lists are read fresh on each pass, so rows written by the previous pass are included in
	 * the next request.
	 */
	private SyncCheckinsRequest createRequest() {
		SyncCheckinsRequest request = new SyncCheckinsRequest();
		request.setCheckins(db.getCheckinsVersionIds(userID));
		request.setCases(db.getCaseIds());
		return request;
	}

	private void processResponse(String serverResponse) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode serverResponseRootNode = objectMapper.readTree(serverResponse);
			// path() yields a missing node rather than null, so an absent flag reads as false and
			// ends the paging.
			moreChangesToSync = serverResponseRootNode.path("more_changes_remaining").asBoolean(false);
			JsonNode serverResponsesCheckinNode = serverResponseRootNode.path("checkins");
			if (this.isShutdown()) {
				return;
			}
			// Known ids and sync tokens are loaded once per response and shared by every
			// processCheckin call to choose between update and insert; rows inserted during this
			// loop are not added to them.
			HashSet<String> checkinIds = db.getCheckinIds();
			HashSet<String> checkinSyncTokens = db.getCheckinSyncTokens();

			serverResponseRootNode.path("checkins").size();
			// Unlike the other lookups this uses get(), so the response must contain count; it
			// only sets the progress total.
			int serverCheckinsCount = serverResponseRootNode.get("count").asInt();
			// Starts at 1 and grows after each progress update, so it ends one above the number
			// processed; e.g. 5 check-ins leave it at 6.
			int progCount = 1;
			for (Iterator checkinNodesIt = serverResponsesCheckinNode.iterator(); checkinNodesIt.hasNext();) {
				JsonNode checkinNode = (JsonNode) checkinNodesIt.next();
				if (this.isShutdown()) {
					return;
				}
				// Blocks while the UI has paused sync; shutdown is checked on both sides so a
				// pause that ends in shutdown stops at once.
				sleepIfPausedForUI();
				if (this.isShutdown()) {
					return;
				}
				SyncUtils.updateDownSyncProgressMessage(activity, 1, serverCheckinsCount, progCount++, authToken);
				processCheckin(checkinNode, checkinIds, checkinSyncTokens);
			}

			// An absent checkin_ids array gives an empty set; the set is handed to
			// db.getCheckinIdsToDelete, and whatever that returns is deleted.
			HashSet<String> syncCheckinIds = new HashSet<String>();
			JsonNode syncCheckinIdsNode = null;
			for (Iterator checkinIdsIt = serverResponseRootNode.path("checkin_ids").iterator(); checkinIdsIt.hasNext();) {
				syncCheckinIdsNode = (JsonNode) checkinIdsIt.next();
				syncCheckinIds.add(syncCheckinIdsNode.asText());
			}
			HashSet<String> checkinIdsToDelete = db.getCheckinIdsToDelete(syncCheckinIds);
			Log.i("SYNC_CHECKINS", "deleteCheckins: deleting " + checkinIdsToDelete.size() + " checkins => " + checkinIdsToDelete.toString());
			if (!checkinIdsToDelete.isEmpty()) {
				db.deleteCheckins(checkinIdsToDelete);
			}

			// Make backup after sync checkins changes
			if (progCount > 1) {
				// progCount above 1 means at least one check-in was processed; a response with
				// only deletions makes no backup.
				db.backup();
			}
			// The completion message and the running-case reset happen only on the last page, so a
			// multi-page sync shows one completion.
			if (!moreChangesToSync) {
				endSyncCheckins();
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields missing from the node become empty strings or 0 through path(), and the check-in is
	 * always marked as sent since it came from the server.
	 */
	private void processCheckin( JsonNode checkinNode, HashSet<String> checkinIds, HashSet<String> checkinSyncTokens) {

		String caseId = checkinNode.path("case_id").asText();
		String checkinId = checkinNode.path("id").asText();
		Checkin checkin = new Checkin();
		checkin.setCheckinId(checkinId);
		checkin.setSyncToken(checkinNode.path("sync_token").asText());
		checkin.setCase_id(caseId);
		checkin.setDate(checkinNode.path("date").asText());
		checkin.setVersionId(checkinNode.path("version_id").asInt());
		checkin.setSent(true);

		// Measurements are set only when the object is present, otherwise the Checkin keeps its
		// defaults.
		if (checkinNode.has("measurements")) {
			JsonNode measurementNode = checkinNode.path("measurements");
			checkin.setLength(measurementNode.path("length").asDouble());
			checkin.setWidth(measurementNode.path("width").asDouble());
			checkin.setDepth(measurementNode.path("depth").asDouble());
			checkin.setSurfaceArea(measurementNode.path("surface_area").asDouble());
		}

		JsonNode photoMediaNode = null;
		if (checkinNode.has("photo")) {
			photoMediaNode = checkinNode.path("photo");
			checkin.setImageFileName(photoMediaNode.path("url_mobile").asText());
		}
		// Either match counts: a row with the same sync token but a different id is still updated,
		// not inserted.
		if (checkinIds.contains(checkin.getCheckinId()) || checkinSyncTokens.contains(checkin.getSyncToken())) {
			int updateResult = db.updateCheckin(checkin);
			Log.i("SYNC_CHECKINS", "updateCheckin updateResult:" + updateResult + " id:" + checkin.getCheckinId() + " syncToken:" + checkin.getSyncToken() + " date:"
					+ checkin.getDate());
		} else {
			long insertResult = db.insertCheckin(checkin, true);
			Log.i("SYNC_CHECKINS", "insertCheckin insertResult:" + insertResult + " id:" + checkin.getCheckinId() + " syncToken:" + checkin.getSyncToken() + " date:"
					+ checkin.getDate());
		}

		if (photoMediaNode != null) {
			processPhotoMedia(photoMediaNode, caseId, checkin);
		}

		if (checkinNode.has("media")) {

			for (Iterator mediaNodesIt = checkinNode.path("media").iterator(); mediaNodesIt.hasNext();) {
				final JsonNode mediaNode = (JsonNode) mediaNodesIt.next();
				// Login is checked per media item, so a logout part way through the list skips the
				// remaining items.
				if (Utils.isLogin(authToken)) {
					processMedia(mediaNode, caseId, checkinId);
				}
			}
		}

	}

	/**
	 * Builds a PhotoMedia dated from the check-in's API date and attaches any annotations. After
	 * saving it, checkPhotoMedia either moves an already present file or starts a download.
	 */
	private void processPhotoMedia(final JsonNode photoMedia, final String caseId, final Checkin checkin) {
		PhotoMedia media = new PhotoMedia();
		media.setCaseId(caseId);
		media.setCheckinId(checkin.getCheckinId());
		media.setUrlMobile(photoMedia.path("url_mobile").asText());
		media.setDate(DateUtils.parseApiDate(checkin.getDate()).getTime());

		if (photoMedia.has("annotations")) {
			ArrayList<Annotation> annotationList = new ArrayList<Annotation>();
			for (Iterator annotationsIt = photoMedia.path("annotations").iterator(); annotationsIt.hasNext();) {
				final JsonNode annotation = (JsonNode) annotationsIt.next();
				processAnnotation(annotation, annotationList);
			}
			media.setAnnotations(annotationList);
			// Reference dimensions are read only when annotations exist; a missing node gives 0
			// height and width.
			media.setAnnotationReferenceDimensions(processAnnotationReferenceDimension(photoMedia.path("annotation_reference_dimensions")));
		}

		db.createOrUpdatePhotoMedia(media, checkin);
		if (Utils.isLogin(authToken)) {
			checkPhotoMedia(media, caseId);
		}

	}

	private void processAnnotation(final JsonNode annotationJsonNode, final List<Annotation> annotationList) {
		Annotation annotation = new Annotation();
		annotation.setLabel(annotationJsonNode.path("label").asText());
		annotation.setDrawings(AnnotationHelper.convertStringToPoints(annotationJsonNode.path("points").toString()));
		// The list size is read before adding, so the first annotation gets colour index 0, the
		// second 1, and so on.
		annotation.setColorScheme(AnnotationHelper.getColorSchemeForIndex(annotationList.size()));
		annotationList.add(annotation);
	}

	private AnnotationReferenceDimension processAnnotationReferenceDimension(final JsonNode annotationReferenceJsonNode) {
		AnnotationReferenceDimension annotationReferenceDimension = new AnnotationReferenceDimension();
		annotationReferenceDimension.setHeight(annotationReferenceJsonNode.path("height").asInt());
		annotationReferenceDimension.setWidth(annotationReferenceJsonNode.path("width").asInt());
		return annotationReferenceDimension;
	}

	/**
	 * Only Media::Photo is mapped to a type; any other value leaves the media type unset.
	 * Long.valueOf throws if case_id is empty or not numeric.
	 */
	private void processMedia(final JsonNode mediaNode, final String caseId, final String checkinSyncToken) {
		final Media media = new Media();
		media.setId(mediaNode.path("id").asLong());
		media.setSyncToken(mediaNode.path("sync_token").asText());
		media.setCheckinSyncToken(checkinSyncToken);
		media.setCaseId(Long.valueOf(caseId));
		media.setDescriptionText(mediaNode.path("description").asText());
		media.setIsPrimary(mediaNode.path("is_primary").asBoolean());
		media.setUrl(mediaNode.path("url").asText());
		String mediaType = mediaNode.path("type").asText();
		switch (mediaType) {
			case "Media::Photo": {
				media.setType(Media.MediaType.PHOTO);
				break;
			}
		}
		// The record is inserted before the download starts, and the download completes
		// asynchronously after this returns.
		db.insertMedia(media);
		downloadMedia(media);
	}

	private int getResponseCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Any exception while reading the entity is reported to Bugsnag as a warning and yields null,
	 * which run() skips.
	 */
	private String getResponseBody(HttpResponse response) {
		String responseText = null;
		try {
			responseText = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			Bugsnag.notify(e, Severity.WARNING);
			responseText = null;
		}
		return responseText;
	}

	private void checkPhotoMedia(final PhotoMedia photoMedia, final String caseId) {
		String basePathMedia = photoMedia.getFolder().getAbsolutePath();
		// Looks for the file under the media folder's mobile subdirectory; the else branch
		// downloads into the media folder itself.
		File mobilePath = new File(basePathMedia + File.separator + "mobile");
		File fileMobile = new File(mobilePath.getAbsolutePath(), photoMedia.getFileName());

		if (fileMobile.exists()) {
			long userId = Utils.currentUser.getID();
			File fileEncrypted = new File(FileUtils.createCaseImageFolder(Long.valueOf(caseId), userId), photoMedia.getFileName());
			// renameTo returns false rather than throwing, and its result is only logged; the
			// .validated marker is moved alongside the file.
			boolean success = fileMobile.renameTo(fileEncrypted);
			Log.d("MEDIA_DOWNLOAD", "checkPhotoMedia file found in OLD path:" + fileMobile.getAbsolutePath() + " moving to:" + fileEncrypted.getAbsolutePath() + " " + success);
			File validatedOld = new File(fileMobile.getAbsolutePath() + ".validated");
			File validatedNew = new File(fileEncrypted.getAbsolutePath() + ".validated");
			validatedOld.renameTo(validatedNew);
			// Delete the old folder once it is empty
			File[] files = mobilePath.listFiles();
			// listFiles returns null when the path is not a readable directory; both that and an
			// empty listing remove the folder.
			if (files == null || files.length == 0) {
				mobilePath.delete();
			}
		} else {
			Log.d("MEDIA_DOWNLOAD", "checkPhotoMedia file not found in OLD path:" + fileMobile.getAbsolutePath());
			// Not in the old location, so download it
			downloadPhotoMedia(photoMedia, basePathMedia);
		}
	}

	private void downloadPhotoMedia(final PhotoMedia photoMedia, final String basePathMedia) {
		String downloadUrl = "https://backend.example/api/v3" + photoMedia.getUrlMobile() + "?auth_token=" + authToken;
		// PRDownloader runs the download asynchronously; on completion an
		// EncryptPhotoMediaAsyncTask processes the file, and errors are only logged.
		PRDownloader.download(downloadUrl, basePathMedia, photoMedia.getFileName()).build().start(new OnDownloadListener() {
			@Override
			public void onDownloadComplete() {
				Log.i("MEDIA_DOWNLOAD", "downloadPhotoMedia onDownloadComplete: " + basePathMedia + File.separator + photoMedia.getFileName());
				new EncryptPhotoMediaAsyncTask(db, photoMedia).execute();
			}

			@Override
			public void onError(com.downloader.Error error) {
				Log.i("MEDIA_DOWNLOAD", "downloadPhotoMedia onError: " + photoMedia.getUrlMobile() + " " + error.toString());
			}
		});
	}

	private void downloadMedia(final Media media) {
		File mediaPath = media.getFolder();
		// The folder is created first so the downloader has a target directory.
		mediaPath.mkdirs();
		String downloadUrl = "https://backend.example/api/v3" + media.getUrl() + "?auth_token=" + authToken;
		PRDownloader.download(downloadUrl, mediaPath.getAbsolutePath(), media.getFileName()).build().start(new OnDownloadListener() {
			@Override
			public void onDownloadComplete() {
				Log.i("SYNC_CHECKINS", " downloadMedia onDownloadComplete: https://backend.example/api/v3" + media.getUrl());
				// Each finished download is handed to EncryptMediaAsyncTask; failures are only
				// logged and the media row stays.
				new EncryptMediaAsyncTask(db, media).execute();
			}

			@Override
			public void onError(com.downloader.Error error) {
				Log.i("SYNC_CHECKINS", "downloadMedia onError: https://backend.example/api/v3" + media.getUrl() + " " + error.toString());
			}
		});
	}

	/**
	 * Shows a completion message when online and a paused message otherwise. It blocks this worker
	 * thread so the message stays for 3 s, then hides it and clears the running-case flag.
	 */
	private void endSyncCheckins() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Show sync complete message when online, paused otherwise
				if (InternetUtils.checkForInternet(activity)) {
					SyncUtils.showSyncCompleteMessage(activity, authToken);
				} else {
					SyncUtils.showSyncPausedMessage(activity, authToken);
				}
			}
		});
		waitFor(3000);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				SyncUtils.hideSyncMessageAndProgress(authToken);
			}
		});

		SyncUtils.setRunningSyncCase(false, authToken);

	}


}
