/*
 * Holds the string keys that name each kind of scheduled action, and groups the subset used when
 * notifications are restored. The class has only constants, so any value change alters what every
 * comparison against these keys matches.
 */
package com.prirenia.doctorassistant.utils;

public class ScheduledActionKeys {
    /**
     * Six of the eleven keys are not in the restore list below: ACTION_KEY_CHECKIN,
     * ACTION_KEY_CHECKIN_FORM, ACTION_KEY_CHECKIN_SUPPORTING_MEDIA, ACTION_KEY_GALLERY and both
     * camera keys.
     */
    public static final String ACTION_KEY_CHECKIN_REMINDER = "checkin_reminder";
    public static final String ACTION_KEY_CHECKIN_START = "checkin_start";
    public static final String ACTION_KEY_CASE_NOTES = "case_notes";
    public static final String ACTION_KEY_CHECKIN = "checkin";
    public static final String ACTION_KEY_PATIENT = "patient";
    public static final String ACTION_KEY_CHECKIN_FORM = "checkin_form";
    public static final String ACTION_KEY_CHECKIN_SUPPORTING_MEDIA = "checkin_supporting_media";
    public static final String ACTION_KEY_CASE = "case";
    public static final String ACTION_KEY_GALLERY = "gallery";
    public static final String ACTION_KEY_CHECKIN_CAMERA_NORMAL_PHOTO = "checkin_camera_normal_photo";
    public static final String ACTION_KEY_CHECKIN_CAMERA_SMART_PHOTO = "checkin_camera_smart_photo";
    /**
     * Only these five kinds of action are listed for restoring notifications.
     */
    public static final String[] ACTION_KEYS_RESTORE_NOTIFICATIONS = {
            ACTION_KEY_CHECKIN_START,
            ACTION_KEY_CHECKIN_REMINDER,
            ACTION_KEY_CASE,
            ACTION_KEY_PATIENT,
            ACTION_KEY_CASE_NOTES
    };
}
