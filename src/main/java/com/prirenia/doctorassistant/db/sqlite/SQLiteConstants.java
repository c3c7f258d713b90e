/*
 * Collects, as public static final strings, the table names (TABLE_ prefix) and column or key
 * names (KEY_ prefix, plus a few others) for the SQLite storage package. There are no methods or
 * state, only values. Many constants share one string value, so the stored text, not the Java
 * name, decides which column a constant refers to. Because each value is a compile-time constant,
 * Java copies it into every class that reads it. A changed value only takes effect in those
 * classes after they are recompiled.
 */
package com.prirenia.doctorassistant.db.sqlite;

/**
 * Has no fields besides constants and no declared constructor, so the implicit public constructor
 * lets it be instantiated, though an instance carries nothing.
 */
public class SQLiteConstants {

    /**
     * Table name values do not always match their Java names: TABLE_USERS holds the singular
     * "user", and TABLE_SYNC_FORM holds "form".
     */
    public final static String TABLE_PATIENTS = "patients";

    public final static String TABLE_CHECKINS_CASE = "checkins_case";

    public final static String TABLE_CASES = "cases";

    public final static String TABLE_MEDIA = "media";

    public final static String TABLE_PHOTO_MEDIA = "photo_media";

    public final static String TABLE_USERS = "user";

    public final static String TABLE_SYNC_FORM = "form";

    public final static String TABLE_CASE_NOTES = "case_notes";

    public final static String TABLE_ACTION_LOG = "action_log";

    /**
     * KEY_USER_ID_FK, KEY_USER_ID_FK_PATIENT, KEY_CASE_NOTE_USER_ID and KEY_MEDIA_USER_ID all hold
     * "user_id". Editing one leaves the others unchanged, so code that relies on them naming the
     * same column would then disagree.
     */
    public final static String KEY_USER_ID_FK = "user_id";

    public final static String KEY_USER_ID_FK_PATIENT = "user_id";

    public final static String KEY_PATIENT_ID_FK = "patient_id";

    /**
     * Eight constants hold the plain value "id": this one, KEY_TABLE_SYNC_FORM_ID, KEY_USER_ID,
     * KEY_CASE_ID, KEY_CASE_NOTE_ID, KEY_MEDIA_ID, KEY_PHOTO_MEDIA_ID and KEY_ACTION_LOG_ID. Each
     * names a column only within its own table.
     */
    public final static String KEY_PATIENT_ID = "id";

    public final static String KEY_TABLE_SYNC_FORM_ID = "id";

    public final static String KEY_TABLE_SYNC_FORM_SYNC_TOKEN = "sync_token";

    public final static String KEY_TABLE_SYNC_FORM_TYPE = "type";

    public final static String KEY_TABLE_SYNC_FORM_DATA_SUBMIT = "data_submit";

    /**
     * These two values, "user_id_sync_form" and "sync_form_status", differ from the plain
     * "user_id" and "status" held by KEY_USER_ID_FK and KEY_STATUS. A table holding both kinds of
     * column can therefore keep them apart.
     */
    public final static String KEY_TABLE_SYNC_FORM_USER_ID = "user_id_sync_form";

    public final static String KEY_TABLE_SYNC_FORM_STATUS = "sync_form_status";

    public final static String KEY_TABLE_SYNC_FORM_AUTHOR_TOKEN = "auth_token";

    public final static String KEY_PATIENT_FIRST_NAME = "first_name";

    public final static String KEY_PATIENT_LAST_NAME = "last_name";

    public final static String KEY_PATIENT_DOB = "dob";

    public final static String KEY_PATIENT_MRN = "mrn";

    public static final String KEY_PATIENT_GROUP_NAME = "group_name";

    public static final String KEY_PATIENT_SIGNATURE_STATUS = "signature_status";

    public final static String KEY_PATIENT_DESCRIPTION = "description";

    public final static String KEY_PATIENT_CASE_COUNT = "case_count";

    /**
     * "sync_token" is also the value of KEY_TABLE_SYNC_FORM_SYNC_TOKEN, KEY_CHECKIN_SYNC_TOKEN and
     * KEY_ACTION_LOG_SYNC_TOKEN.
     */
    public final static String KEY_PATIENT_SYNC_TOKEN = "sync_token";

    /**
     * The value is shared with KEY_CASE_IS_HIDDEN, and KEY_PATIENT_HIDDEN_AT shares "hidden_at"
     * with KEY_CASE_HIDDEN_AT. The patient and case constants name the same column text.
     */
    public final static String KEY_PATIENT_IS_HIDDEN = "is_hiden";
    public final static String KEY_PATIENT_HIDDEN_AT = "hidden_at";

    public final static String KEY_USER_ID = "id";

    public final static String KEY_CASE_ID = "id";
    /**
     * "case_id" is held by this constant, KEY_CASE_NOTE_CASE_ID and KEY_PHOTO_MEDIA_CASE_ID, while
     * KEY_MEDIA_CASE_ID uses the camel-case "caseId". The media and photo media case columns
     * therefore carry different text.
     */
    public final static String KEY_CHECKIN_CASE_ID_FK = "case_id";
    public final static String KEY_CASE_NOTE_CASE_ID = "case_id";

    public final static String KEY_MOBILE_GALLERY_ENABLED = "mobile_gallery_enabled";

    public final static String KEY_ASK_INITIAL_QUESTIONS = "ask_initial_questions";

    /**
     * KEY_CHECKIN_CASE_SYNC_TOKEN holds the same "case_sync_token" value.
     */
    public final static String KEY_CASE_SYNC_TOKEN = "case_sync_token";

    public final static String KEY_CASE_HIDDEN_AT = "hidden_at";

    /**
     * The values here say "download" while the Java names say "synced": KEY_CASE_IS_SYNCED is
     * "is_download_case" and KEY_CASE_IS_SYNCED_PHOTOS is "is_download_gallery". Go by the value
     * when reading stored data.
     */
    public final static String KEY_CASE_IS_SYNCED = "is_download_case";

    public final static String KEY_CASE_IS_SYNCED_PHOTOS = "is_download_gallery";

    public final static String KEY_CASE_INITIAL_PICTURE_MIRRORED = "initial_picture_mirrored";

    public final static String KEY_CASE_IS_DOWNLOAD_CASE_NODES = "is_download_case_nodes";

    public final static String KEY_CASE_IS_HIDDEN = "is_hiden";

    public final static String KEY_CASE_CHECKIN_SCHEDULE = "checkin_schedule";

    public final static String KEY_CASE_CHECKIN_SCHEDULE_DESCRIPTION = "checkin_schedule_description";
    public final static String KEY_CASE_CHECKIN_REMINDERS_SCHEDULED_NOTICE_SHOWN = "checkin_reminders_scheduled_notice_shown";

    public final static String KEY_CASE_CHECK_OFFLINE = "check_offline";
    /**
     * The patient counterpart of KEY_CASE_CHECK_OFFLINE holds the different text "is_sync", not
     * "check_offline".
     */
    public final static String KEY_PATIENT_CHECK_OFFLINE = "is_sync";

    public final static String KEY_INITIAL_PICTURE = "initial_picture";

    /**
     * KEY_CASE_NOTE_CREATED_AT and KEY_CASE_NOTE_UPDATED_AT hold the same values as the general
     * KEY_CREATED_AT and KEY_UPDATED_AT further down. KEY_CASE_NOTE_USER_ID is another "user_id".
     */
    public final static String KEY_CASE_NOTE_BODY = "body";
    public final static String KEY_CASE_NOTE_CREATED_AT = "created_at";
    public final static String KEY_CASE_NOTE_UPDATED_AT = "updated_at";
    public final static String KEY_CASE_NOTE_DISPLAY_TEXT = "display_text";
    public final static String KEY_CASE_NOTE_USER_ID = "user_id";
    public final static String KEY_CASE_NOTE_USER = "user";
    public final static String KEY_CASE_NOTE_READ_UNREAD = "read_unread";
    public final static String KEY_CASE_NOTE_ID = "id";

    /**
     * These two use a DYNAMIC_FIELD_ prefix instead of KEY_, and no table constant here is grouped
     * with them.
     */
    public static final String DYNAMIC_FIELD_UNSYNCED_CHECKINS_COUNT = "unsynced_checkins_count";
    public static final String DYNAMIC_FIELD_FAILED_CHECKINS_COUNT = "failed_checkins_count";

    public final static String KEY_PHOTO_COUNT = "photo_count";

    /**
     * KEY_FIRST_NAME and KEY_LAST_NAME repeat the values of KEY_PATIENT_FIRST_NAME and
     * KEY_PATIENT_LAST_NAME.
     */
    public final static String KEY_FIRST_NAME = "first_name";
    public final static String KEY_LAST_NAME = "last_name";
    public final static String KEY_EMAIL = "email";
    public final static String KEY_STATUS = "status";
    public final static String KEY_USER_TYPE = "user_type";
    public final static String KEY_ACTIVE = "active";
    public final static String KEY_SEX = "sex";

    public final static String KEY_TITLE = "title";
    public final static String KEY_SUBTITLE = "sub_title";
    public final static String KEY_DATA_JSON = "data_json";
    public final static String KEY_LAST_CHECKIN_DATE = "last_checkin_date";
    /**
     * Unlike its neighbours, this constant has no KEY_ prefix in its Java name.
     */
    public static final String NEXT_CHECK_IN_DATE_MILLIS = "next_check_in_date_millis";

    public final static String KEY_LAST_CHECKIN_RESPONSES = "last_checkin_responses";
    public final static String KEY_CHECK_IN_COUNT = "checkin_count";
    public final static String KEY_FIRST_CHECKIN_DATE = "first_checkin_date";


    public final static String KEY_PATIENT_LIST_SUBTITLE = "list_subtitle";

    public final static String KEY_IS_REMINDER_SET = "is_reminder_set";

    public static final String KEY_IMAGE_FILE_NAME = "image_file_name";


    /**
     * Media column values mix camel case ("caseId", "descriptionText", "isSyncedInt", "syncToken",
     * "isPrimary", "isReadyToSync") with snake case ("user_id", "is_encrypted",
     * "checkin_sync_token"). Each must be used with its exact spelling.
     */
    public final static String KEY_MEDIA_ID = "id";

    public final static String KEY_MEDIA_CASE_ID = "caseId";

    public final static String KEY_MEDIA_TYPE = "type";

    public final static String KEY_MEDIA_URL = "url";

    public final static String KEY_MEDIA_DATE = "date";

    public final static String KEY_MEDIA_USER_ID = "user_id";

    public final static String KEY_MEDIA_DESCRIPTION_TEXT = "descriptionText";

    public final static String KEY_MEDIA_IS_SYNCED = "isSyncedInt";
    public static final String KEY_MEDIA_IS_ENCRYPTED = "is_encrypted";

    public final static String KEY_MEDIA_CHECKIN_SYNC_TOKEN = "checkin_sync_token";

    public final static String KEY_MEDIA_SYNC_TOKEN = "syncToken";

    public final static String KEY_MEDIA_IS_PRIMARY = "isPrimary";

    public final static String KEY_MEDIA_IS_READY_TO_SYNC = "isReadyToSync";

    /**
     * Photo media shares "descriptionText", "date" and "is_encrypted" with the media constants but
     * uses snake-case "case_id" where media uses "caseId".
     */
    public final static String KEY_PHOTO_MEDIA_ID = "id";

    public final static String KEY_PHOTO_MEDIA_CASE_ID = "case_id";

    public final static String KEY_PHOTO_MEDIA_CHECKIN_ID = "checkin_id";

    public final static String KEY_PHOTO_MEDIA_PHOTO_PATH = "photo_path";

    public final static String KEY_PHOTO_MEDIA_DESCRIPTION_TEXT = "descriptionText";

    public final static String KEY_PHOTO_MEDIA_DATE = "date";

    public final static String KEY_PHOTO_MEDIA_IS_ENCRYPTED = "is_encrypted";

    public final static String KEY_PHOTO_MEDIA_IS_DOWNLOADED = "is_downloaded";

    public final static String KEY_PHOTO_MEDIA_IMAGE_NAME = "image_name";

    public final static String KEY_PHOTO_MEDIA_ANNOTATIONS = "annotations";

    public final static String KEY_PHOTO_MEDIA_ANNOTATION_REFERENCE_DIMENSIONS = "annotation_reference_dimensions";

    /**
     * KEY_CHECKIN_ID holds "checkin_id", the same text as KEY_PHOTO_MEDIA_CHECKIN_ID.
     * KEY_CHECKIN_USER_ID, by contrast, holds "checkin_user_id" rather than "user_id".
     */
    public final static String KEY_CHECKIN_ID = "checkin_id";

    public final static String KEY_CHECKIN_VERSION_ID = "version_id";

    public final static String KEY_CHECKIN_SYNC_TOKEN = "sync_token";

    public final static String KEY_CHECKIN_USER_ID = "checkin_user_id";

    public final static String KEY_CHECKIN_CASE_SYNC_TOKEN = "case_sync_token";

    public final static String KEY_CHECKIN_SYNC_FAILURE_COUNT = "failure_count";

    public final static String KEY_CHECKIN_COMPLETED = "is_checkin_completed";

    public final static String KEY_CHECKIN_SEND = "is_checkin_send";

    public final static String KEY_CHECKIN_TRACE_POINTS = "trace_points";

    public final static String KEY_CHECKIN_IS_ENCRYP_FILE_PHOTO = "is_encryp_file";

    /**
     * The four measurement values share a "measurement_" prefix and differ only in the last word.
     */
    public final static String KEY_CHECKIN_MEASUREMENT_DEPTH = "measurement_depth";
    public final static String KEY_CHECKIN_MEASUREMENT_LENGTH = "measurement_length";
    public final static String KEY_CHECKIN_MEASUREMENT_WIDTH = "measurement_width";
    public final static String KEY_CHECKIN_MEASUREMENT_SURFACE_AREA = "measurement_surface_area";

    public final static String KEY_CHECKIN_IS_SKIP_PHOTO = "is_skip_photo";

    public final static String KEY_CHECKIN_IS_MIRRORED = "is_mirrored";

    public final static String KEY_CHECKIN_IS_DEFERRED = "is_deferred";

    /**
     * "date" here is also held by KEY_MEDIA_DATE, KEY_PHOTO_MEDIA_DATE and KEY_DATE, and
     * KEY_ACTION_LOG_DATA shares "data" with KEY_DATA.
     */
    public final static String KEY_ACTION_LOG_ID = "id";

    public final static String KEY_ACTION_LOG_SYNC_TOKEN = "sync_token";

    public final static String KEY_ACTION_LOG_IS_SYNCED = "is_synced";

    public final static String KEY_ACTION_LOG_DATE = "date";

    public final static String KEY_ACTION_LOG_OBJECT_ID = "object_id";

    public final static String KEY_ACTION_LOG_OBJECT_TYPE = "object_type";

    public final static String KEY_ACTION_LOG_EVENT = "event";

    public final static String KEY_ACTION_LOG_DATA = "data";

    public static final String KEY_SHOULD_SET_REMINDER = "should_set_reminder";

    public static final String KEY_LAST_VERSION_ID = "last_version_id";
    public static final String KEY_INITIAL_STATUS_TEXT = "initial_status_text";
    public static final String KEY_INITIAL_PICTURE_ID = "initial_picture_id";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_UPDATED_AT = "updated_at";


    //Facet
    public final static String TABLE_FACET = "facet";
    /**
     * Facet columns carry a "facet_" prefix in their values, and facet value columns carry
     * "facet_value_". Both can sit in one result set without name clashes.
     */
    public final static String KEY_FACET_TITLE = "facet_title";
    public final static String KEY_FACET_ID = "facet_id";
    public static final String KEY_FACET_PARENT_ID = "facet_parent_id";
    public static final String KEY_FACET_PARENT_NAME = "facet_parent_name";

    //FacetValues
    public final static String TABLE_FACET_VALUES = "facet_values";
    /**
     * The facet value parent keys add "facet_value_" before "parent_id", "parent_name" and
     * "parent_title". Their text therefore differs from the facet table's "facet_parent_id" and
     * "facet_parent_name".
     */
    public final static String KEY_FACET_VALUE_NAME = "facet_value_name";
    public final static String KEY_FACET_VALUE_GRAND_PARENT_NAME = "facet_value_grand_parent_name";

    public final static String KEY_FACET_VALUE_PARENT_ID = "facet_value_parent_id";

    public static final String KEY_FACET_VALUE_PARENT_NAME = "facet_value_parent_name";
    public static final String KEY_FACET_VALUE_PARENT_TITLE = "facet_value_parent_title";


    //CaseFacet
    public final static String TABLE_CASE_FACET = "case_facet";
    /**
     * Case facet values each start with "case_facet_", so the case id here is "case_facet_case_id"
     * and not the "case_id" used elsewhere.
     */
    public final static String KEY_CASE_FACET_CASE_ID = "case_facet_case_id";
    public final static String KEY_CASE_FACET_KEY = "case_facet_key";
    public final static String KEY_CASE_FACET_VALUE = "case_facet_value";


    /**
     * KEY_FORM_RESPONSE and KEY_PRE_FORM_RESPONSE differ only by the "pre_" prefix.
     */
    public final static String KEY_START_DATE = "start_date";
    public final static String KEY_END_DATE = "end_date";
    public final static String KEY_FORM_RESPONSE = "form_response";
    public final static String KEY_PRE_FORM_RESPONSE = "pre_form_response";

    public final static String KEY_ALERTS = "alerts";

    public final static String KEY_ALERT_TIME = "alert_time";
    public final static String KEY_ALERT_INTERVAL_SECONDS = "alert_interval_seconds";


    public final static String KEY_STATUS_TEXT = "status_text";

    public final static String KEY_ANSWERS = "answers";

    public final static String KEY_COMMENT = "comment";

    public final static String KEY_QUESTION_SET_ID_FK = "question_set_id";

    /**
     * KEY_DATA and KEY_DATE repeat values held by the action log and media constants, and
     * KEY_FILE_PATH's "file_path" is separate from photo media's "photo_path".
     */
    public static final String KEY_DATA = "data";
    public static final String KEY_DATE = "date";
    public static final String KEY_FILE_PATH = "file_path";


    //Case Notes
    public static final String KEY_CASE_NOTE_TYPE = "note_type";


}
