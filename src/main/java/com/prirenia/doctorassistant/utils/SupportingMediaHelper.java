/*
 * Removes the current check-in's media, deleting the files from storage before their database
 * rows, and marks media as synced for an auth token; all work goes through the shared SQLite
 * helper.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Context;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.media.Media;

import java.io.File;
import java.util.List;

public class SupportingMediaHelper {

	public static void deleteAllMediaForCheckin(Context context) {
		HealoSQLiteHelper helper = HealoSQLiteHelper.getHelper(context);
		String currentSyncToken = helper.getCurrentCheckinSyncToken();
		// A null token means there is no current check-in, so nothing is deleted.
		if (currentSyncToken != null) {
			deleteMediaFromSD(helper.getMediaForCheckin(currentSyncToken));
			helper.deleteAllMediaForCheckin(currentSyncToken);
		}
	}

	private static void deleteMediaFromSD(List<Media> mediaList) {
		for (Media media : mediaList) {
			deleteMediaFromSD(media);
		}
	}

	private static void deleteMediaFromSD(Media media) {
		File file = new File(media.getFilePath());
		// The boolean result is ignored, so a missing file does not stop the loop.
		file.delete();
	}

	public static void setMediaSynced(Context context, String authToken) {
		HealoSQLiteHelper helper = HealoSQLiteHelper.getHelper(context);
		helper.setMediaSynced(authToken);
	}

}
