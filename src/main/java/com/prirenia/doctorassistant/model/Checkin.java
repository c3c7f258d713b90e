/*
 * Represents one check-in on a case: its answers, comment, photo file, traced outline, form
 * responses, sync flags and optional wound measurements. Form responses are stored as JSON strings
 * and parsed with Gson on demand into FormResponse objects, while trace points are a JSON array
 * turned into TimedPoint values. Case and media lookups go through a HealoSQLiteHelper passed in
 * by the caller, using the case id or, failing that, the case sync token. getData flattens the
 * fields into a map, reporting form parse failures to Bugsnag instead of throwing.
 */
package com.prirenia.doctorassistant.model;

import android.util.Base64;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;

public class Checkin{

	private String checkinId;
	private String case_id;
	private String answers;
	private String imageFileName;
	private String date;
	private String comment;
	private String trace_points;
	private boolean isMirrored;
	private String formResponse;
    private String preFormResponse;
	/**
	 * Kept as an int flag rather than a boolean; getData sends it unchanged under "is_deferred".
	 */
	private int is_deferred;
	private boolean isSkipPhoto;

	private String caseSyncToken;
	private Long userID;

	private String syncToken;
	private int versionId;

	/**
	 * Starts false and changes only through its setter.
	 */
	private boolean imageSyncedSuccessfully = false;

	private boolean isSent;
	private boolean isCompleted;

	// For Smart Photos
	private Double surfaceArea;
	private Double length;
	private Double width;
    private Double depth;

	public boolean getIsSkipPhoto() { return isSkipPhoto; }
	public void setIsSkipPhoto(boolean isSkipPhoto) { this.isSkipPhoto = isSkipPhoto; }

	public String getCaseSyncToken(){
		return caseSyncToken;
	}

	public void setCaseSyncToken(String case_sync_token){
		this.caseSyncToken = case_sync_token;
	}

	public int getIs_deferred() {
		return is_deferred;
	}

	public void setIs_deferred(int is_deferred) {
		this.is_deferred = is_deferred;
	}

	public String getCheckinId() {
		return checkinId;
	}

	public void setCheckinId(String checkIn_id) {
		this.checkinId = checkIn_id;
	}

	public String getCase_id() {
		return case_id;
	}

	public void setCase_id(String case_id) {
		this.case_id = case_id;
	}

	public String getAnswers() {
		return answers;
	}

	public void setAnswers(String answers) {
		this.answers = answers;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isSmartPhoto() {
		// True only for a string longer than 6 characters, so an empty array "[]" counts as no
		// outline while "[[1,2],[3,4]]" counts as one.
		return (getTrace_points() != null && !getTrace_points().isEmpty() && getTrace_points().length() > 6);
	}

	public String getTrace_points() {
		return trace_points;
	}

	/**
	 * Returns the raw JSON string, the same value as getTrace_points.
	 */
	public String getTracePointsForSync() {
		return trace_points;
	}

	/**
	 * Parses a JSON array of numeric arrays, e.g. "[[1.0,2.0],[3.5,4.0]]" gives two points (1,2)
	 * and (3.5,4); only the first two numbers of each entry are used, and null or empty input
	 * yields an empty list.
	 */
	public List<TimedPoint> getTimedTracePoints() {
		List<TimedPoint> tp = new ArrayList<TimedPoint>();

        if (this.trace_points != null && !this.trace_points.isEmpty()) {
			ArrayList<Float[]> trace_points = new Gson().fromJson(this.trace_points, new TypeToken<ArrayList<Float[]>>(){}.getType());
			if (trace_points != null) {
				for (Float[] point : trace_points) {
					tp.add(new TimedPoint(point[0], point[1]));
				}
			}
		}

		return tp;
	}

	public void setTrace_points(String trace_points) {
		this.trace_points = trace_points;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String image_file_name) {
		this.imageFileName = image_file_name;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	/**
	 * Builds an id from a UTC "yyyy-MM-dd HH:mm:ss" timestamp, the current user id, the current
	 * case id and a random number below 1,000,000, joined by hyphens and Base64-encoded without
	 * line breaks. If reading a segment throws, that segment stays empty but its hyphens remain.
	 */
	public static String createCheckinID() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(tz);
		String nowAsISO = df.format(new Date());
		String uuid = nowAsISO + "-";

		try {
			uuid += Utils.currentUser.getID();
		} catch (Exception e) {}
		uuid += "-";
		try {
			uuid += Utils.caseId;
		} catch (Exception e) {}
		uuid += "-" + new Random().nextInt(1000000);

		return new String(Base64.encode(uuid.getBytes(), Base64.NO_WRAP));
	}

	public boolean isMirrored() { return isMirrored; }
	public void setIsMirrored(boolean isMirrored) { this.isMirrored = isMirrored; }

	public String getFormResponse() { return formResponse; }
    /**
     * Gson turns a null string into null, so this returns null when no form response was set.
     */
    public FormResponse getFormResponseObject() {
        return new Gson().fromJson(formResponse, new TypeToken<FormResponse>(){}.getType());
    }
    /**
     * Re-serializes the parsed form response through its own toJsonObject; on JSONException the
     * stack trace is printed and null is returned.
     */
    public String getFormResponseStringForSync() {
	    FormResponse formResponse = getFormResponseObject();

        try {
            return formResponse.toJsonObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
    public String getPreFormResponse() { return preFormResponse; }
    public FormResponse getPreFormResponseObject() {
        return new Gson().fromJson(preFormResponse, new TypeToken<FormResponse>(){}.getType());
    }
	public void setFormResponse(String formResponse) { this.formResponse = formResponse; }
    public void setPreFormResponse(String preFormResponse) { this.preFormResponse = preFormResponse; }

	/**
	 * A null or empty string means no response without any parsing; otherwise the answer rests on
	 * isEmpty of the parsed FormResponse.
	 */
	public boolean hasFormResponse() {
        if (getFormResponse() == null) {
            return false;
        }
        if (getFormResponse().isEmpty()) {
            return false;
        }

        return !(getFormResponseObject().isEmpty());
    }

	public boolean isImageSyncedSuccessfully() {
		return imageSyncedSuccessfully;
	}

	public void setImageSyncedSuccessfully(boolean imageSyncedSuccessfully) {
		this.imageSyncedSuccessfully = imageSyncedSuccessfully;
	}

	public int getVersionId() { return versionId; }
	public void setVersionId(int version_id) {
		this.versionId = version_id;
	}

	public boolean isSent() { return isSent; }
	public void setSent(boolean isSent) { this.isSent = isSent; }

	public boolean isCompleted() { return isCompleted; }
	public void setCompleted(boolean isCompleted) { this.isCompleted = isCompleted; }

	/**
	 * Prefers the case id when it is non-empty and falls back to the case sync token, e.g. case_id
	 * "" with token "123" gives "123".
	 */
	public String getCaseIdOrSyncToken() {
		return (getCase_id() != null && !getCase_id().isEmpty() ? getCase_id() : getCaseSyncToken());
	}

	public Long getCaseIdOrSyncTokenAsLong() {
		// Long.parseLong throws NumberFormatException when the chosen value is null or not
		// numeric, and getCase and getPatient pass that on.
		return Long.parseLong(getCaseIdOrSyncToken());
	}

	// For Smart Photos
	public Double getSurfaceArea() {
		return surfaceArea;
	}
	public void setSurfaceArea(Double surfaceArea) {
		this.surfaceArea = surfaceArea;
	}
	public Double getLength() {
		return length;
	}
	public void setLength(Double length) {
		this.length = length;
	}
	public Double getWidth() {
		return width;
	}
	public void setWidth(Double width) {
		this.width = width;
	}
	public Double getDepth() { return depth; }
	public void setDepth(Double depth) {
		this.depth = depth;
	}

	/**
	 * Depth is not required; width and length alone count as measurements.
	 */
	public boolean hasMeasurements() {
		return (width != null && length != null);
	}

	public boolean hasSmartMeasurements() {
		// Smart measurements additionally need a surface area.
		return (hasMeasurements() && surfaceArea != null);
	}

	public Case getCase(HealoSQLiteHelper helper) {
		return helper.getCase(getCaseIdOrSyncTokenAsLong());
	}

	public Patient getPatient(HealoSQLiteHelper helper) {
		// Chains two lookups, so the case must be found before the patient can be read from it.
		return getCase(helper).getPatient(helper);
	}

	public ArrayList<Media> getMedia(HealoSQLiteHelper helper) {
		// Media are looked up by the check-in id, not by the case.
		return helper.getMediaForCheckin(getCheckinId());
	}

	public boolean hasMedia(HealoSQLiteHelper helper) {
		return !getMedia(helper).isEmpty();
	}

	public String getSyncToken() { return syncToken; }
	public void setSyncToken(String syncToken) { this.syncToken = syncToken; }

	public HashMap<String, Serializable> getData() {
		HashMap<String, Serializable> data = new HashMap<>();

		data.put("id", getCheckinId());
		data.put("version_id", getVersionId());
		data.put("case_id", getCase_id());
		data.put("case_sync_token", getCaseSyncToken());
		data.put("is_deferred", getIs_deferred());
		data.put("is_skip_photo", getIsSkipPhoto());
		data.put("is_sent", isSent());
		data.put("is_completed", isCompleted());
		data.put("comment", getComment());
		data.put("date", getDate());
		data.put("trace_points", getTrace_points());
		data.put("image_file_name", getImageFileName());

        // Each form response is parsed in its own try, so a bad form_response still lets
        // pre_form_response be added; a failing parse leaves its key out of the map and is
        // reported to Bugsnag as a warning.
        try {
            data.put("form_response", getFormResponseObject());
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
        }
        try {
            data.put("pre_form_response", getPreFormResponseObject());
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
        }

		return data;
	}

	@Override
	public String toString() {
        // Also prints userID, answers, isMirrored and the measurements, which getData does not
        // include.
        return "Checkin { checkinId=" + getCheckinId() + " syncToken=" + getSyncToken() + " versionId=" + getVersionId() +
                        " case_id=" + getCase_id() + " answers=" + getAnswers() +
                        " formResponse=" + getFormResponse() + " preFormResponse=" + getPreFormResponse() +
                        " date=" + getDate() + " comment=" + getComment() + " trace_points=" + getTrace_points() +
                        " imageFileName=" + getImageFileName() + " caseSyncToken=" + getCaseSyncToken() + " userID=" + getUserID() +
                        " is_deferred=" + getIs_deferred() + " isMirrored=" + isMirrored() +
                        " imageSyncedSuccessfully=" + isImageSyncedSuccessfully() +
                        " isSkipPhoto=" + getIsSkipPhoto() + " isSent=" + isSent() + " isCompleted=" + isCompleted() +
                        " surfaceArea=" + getSurfaceArea() + " length=" + getLength() + " width=" + getWidth() +
                        " depth=" + getDepth() + "}";
	}
}
