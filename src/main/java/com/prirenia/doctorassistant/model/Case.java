/*
 * Holds one case, filled from JSON by the fromJson overloads or through setters, and derives dates
 * and texts from it. The string and stream forms parse into a Jackson tree for the tree form,
 * which copies each field, marks the case as created online and active, and takes its user from
 * Utils.currentUser. Check-in dates come from a JSON list of day offsets counted from the start
 * date at HomeActivity.alertTime, and the next-date, countdown and button-text methods build on
 * that one calculation. Sync state is kept as 0/1 ints and counts and rendered as short colored
 * HTML snippets.
 */
package com.prirenia.doctorassistant.model;

import com.bugsnag.android.Bugsnag;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Case implements Serializable {
	
	public static final String[] IMAGE_TYPES = { "thumb", "mobile" };
	private static final int INITIAL_PICTURE_NULL = -1;
	/**
	 * Numeric case ID; fromJson stores -1 when the JSON has no usable id. isSameCase compares its
	 * decimal text, and handleIdChange uses it as the new folder name.
	 */
	private long ID;
	private long userID;
	private long patientID;
	private long questionSetID;
	private String title;
	private String subTitle;
	private String status;
	/**
	 * API date text that getProcedureDateDate parses, so it is day zero for every check-in date
	 * and for the day count.
	 */
	private String startDate;
	private String endDate;
	private String createdAt;
	private String updatedAt;
	private String firstCheckinDate;
	/**
	 * Kept as the raw API text: a JSON null arrives from Jackson's asText() as the word "null",
	 * which hasCheckins and fromJson test for instead of Java null.
	 */
	private String lastCheckinDate;
	private String statusText;
	private String initialStatusText;
	private long alertIntervalSeconds;
	private long checkInCount;
	private long photoCount;
	/**
	 * alerts, askInitialQuestions and mobileGalleryEnabled hold 1 or 0, converted from JSON
	 * booleans by fromJson.
	 */
	private int alerts;
	private int askInitialQuestions;
	private int mobileGalleryEnabled;
	private int casePosition;
	/**
	 * isReminderSet and shouldSetReminder hold the strings "true" or "false" rather than booleans.
	 */
	private String isReminderSet;
	private String shouldSetReminder;
	private long nextCheckInDateMillis;
	private String initialPictureName;
	private long initialPictureID;
	private boolean initialPictureMirrored;
	private int active;
	private long lastVersionId;
	private int is_hiden;
	private String dataJson;
	private String lastCheckinResponsesJson;
	private Integer unsyncedCheckinCount; //number of checkins that didn't yet get successfully created on the server
	/**
	 * Any value above 0 makes hasSyncFailedCheckins true, and that error text then wins over the
	 * syncing text in both status methods.
	 */
	private int syncFailedCheckinCount;
	public void setCheckinScheduleString(String checkinScheduleString) {
		this.checkinScheduleString = checkinScheduleString;
	}

	/**
	 * Raw JSON text of the check-in schedule, a list of whole day offsets after the start date
	 * such as [1,3,7]; getCheckinSchedule parses it again on each call.
	 */
	private String checkinScheduleString;
	private String checkinScheduleDescription;
	private String procedureDate;
	private String sync_token;

	private int check_offline;
	private int isSynced;
	private int isSyncedPhotos;
	private boolean checkinRemindersScheduledNoticeShown;
	/**
	 * Lazily filled cache of lastCheckinResponsesJson, set on the first call to
	 * getLastCheckinResponses.
	 */
	private HashMap<String, ArrayList<String>> lastCheckinResponses;

	/**
	 * Returns null instead of throwing when the text is not valid JSON; the error is only printed.
	 */
	public static Case fromJson(String json) {
		try {
			return fromJson(new ObjectMapper().readTree(json));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same contract as the string form: a read or parse error gives null.
	 */
	public static Case fromJson(InputStream jsonStream) {
		try {
			return fromJson(new ObjectMapper().readTree(jsonStream));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A field missing from the node comes back from path(...) as a missing node, so asText() gives
	 * an empty string and asLong()/asInt() give 0 unless a default is passed, as with -1 for id,
	 * initial_picture_id and question_set_id.
	 */
	public static Case fromJson(JsonNode jsonNode) {
		Case c = new Case();

		c.setSync_token(jsonNode.path("sync_token").asText());
		// Every case built here counts as created online (hasBeenCreatedOnline is true) and is
		// marked active.
		c.setCheck_offline(1);

		c.setPatientID(jsonNode.path("patient_id").asLong());
		c.setTitle(jsonNode.path("title").asText("case_title"));
		c.setSubTitle(jsonNode.path("sub_title").asText("case_sub_title"));
		c.setCaseID(jsonNode.path("id").asLong(-1));
		c.setStatus(jsonNode.path("status").asText("case_status"));
		// asText(null) leaves initialPictureName null, not empty, when the field is absent or JSON
		// null.
		c.setInitialPictureName(jsonNode.path("initial_picture").asText(null));
		c.setInitialPictureID(jsonNode.path("initial_picture_id").asLong(-1));
		c.setIsActive(1);
		c.setQuestionSetID(jsonNode.path("question_set_id").asInt(-1));
		c.setStartDate(jsonNode.path("start_date").asText());
		c.setEndDate(jsonNode.path("end_date").asText());
		c.setDateCreated(jsonNode.path("created_at").asText());
		c.setDateUpdated(jsonNode.path("updated_at").asText());
		c.setFirstCheckinDate(jsonNode.path("first_checkin_date").asText());
		c.setLastCheckinDate(jsonNode.path("last_checkin_date").asText());
		c.setLastVersionId(jsonNode.path("last_version_id").asLong());
		// toString() keeps the schedule as JSON text, e.g. [1,3,7], rather than reading a scalar;
		// getCheckinSchedule decodes it later with Gson.
		c.setCheckinScheduleString(jsonNode.path("checkin_schedule").toString());
		c.setCheckinScheduleDescription(jsonNode.path(
				"checkin_schedule_description").asText());
		c.setProcedureDate(jsonNode.path("procedure_date").asText());

		c.setStatusText(jsonNode.path("status_text").asText());
		c.setInitialStatusText(jsonNode.path("initial_status_text").asText());
		c.setAlertIntervalSeconds(jsonNode.path("alert_interval_seconds")
				.asInt());
		c.setCheckInCount(jsonNode.path("checkin_count").asInt());
		c.setPhotoCount(jsonNode.path("photo_count").asInt());
		c.setDataJson(jsonNode.path("data_serialized").asText());
		c.setLastCheckinResponsesJson(jsonNode.path("last_checkin_responses_serialized").asText());

		// JSON booleans are stored as 1 or 0; an absent field gives 0.
		c.setAlerts(jsonNode.path("alerts").asBoolean(false) ? 1 : 0);
		c.setAskInitialQuestions(jsonNode.path("ask_initial_questions").asBoolean(false) ? 1 : 0);
		c.setMobileGalleryEnabled(jsonNode.path("mobile_gallery_enabled").asBoolean(false) ? 1 : 0);

		// Utils.currentUser must be non-null here or this line throws NullPointerException.
		c.setUserID(Utils.currentUser.getID());

		// The reminder is never marked as set on load. shouldSetReminder ends up "true" only when
		// last_checkin_date is not the text "null" and alerts is 1; a missing date gives "" and
		// still passes. Example: alerts true with a real date gives "true", while alerts false or
		// a JSON null date gives "false".
		c.setIsReminderSet("false");
		if (!(c.getLastCheckinDate().equals("null") || c.getAlerts() == 0)) {

			if (!(c.getLastCheckinDate().equals("null") || c.getAlerts() != 1)) {
				c.setShouldSetReminder("true");
			} else {
				c.setShouldSetReminder("false");
			}
		} else {
			c.setShouldSetReminder("false");
		}

		return c;
	}

	public int getCasePosition() {
		return casePosition;
	}

	public String getCheckinScheduleString() {
		return checkinScheduleString;
	}

	/**
	 * Gson gives null for empty text, which nextCheckinDate treats as having no schedule.
	 */
	private ArrayList<Integer> getCheckinSchedule() {

		Gson gson = new Gson();
		String response = getCheckinScheduleString();
		Type collectionType = new TypeToken<ArrayList<Integer>>() {
		}.getType();
		return (ArrayList<Integer>) gson.fromJson(response, collectionType);

	}

	public void setProcedureDate(String procedureDate) {
		this.procedureDate = procedureDate;

	}

	public String getCheckinScheduleDescription() {
		return checkinScheduleDescription;
	}

	public void setCheckinScheduleDescription(String checkinScheduleDescription) {
		this.checkinScheduleDescription = checkinScheduleDescription;
	}

	/**
	 *
	 * @return int 0 or 1
	 */
	public int isSyncedInt() {

		return isSynced;
	}

	/**
	 *
	 * @return boolean true for 1 means already synced or false for 0 means has to be synced
	 */
	public boolean isSynced() {
		return isSyncedInt() == 1;
	}


	/**
	 *
	 * @param isSynced
	 * 				whether case is synced
	 */
	public void setIsSynced(boolean isSynced) {
		this.setIsSynced(isSynced ? 1 : 0);
	}

	/**
	 * isSynced parameter can only accept 0 or 1. For 0 case has to be synced
	 * 											1 case already synced
	 * @param isSynced
	 * 				0 or 1
	 */
	public void setIsSynced(int isSynced) {
		this.isSynced = isSynced;
	}

	/**
	 *
	 * @return int 0 or 1
	 */
	public int isSyncedPhotosInt() {

		return isSyncedPhotos;
	}

	/**
	 *
	 * @return boolean true for 1 means photos already synced or false for 0 means photos have to be synced
	 */
	public boolean isSyncedPhotos() {
		return isSyncedPhotosInt() == 1;
	}


	/**
	 *
	 * @param isSynced
	 * 				whether the case photos are synced
	 */
	public void setIsSyncedPhotos(boolean isSynced) {
		this.setIsSyncedPhotos(isSynced ? 1 : 0);
	}

	/**
	 * isSynced parameter can only accept 0 or 1. For 0 photos have to be synced
	 * 											1 photos already synced
	 * @param isSynced
	 * 				0 or 1
	 */
	public void setIsSyncedPhotos(int isSynced) {
		this.isSyncedPhotos = isSynced;
	}

	public int getIs_hiden() {
		return is_hiden;
	}

	public void setIs_hiden(int is_hiden) {
		this.is_hiden = is_hiden;
	}

	/**
	 * @return 0 when the case has been created locally,
	 * 			1 when the case has been created online
	 */
	public int getCheck_offline() {
		return check_offline;
	}

	/**
	 *
	 * @param check_offline
	 * 				It is integer which has 0 or 1 value
	 */
	public void setCheck_offline(int check_offline) {
		this.check_offline = check_offline;
	}

	public boolean hasBeenCreatedOnline() {
		return getCheck_offline() == 1;
	}

	public String getSync_token() {
		return sync_token;
	}

	
	public void setSync_token(String syncToken) {
		this.sync_token = syncToken;
	}

	public long getCaseID() {
		return ID;
	}

	public void setCaseID(long id) {
		this.ID = id;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInitialPictureName() {
		return initialPictureName;
	}

	public void setInitialPictureName(String initialPictureName) {
		this.initialPictureName = initialPictureName;
	}

	public long getInitialPictureID() {
		return initialPictureID;
	}

	public void setInitialPictureID(long initialPictureID) {
		this.initialPictureID = initialPictureID;
	}

	/**
	 * Exact, case-sensitive match on the status text; isStatusPending works the same way.
	 */
	public boolean isStatusActive() {

		return (status != null && status.equals("active"));
	}

	public boolean isStatusPending() {

		return (status != null && status.equals("pending"));

	}

	
	/**
	 * Matches either identity a case can have: the numeric ID as decimal text, e.g. ID 42 matches
	 * "42", or the sync token. A null argument is reported to Bugsnag and counts as no match.
	 */
	public boolean isSameCase(String caseIDOrSyncToken) {
		if (caseIDOrSyncToken == null) {
			Bugsnag.notify(new IllegalArgumentException("caseIdOrSyncToken cannot be null"));
			return false;
		}
		
		if (String.valueOf(this.getCaseID()).equals(caseIDOrSyncToken)) return true;

		return (this.getSync_token() != null && this.getSync_token().equals(caseIDOrSyncToken));
		
	}

	
	public int getIsActive() {
		return this.active;
	}

	
	public void setIsActive(int active) {
		this.active = active;
	}

	public long getQuestionSetID() {
		return questionSetID;
	}

	public void setQuestionSetID(long questionSetID) {
		this.questionSetID = questionSetID;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getDateCreated() {
		return createdAt;
	}

	public void setDateCreated(String dateCreated) {
		this.createdAt = dateCreated;
	}

	public String getDateUpdated() {
		return updatedAt;
	}

	public void setDateUpdated(String dateUpdated) {
		this.updatedAt = dateUpdated;
	}

	public String getFirstCheckinDate() {
		return firstCheckinDate;
	}

	public void setFirstCheckinDate(String firstCheckinDate) {
		this.firstCheckinDate = firstCheckinDate;
	}
	
	/**
	 * False both for Java null and for the text "null" in any letter case.
	 */
	public boolean hasCheckins() {
		return (lastCheckinDate != null && !lastCheckinDate.equalsIgnoreCase("null"));
	}

	public String getLastCheckinDate() {
		return lastCheckinDate;
	}
	
	/**
	 * When this returns null, nextCheckinDate falls back to the start date as its reference.
	 */
	public Date getLastCheckinDateDate() {
		return DateUtils.parseApiDate(lastCheckinDate);
	}

	public void setLastCheckinDate(String lastCheckinDate) {
		this.lastCheckinDate = lastCheckinDate;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getInitialStatusText() {
		return initialStatusText;
	}

	public void setInitialStatusText(String initialStatusText) {
		this.initialStatusText = initialStatusText;
	}

	public long getAlertIntervalSeconds() {
		return this.alertIntervalSeconds;
	}

	public void setAlertIntervalSeconds(long alertIntervalSeconds) {
		this.alertIntervalSeconds = alertIntervalSeconds;
	}

	public long getCheckInCount() {
		return this.checkInCount;
	}

	public void setCheckInCount(long checkInCount) {
		this.checkInCount = checkInCount;
	}

	public int getAlerts() {
		return this.alerts;
	}

	public void setAlerts(int alerts) {
		this.alerts = alerts;
	}

	public int getAskInitialQuestions() {
		return this.askInitialQuestions;
	}

	public void setAskInitialQuestions(int askInitialQuestions) {
		this.askInitialQuestions = askInitialQuestions;
	}

	public int getMobileGalleryEnabled() {
		return this.mobileGalleryEnabled;
	}
	
	public void setMobileGalleryEnabled(int mobileGalleryEnabled) {
		this.mobileGalleryEnabled = mobileGalleryEnabled;
	}

	public String getIsReminderSet() {
		return isReminderSet;
	}

	public void setIsReminderSet(String isReminderSet) {
		this.isReminderSet = isReminderSet;
	}

	public String getShouldSetReminder() {
		return shouldSetReminder;
	}

	public void setShouldSetReminder(String shouldSetReminder) {
		this.shouldSetReminder = shouldSetReminder;
	}

	public long getNextCheckInDateMillis() {
		return nextCheckInDateMillis;
	}

	public void setNextCheckInDateMillis(long nextCheckInDateMillis) {
		this.nextCheckInDateMillis = nextCheckInDateMillis;

	}

	public long getLastVersionId() {
		return lastVersionId;
	}

	public void setLastVersionId(long lastVersionId) {
		this.lastVersionId = lastVersionId;
	}

	

	@Override
	public String toString() {

		// Builds a one-line dump of a subset of the fields for logging; sync counts, tokens and
		// JSON blobs are left out.
		StringBuilder data = new StringBuilder();

		data.append("Case")
			.append(" { ")
			.append("id=").append(this.getCaseID()).append(" ")
			.append("user_id=").append(this.getUserID()).append(" ")
			.append("title=").append(this.getTitle()).append(" ")
			.append("sub_title=").append(this.getSubTitle()).append(" ")
			.append("status=").append(this.getStatus()).append(" ")
			.append("initial_picture=").append(this.getInitialPictureName()).append(" ")
			.append("active=").append(this.getIsActive()).append(" ")
			.append("question_set_id=").append(this.getQuestionSetID()).append(" ")
			.append("start_date=").append(this.getStartDate()).append(" ")
			.append("end_date=").append(this.getEndDate()).append(" ")
			.append("created_at=").append(this.getDateCreated()).append(" ")
			.append("updated_at=").append(this.getDateUpdated()).append(" ")
			.append("first_checkin_date=").append(this.getFirstCheckinDate()).append(" ")
			.append("last_checkin_date=").append(this.getLastCheckinDate()).append(" ")
			.append("status_text=").append(this.getStatusText()).append(" ")
			.append("initial_status_text=").append(this.getInitialStatusText()).append(" ")
			.append("alert_interval_seconds=").append(this.getAlertIntervalSeconds()).append(" ")
			.append("alerts=").append(this.getAlerts()).append(" ")
			.append("ask_initial_questions=").append(this.getAskInitialQuestions()).append(" ")
			.append("mobile_gallery_enabled=").append(this.getMobileGalleryEnabled()).append(" ")
			.append("case_position=").append(this.getCasePosition()).append(" ")
			.append("is_reminder_set=").append(this.getIsReminderSet()).append(" ")
			.append("should_set_reminder=").append(this.getShouldSetReminder()).append(" ")
			.append("last_version_id=").append(this.getLastVersionId()).append(" ")
			.append("next_check_in_date_millis=").append(this.getNextCheckInDateMillis());

		return data.toString();
	}

	

	public long getPatientID() {
		return patientID;
	}

	public void setPatientID(long patientID) {
		this.patientID = patientID;
	}

	 /**
	  * Parses startDate with DateUtils.parseApiDate; the schedule calculations and
	  * daysSinceProcedure all use this as day zero.
	  */
	 private Date getProcedureDateDate() {
	    	
	    	return DateUtils.parseApiDate(this.startDate);
	    }
	    
	    /**
	     * Takes the date from getProcedureDateDate and replaces hour and minute with
	     * HomeActivity.alertTime, parsed as "hh:mm aa" in the US locale. Seconds are kept.
	     * Example: 10:15:30 with "08:00 AM" gives 08:00:30. Returns null if either date is
	     * unavailable.
	     */
	    private Date getProcedureDateAtAlertTime() {
	    	Date procedureDate = getProcedureDateDate();
	    	if (procedureDate == null) {
	    		return null;
	    	}
	    	
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTime(procedureDate);

			SimpleDateFormat localDate = new SimpleDateFormat("hh:mm aa", Locale.US);
			Date alertClock;
			try {
				// alertTime is read from HomeActivity on each call, so changing it moves every
				// computed check-in date.
				alertClock = localDate.parse(HomeActivity.alertTime);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}

			java.util.Calendar c = Calendar.getInstance();
			c.setTime(alertClock);
			// HOUR_OF_DAY carries the AM/PM result, so "08:00 PM" sets hour 20 on the start date.
			calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));

			return calendar.getTime();
	    }
	    
	    /**
	     * The reference is the last check-in when one parses, otherwise the start date, so the
	     * result is the first schedule entry lying more than half a day past that reference.
	     */
	    public Date nextCheckinDate() {
	    	//check if we have had any checkins, if we have calculate the next based on the last
			Date lastCheckinDate = getLastCheckinDateDate();
	    	return nextCheckinDate(lastCheckinDate == null ? getProcedureDateDate() : lastCheckinDate);
	    }

	    /**
	     * Returns null when the schedule is missing, when either date is null (the resulting
	     * exception is caught), or when no entry lies far enough ahead. Entries are checked in
	     * list order and the first match wins, so the result is the earliest only for an ascending
	     * schedule.
	     */
	    private Date nextCheckinDate(Date referenceDate) {
			Date procedureDateAtAlertTime = getProcedureDateAtAlertTime();
			
			if (getCheckinSchedule() == null) {
				return null;
			}
			
			long diff = 0;
			try {
				long referenceDateTimeStamp = (referenceDate.getTime());
				// Seconds from the start date at alert time to the reference; negative if the
				// reference is earlier.
				diff = (referenceDateTimeStamp - procedureDateAtAlertTime.getTime()) / 1000;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			// Fractional days. Example with schedule [1,3,7]: at 2.4 days, 2.9 < 3, so day 3 is
			// returned; at 2.6 days, 3.1 fails for 3, so day 7 is chosen.
			double daysSinceProcedure = diff / 86400.0;
			for (int nextCheckinDays : getCheckinSchedule()) {

				boolean isNextCheckinWithInAlertTime = (daysSinceProcedure + 0.5 < nextCheckinDays);

				//a half-day margin keeps a check-in that is already due from being skipped

				if (isNextCheckinWithInAlertTime) {
					java.util.Calendar nextCalendar = java.util.Calendar
							.getInstance();
					nextCalendar.setTime(procedureDateAtAlertTime);
					// Whole calendar days are added to the alert-time base, so every result keeps
					// the alert clock time.
					nextCalendar.add(java.util.Calendar.DAY_OF_MONTH, nextCheckinDays);

					return nextCalendar.getTime();
				}
			}
			return null;
	    }

		/**
		 * Whole seconds from now to the next check-in, or 0 when there is none. It can be
		 * negative, since the date is computed from the last check-in rather than from now.
		 */
		public long secondsTillNextCheckin() {
			Date nextCheckinDate = nextCheckinDate();
			if (nextCheckinDate == null) {
				return 0;
			}
			Date nowDate = new Date();
			return (nextCheckinDate.getTime() - nowDate.getTime()) / 1000;
		}

	 	/**
	 	 * Depends only on whether the current user is a patient, not on this case's schedule
	 	 * string.
	 	 */
	 	public boolean hasCheckinSchedule() { return (Utils.currentUser != null && Utils.currentUser.isPatient()); }
	 	
	 	
	    //set button text according to case status and check-in schedule
	    public String getCheckinButtonText(boolean shortAsPossible) {
			// Non-patients always get the plain status text.
			boolean isPatient = (Utils.currentUser != null && Utils.currentUser.isPatient());
	    	if (!isPatient) {
				return statusText;
			}

			Date nextCheckinTime = nextCheckinDate();
	    	
	    	// A countdown is shown only for active cases with a next date; with under 5 seconds
	    	// left, including overdue negative values, the status text is used instead.
	    	if (isStatusActive() && isPatient && nextCheckinTime != null) {

				long diffSeconds = secondsTillNextCheckin();
				if (diffSeconds < 5) {
					return statusText;
				}

				String returnText = "";
				//in days 86.400 seconds in a day
				float diffDays = (float) (diffSeconds / (24 * 3600.0));
				long diffDaysRounded = Math.round(diffDays);

				int diffHoursFloored = (int) Math.floor(diffDays);
				float diffHoursRemained = ((diffDays) - (float) diffHoursFloored) * 24;
				long diffHoursRounded = Math.round(diffHoursRemained);

				int diffMinutesCeiled = (int) Math.ceil(((diffHoursRemained) - (int) Math.floor(diffHoursRemained)) * 60);

				System.out.println("ggrtdfvd days = " + diffDays);
				System.out.println("ggrtdfvd daysRounded = " + diffDaysRounded);
				System.out.println("ggrtdfvd daysFloor = " + diffHoursFloored);
				System.out.println("ggrtdfvd hours = " + diffHoursRemained);
				System.out.println("ggrtdfvd hoursRounded = " + diffHoursRounded);
				System.out.println("ggrtdfvd minutesCeil = " + diffMinutesCeiled);

				// Short form shows rounded days when over one day, otherwise rounded leftover
				// hours, with the singular "hour" only for exactly 1; 36000 seconds gives "10
				// hours".
				if (shortAsPossible) {
					if (diffDays > 1) {
						returnText += diffDaysRounded + " days";
					} else if (diffHoursRounded > 1 || diffHoursRounded == 0) {
						returnText += diffHoursRounded + " hours";
					} else {
						returnText += diffHoursRounded + " hour";
					}
				} else {
					// Long form joins whole days and rounded hours, e.g. 36000 seconds gives "10
					// hours until next check-in". Minutes appear only when less than one hour
					// remains in total; with whole days and under an hour left, only the days are
					// shown.
					if (diffHoursFloored > 0) {
						returnText += diffHoursFloored + " day";
						if (diffHoursFloored > 1) {
							returnText += "s";
						}
					}
					if (diffHoursRemained >= 1) {
						if (diffHoursFloored > 0) {
							returnText += ", ";
						}
						returnText += diffHoursRounded + " hour";
						if (diffHoursRounded > 1) {
							returnText += "s";
						}
					} else if (diffHoursFloored == 0) {
						returnText += diffMinutesCeiled + " minute";
						if (diffMinutesCeiled > 1) {
							returnText += "s";
						}
					}
					returnText += " until next check-in";
				}
				return returnText;
			} else if (isStatusPending()) {
	    		if (shortAsPossible) {
					return statusText;
				}
	    		return "Follow-up Schedule Pending";
			}
	    	return statusText;
	    }

	 	public ScheduledAction getNewScheduledCheckinReminder() {
	 		return getNewScheduledAction("checkin_reminder");
		}
	 	
	 	/**
	 	 * Copies this case's patient, user and schedule description into the new action and links
	 	 * the action back to this case.
	 	 */
	 	private ScheduledAction getNewScheduledAction(String actionType) {
			ScheduledAction action = new ScheduledAction(actionType);
	 		action.setCase(this);
	 		action.setPatientId(this.getPatientID());
	 		action.setUserID(this.userID);
	 		action.setCheckinScheduleDescription(this.getCheckinScheduleDescription());
	 		return action;
		}
	 	
	 	/**
	 	 * Feeds each date back in as the next reference. Each step must pick an offset more than
	 	 * half a day past the previous one, so the loop ends after at most one date per schedule
	 	 * entry. Example: [1,3,7] with no check-ins yet yields three dates, and none when the
	 	 * schedule is missing.
	 	 */
	 	public ArrayList<Date> getNextCheckinDates() {
	 		ArrayList<Date> nextCheckinDates = new ArrayList<Date>();
	    	
	    	Date nextCheckinDate = nextCheckinDate();
	    	
	    	while(nextCheckinDate != null) {
	    		nextCheckinDates.add(nextCheckinDate);
	    		nextCheckinDate = nextCheckinDate(nextCheckinDate);
	    	}
	    	
	    	return nextCheckinDates;
	 	}

		/**
		 * diff / 86400 is integer division, so the value is whole days truncated toward zero
		 * before boxing; 2.9 days gives 2.0. Returns null when there is no start date.
		 */
		private Double daysSinceProcedure() {
			if (getProcedureDateDate() == null) {
				return null;
			}
			
			Date date = new Date();
			long diff = (date.getTime() - getProcedureDateDate().getTime()) / 1000;
			return new Double(diff / 86400);
		}

		/**
		 * Gives texts such as "+1 day", "+3 days" or "+0 days", and an empty string when
		 * getProcedureDateDate gives null.
		 */
		public String daysSinceProcedureText() {
			Double daysSinceAlert = daysSinceProcedure();
			if (daysSinceAlert == null) return "";
			int intValue = daysSinceAlert.intValue();
			return "+" + intValue + " day" + (intValue != 1 ? "s" : "");
		}

		public boolean isInitialPictureMirrored() {
			return initialPictureMirrored;
		}

		public void setInitialPictureMirrored(boolean initialPictureMirrored) {
			this.initialPictureMirrored = initialPictureMirrored;
		}

	public Integer getUnsyncedCheckinCount() {
		return unsyncedCheckinCount;
	}

	public void setUnsyncedCheckinCount(Integer unsyncedCheckinCount) {
		this.unsyncedCheckinCount = unsyncedCheckinCount;
	}

	public int getSyncFailedCheckinCount() {
		return syncFailedCheckinCount;
	}

	public void setSyncFailedCheckinCount(int syncFailedCheckinCount) {
		this.syncFailedCheckinCount = syncFailedCheckinCount;
	}

	/**
	 * Parsed once and cached; returns null when there is no JSON. Once the cache is filled, a
	 * later value passed to setLastCheckinResponsesJson is not reflected here.
	 */
	public HashMap<String, ArrayList<String>> getLastCheckinResponses() {
		if (lastCheckinResponses == null && lastCheckinResponsesJson != null) {
			//checkin_id comes as a plain number, which doesn't fit the string list map, so it is stripped before parsing
			Type collectionType = new TypeToken<HashMap<String, ArrayList<String>>>() {
			}.getType();
			// Example: {"1":["a"],"checkin_id":42} becomes {"1":["a"]}. The optional leading comma
			// is removed along with the pair, or the trailing comma when the pair comes first.
			lastCheckinResponses = new Gson().fromJson(lastCheckinResponsesJson.replaceAll(",\"checkin_id\":[0-9]*|\"checkin_id\":[0-9]*,?", ""), collectionType);
		}
		return lastCheckinResponses;
	}

	public String getLastCheckinResponsesJson() {
		return lastCheckinResponsesJson;
	}

	public void setLastCheckinResponsesJson(String lastCheckinResponsesJson) {
		this.lastCheckinResponsesJson = lastCheckinResponsesJson;
	}

	/**
	 * Never returns null: an unset value reads as an empty JSON object. An empty string stored by
	 * fromJson is returned as is.
	 */
	public String getDataJson() {
		if (dataJson == null) {
			return "{}";
		}
		return dataJson;
	}

	public void setDataJson(String dataJson) {
		this.dataJson = dataJson;
	}

	public boolean isQuestionSetDownloaded()
	{
		// True when Utils holds a cached question set for this case's question set ID.
		return Utils.getQuestionSetFromCache(getQuestionSetID()) != null;
	}

	public long getPhotoCount() { return photoCount; }

	public void setPhotoCount(long photoCount) {
		this.photoCount = photoCount;
	}

	public Patient getPatient(HealoSQLiteHelper healDB) {
		return healDB.getPatient(this.getPatientID());
	}

	/**
	 * Call after setCaseID with the new ID. The case folder named after the sync token is renamed
	 * to the numeric ID for this user, then the photo media rows and media file paths in the
	 * database are updated from this case.
	 */
	public void handleIdChange(HealoSQLiteHelper healDB) {
		FileUtils.renameFolderCase(getSync_token(), String.valueOf(ID), userID);
		healDB.updatePhotoMediaWithUpdatedCase(this);
		healDB.updateMediaFilePath(this);
	}

	/**
	 * A sync failure takes priority over pending check-ins, and a null unsynced count is treated
	 * as none. The result is an HTML font snippet for display.
	 */
	public String getSyncStatusShort() {
		if(hasSyncFailedCheckins()) {
			return "<font color=\"#ff0000\">(sync error)</font>";
		} else if(unsyncedCheckinCount != null && unsyncedCheckinCount > 0) {
			return "<font color=\"#f3b100\">(syncing)</font>";
		} else {
			return "<font color=\"#7dcbb2\">(synced)</font>";
		}
	}

	/**
	 * Reports sync state only for cases with check-ins. Example: 2 unsynced gives "2 check-ins
	 * syncing", 1 gives "1 check-in syncing".
	 */
	public String getSyncStatus() {
		if(hasCheckins()) {
			if (hasSyncFailedCheckins()) {
				return "<font color=\"#ff0000\">check-in sync error</font>";
			} else if (unsyncedCheckinCount != null && unsyncedCheckinCount > 0) {
				return "<font color=\"#f3b100\">" + unsyncedCheckinCount + " check-in" + (unsyncedCheckinCount > 1 ? "s" : "") + " syncing</font>";
			} else {
				return "<font color=\"#7dcbb2\">check-ins synced</font>";
			}
		} else {
			return "<font color=\"#bbbbbb\">no check-ins</font>";
		}
	}

	public boolean hasSyncFailedCheckins() {
		return syncFailedCheckinCount > 0;
	}

	/**
	 * True for an active case until setCheckinRemindersScheduledNoticeShown(true) has been called.
	 */
	public boolean shouldNotifyCheckinRemindersScheduled() {
		return isStatusActive() && !isCheckinRemindersScheduledNoticeShown();
	}

	public boolean isCheckinRemindersScheduledNoticeShown() {
		return checkinRemindersScheduledNoticeShown;
	}

	public void setCheckinRemindersScheduledNoticeShown(boolean checkinRemindersScheduledNoticeShown) {
		this.checkinRemindersScheduledNoticeShown = checkinRemindersScheduledNoticeShown;
	}
}
