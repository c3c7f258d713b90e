package com.prirenia.doctorassistant.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.google.gson.Gson;
import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.FormActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.asynctasks.EncrypFileAsyncTask;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.asynctasks.LogoutThread;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.model.Preferences;
import com.prirenia.doctorassistant.model.User;
import com.prirenia.doctorassistant.model.form.Form;
import com.prirenia.doctorassistant.model.form.FormTypes;
import com.prirenia.doctorassistant.model.form.Question;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.views.SurfaceAreaImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Process-wide session state (the signed-in user, token, open case and the forms and preferences
 * that came with the session) and the helpers every screen shares: logout, file encryption with
 * the session key, breadcrumbs that outlive the process, the question-set cache, case notes,
 * dates, and the scale between the check-in photo, the screen and the drawing surfaces.
 */
public class Utils {

    // Session state, filled by SessionUtils.createSession and emptied at logout.
    public static User currentUser;
    public static String authToken;
    public static Preferences preferences;
    public static Preferences userPreferences;
    public static ArrayList<Question> patientCreationForm;
    public static ArrayList<Question> caseCreationForm;
    public static ArrayList<Question> caseCloseForm;
    public static ArrayList<Long> questionSetIds;
    public static boolean consentEnabled;
    public static String consentHtml;

    // The case open on screen and its question set; null when none is open.
    public static Long caseId;
    public static Long questionSetId;
    public static String caseTitle;
    public static String caseSubTitle;

    // Check-in flow flags.
    public static boolean hasShownDisclaimer;
    public static boolean shouldDisplayMeasurementQuestion;
    public static boolean syncedPatientsAtLeastOnce;
    public static String imagePath;

    private static final String LOGOUT_URL = "https://clinic-api.example/api/v3/user/logout?auth_token=";

    private static final String BREADCRUMBS_FILE_NAME = "breadcrumbs.log";
    /**
     * The same number Bugsnag keeps (HealogramApplication sets setMaxBreadcrumbs(200)).
     */
    private static final int MAX_BREADCRUMBS = 200;
    private static final Object breadcrumbsLock = new Object();

    private static final int IV_LENGTH = 16;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static Typeface typeface;

    //<editor-fold desc="Session">

    /**
     * True while the token is the one of the session in memory; setLogout and
     * clearSessionInstanceVariables end it, so loops holding an older token stop.
     */
    public static boolean isLogin(String authToken) {
        return authToken != null && !authToken.isEmpty() && authToken.equals(Utils.authToken);
    }

    public static boolean isSessionPopulated() {
        return currentUser != null && authToken != null && !authToken.isEmpty();
    }

    /**
     * The SQLCipher password of the user's database; the same key encrypts the user's photo files.
     * Null when nobody is signed in.
     */
    public static String getEncryptionKey() {
        return currentUser != null ? currentUser.getEncryptionKey() : null;
    }

    public static String getDisplayNameUser() {
        return currentUser != null ? currentUser.getFullName() : "";
    }

    public static Context getContext() {
        return HealogramApplication.context;
    }

    /**
     * Logout chosen by the user or forced by the server. The screen, when it implements
     * AsyncResponse, sees the progress and the result of the logout request.
     */
    public static void logOut(Activity activity, String authToken) {
        logOut(activity, authToken, true, true);
    }

    /**
     * With notifyServer the session ends locally only once the server has ended it (200, or 401
     * for a token it no longer knows); any other answer leaves the session as it is and the screen
     * reports the failure. Without it (lost state, recovery) the session ends at once.
     * showLoginScreen opens HomeActivity afterwards unless the screen already left on its own.
     */
    public static void logOut(final Activity activity, final String authToken, boolean notifyServer, final boolean showLoginScreen) {
        logBreadcrumb("Logout from " + (activity == null ? "background" : activity.getClass().getSimpleName())
                + (notifyServer ? "" : " (local)"));
        if (!notifyServer) {
            endSession(activity, authToken, showLoginScreen, null);
            return;
        }
        final AsyncResponse screen = activity instanceof AsyncResponse ? (AsyncResponse) activity : null;
        HealoAsyncTask request = new HealoAsyncTask(null, 2);
        request.requestName = "logout";
        request.delegate = new AsyncResponse() {
            @Override
            public void processAsyncResponse(final String response, int status, final String action, final Bundle bundle) {
                if (status == 200 || status == 401) {
                    endSession(activity, authToken, showLoginScreen, new Runnable() {
                        @Override
                        public void run() {
                            if (screen != null) screen.processAsyncResponse(response, 200, action, bundle);
                        }
                    });
                } else {
                    logBreadcrumb("Logout failed, status " + status);
                    if (screen != null) screen.processAsyncResponse(response, status, action, bundle);
                }
            }

            @Override
            public void processImageAsyncResponse(Bitmap response, int status, String action) {
            }

            @Override
            public void progressUpdate(int type, String action) {
                if (screen != null) screen.progressUpdate(type, action);
            }
        };
        request.execute(LOGOUT_URL + authToken);
    }

    /**
     * Stops the sync threads (LogoutThread), then forgets the session, the saved session and the
     * open database, and finally runs the screen's part and shows the login screen.
     */
    private static void endSession(final Activity activity, String authToken, final boolean showLoginScreen, final Runnable then) {
        if (activity == null) {
            SyncManager.getInstance().stopAll();
            setLogout(authToken);
            clearSessionInstanceVariables();
            forgetSavedSession();
            return;
        }
        SyncManager.getInstance().startCheckLogout(new LogoutThread.LogoutCallback() {
            @Override
            public void logoutListenner(int value) {
                // LogoutThread also clears the state on its own thread; clearing here as well
                // makes sure it is gone before the login screen looks at it.
                clearSessionInstanceVariables();
                forgetSavedSession();
                if (then != null) then.run();
                if (showLoginScreen && !(then != null && activity.isFinishing())) {
                    startHomeActivity(activity);
                }
            }
        }, activity, authToken);
    }

    private static void forgetSavedSession() {
        try {
            RealmUtils.clearSavedSession();
        } catch (RuntimeException e) {
            Bugsnag.notify(e);
        }
        // The helper is bound to one user's file and key, so the next user must get a new one.
        HealoSQLiteHelper.closeDb();
    }

    /**
     * Marks the session of this token as logged out; isLogin(authToken) is false afterwards.
     */
    public static void setLogout(String authToken) {
        HomeActivity.isLogin = false;
        if (authToken != null && authToken.equals(Utils.authToken)) {
            Utils.authToken = null;
        }
        logBreadcrumb("Logged out");
    }

    public static void clearSessionInstanceVariables() {
        SessionUtils.stopRefreshTokenTimer();
        currentUser = null;
        authToken = null;
        preferences = null;
        userPreferences = null;
        patientCreationForm = null;
        caseCreationForm = null;
        caseCloseForm = null;
        questionSetIds = null;
        consentEnabled = false;
        consentHtml = null;
        caseId = null;
        questionSetId = null;
        caseTitle = null;
        caseSubTitle = null;
        hasShownDisclaimer = false;
        shouldDisplayMeasurementQuestion = false;
        syncedPatientsAtLeastOnce = false;
        imagePath = null;
        HomeActivity.bitMapPhoto = null;
    }

    public static void startHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Remembers the screen in front by its simple class name, which ScheduledAction and the
     * notification dialog compare with.
     */
    public static void setCurrentActivity(Activity activity) {
        HomeActivity.currentActivity = activity.getClass().getSimpleName();
    }

    public static boolean isTutorialCompleted(String tutorialKey) {
        return RealmUtils.isTutorialCompleted(tutorialKey);
    }

    public static void setTutorialCompleted(String tutorialKey) {
        RealmUtils.setTutorialCompleted(tutorialKey, true);
    }

    /**
     * Devices before Lollipop, or ones Android reports as low on memory, sync in smaller batches.
     */
    public static boolean isOldDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        android.app.ActivityManager activityManager = getContext() == null ? null
                : (android.app.ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.isLowRamDevice();
    }
    //</editor-fold>

    //<editor-fold desc="Breadcrumbs">

    /**
     * Leaves a Bugsnag breadcrumb and appends it to a file, so the next process can restore the
     * trail that led to a crash.
     */
    public static void logBreadcrumb(String message) {
        Log.d("Breadcrumb", String.valueOf(message));
        try {
            Bugsnag.leaveBreadcrumb(String.valueOf(message));
        } catch (RuntimeException e) {
            // Bugsnag is not initialised yet; the file below still keeps the breadcrumb.
        }
        File file = breadcrumbsFile(getContext());
        if (file == null) return;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + String.valueOf(message).replace('\n', ' ');
        synchronized (breadcrumbsLock) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                Log.w("Breadcrumb", "Could not save breadcrumb", e);
            }
        }
    }

    /**
     * Replays the last breadcrumbs saved by earlier processes into Bugsnag and trims the file to
     * that many.
     */
    public static void restoreBreadcrumbs(Context context) {
        File file = breadcrumbsFile(context);
        if (file == null || !file.exists()) return;
        LinkedList<String> lines = new LinkedList<>();
        synchronized (breadcrumbsLock) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    if (lines.size() > MAX_BREADCRUMBS) lines.removeFirst();
                }
            } catch (IOException e) {
                Log.w("Breadcrumb", "Could not read breadcrumbs", e);
                return;
            }
            try (FileWriter writer = new FileWriter(file, false)) {
                for (String line : lines) writer.write(line + "\n");
            } catch (IOException e) {
                Log.w("Breadcrumb", "Could not trim breadcrumbs", e);
            }
        }
        for (String line : lines) {
            try {
                Bugsnag.leaveBreadcrumb(line);
            } catch (RuntimeException e) {
                return;
            }
        }
    }

    private static File breadcrumbsFile(Context context) {
        return context == null ? null : new File(context.getFilesDir(), BREADCRUMBS_FILE_NAME);
    }

    /**
     * A readable dump of any object for Bugsnag tabs: JSON where Gson can write it, the path and
     * state for files.
     */
    public static String objectToString(Object object) {
        if (object == null) return "null";
        if (object instanceof File) {
            File file = (File) object;
            return file.getAbsolutePath() + " (exists=" + file.exists() + ", length=" + file.length()
                    + ", lastModified=" + file.lastModified() + ")";
        }
        try {
            return new Gson().toJson(object);
        } catch (Exception e) {
            return String.valueOf(object);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Files and encryption">

    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Encrypts the file in place with AES (CBC) under a key derived from the session's encryption
     * key. The file then holds a random IV followed by the cipher text.
     */
    public static void encryptFile(File file) throws Exception {
        byte[] plain = readAll(file);
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, fileKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);

        // Written beside the photo first, so a failure never leaves a half-written photo.
        File temp = new File(file.getPath() + ".encrypting");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(iv);
            out.write(encrypted);
        }
        if (!temp.renameTo(file)) {
            copyFile(temp, file);
            temp.delete();
        }
    }

    /**
     * Reads a file written by encryptFile back into its original bytes; the file is left as it is.
     */
    public static byte[] decryptFile(File file) throws Exception {
        byte[] data = readAll(file);
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted file: " + file.getName());
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, fileKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static SecretKeySpec fileKey() throws GeneralSecurityException {
        String key = getEncryptionKey();
        if (key == null || key.isEmpty()) {
            throw new GeneralSecurityException("No encryption key: nobody is signed in");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static byte[] readAll(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return data;
        }
    }

    /**
     * A plain JPEG on disk: it starts with the start-of-image marker and ends with the end-of-image
     * marker. An encrypted photo is neither.
     */
    public static boolean jpegIsValid(File file) {
        if (file == null || !file.exists() || file.length() < 4) return false;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[2];
            byte[] tail = new byte[2];
            in.readFully(head);
            in.seek(in.length() - 2);
            in.readFully(tail);
            return (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && jpegLastByesAreValid(tail);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bytes end with the JPEG end-of-image marker FF D9, so the photo was written completely.
     */
    public static boolean jpegLastByesAreValid(byte[] data) {
        return data != null && data.length >= 2
                && (data[data.length - 2] & 0xFF) == 0xFF && (data[data.length - 1] & 0xFF) == 0xD9;
    }

    /**
     * Encrypts the check-in's primary photo once per check-in (HomeActivity.isEnCrypPhotoFile is
     * reset when a check-in starts); a photo that is no longer a plain JPEG is left alone.
     */
    public static void encryptImageInBackground(Activity activity, HealoSQLiteHelper db, boolean isSmartPhoto) {
        if (HomeActivity.isEnCrypPhotoFile) return;
        PhotoMedia photoMedia = db.getCurrentCheckinPhotoMedia();
        if (photoMedia == null) return;
        PhotoFile photoFile = photoMedia.getPhotoFile();
        if (!jpegIsValid(photoFile)) return;
        HomeActivity.isEnCrypPhotoFile = true;
        new EncrypFileAsyncTask(activity, photoFile, photoMedia.getCheckinId(), db, isSmartPhoto).execute();
    }

    /**
     * The first photo of the case (its initial picture), shown over the camera preview; null when
     * the case has none on this device.
     */
    public static File getOverlayImageFile(long userId, Long caseId, HealoSQLiteHelper db) {
        if (caseId == null) return null;
        Case aCase = db.getCase(caseId);
        if (aCase == null || aCase.getInitialPictureName() == null) return null;
        File file = new PhotoFile(FileUtils.createCaseImageFolder(caseId, userId), aCase.getInitialPictureName());
        return file.exists() ? file : null;
    }

    /**
     * The name the primary photo of the case's next check-in is saved under; the same for the
     * whole check-in, so it can stand in when the stored name is lost.
     */
    public static String getCheckinImageFilename(Case aCase) {
        if (aCase == null) return null;
        return "checkin_" + aCase.getCaseID() + "_" + (aCase.getCheckInCount() + 1) + ".jpg";
    }
    //</editor-fold>

    //<editor-fold desc="Check-in, question sets and case notes">

    public static QuestionSet getQuestionSetFromCache(Long questionSetId) {
        if (questionSetId == null) return null;
        return RealmUtils.getQuestionSet(questionSetId);
    }

    /**
     * Stores a question set answer from the server; returns the parsed set, or null when the
     * answer is not a question set.
     */
    public static QuestionSet cacheQuestionSet(String json) {
        QuestionSet questionSet;
        try {
            questionSet = QuestionSet.fromJson(json);
            if (questionSet != null) {
                RealmUtils.saveQuestionSet(json);
            }
        } catch (RuntimeException e) {
            Log.w("QuestionSet", "Could not cache question set", e);
            Bugsnag.notify(e);
            return null;
        }
        return questionSet;
    }

    public static Intent createFormIntent(Activity activity, Form form, Class<?> completionActivity, boolean startFromBeginning) {
        Intent intent = new Intent(activity, FormActivity.class);
        intent.putExtra("form_type", FormTypes.TYPE_CHECKIN);
        intent.putExtra("form", form);
        intent.putExtra("form_completion_intent", completionActivity);
        intent.putExtra("form_start_from_beginning", startFromBeginning);
        return intent;
    }

    public static void startCheckinForm(Activity activity, Form form, Class<?> completionActivity, boolean startFromBeginning) {
        activity.startActivity(createFormIntent(activity, form, completionActivity, startFromBeginning));
    }

    /**
     * The check-in date comes as DateUtils.getTimeUTC() text and is stored in the API layout the
     * case's other dates use, so it parses and compares with them.
     */
    public static void updateLastCheckinForCase(Case aCase, String checkinDate, HealoSQLiteHelper db) {
        if (aCase == null || checkinDate == null) return;
        Date date = DateUtils.parseUtcStringToDate(checkinDate);
        aCase.setLastCheckinDate(date != null ? DateUtils.dateToApiDateString(date) : checkinDate);
        db.updateCaseLastCheckinDate(aCase);
    }

    /**
     * Parses a case-notes answer (a JSON array of notes) and stores the notes that are new. Any
     * other answer, such as an error page, is logged and ignored.
     */
    public static void saveCaseNotes(String jsonResponse, HealoSQLiteHelper db) {
        try {
            JSONArray notes = new JSONArray(jsonResponse);
            ArrayList<CaseNote> caseNotes = new ArrayList<>();
            for (int i = 0; i < notes.length(); i++) {
                CaseNote caseNote = saveCaseNote(notes.getJSONObject(i));
                // The table needs an author; a note without one cannot be shown.
                if (caseNote.getUser() != null) {
                    caseNotes.add(caseNote);
                }
            }
            db.insertCaseNotes(caseNotes);
        } catch (JSONException | NullPointerException e) {
            Log.w("CaseNotes", "Unreadable case notes: " + jsonResponse, e);
        }
    }

    /**
     * Builds a CaseNote from one note of the server; new notes are unread. The caller inserts it.
     */
    public static CaseNote saveCaseNote(JSONObject json) throws JSONException {
        CaseNote caseNote = new CaseNote();
        caseNote.setCaseNoteID(json.getLong("id"));
        caseNote.setCaseID(json.optLong("case_id"));
        caseNote.setNoteType(json.optString("note_type", "message"));
        caseNote.setUserID(json.optLong("user_id"));
        caseNote.setUserType(json.optString("user_type"));
        caseNote.setBody(json.optString("body"));
        caseNote.setDisplayText(json.optString("display_text"));
        caseNote.setDateCreated(json.optString("created_at"));
        caseNote.setDateUpdated(json.optString("updated_at", json.optString("created_at")));
        caseNote.setReadUnread("unread");
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            caseNote.setUser(caseNote.new CaseNoteUser(user.optString("first_name"), user.optString("last_name")));
        }
        return caseNote;
    }
    //</editor-fold>

    //<editor-fold desc="Dates">

    /**
     * A server date as "MMM d, yyyy" in local time (CaseAdapter compares it with today in that
     * form); "" when the text is no date.
     */
    public static String getDate(String dateTime) {
        Date date = DateUtils.parseApiDate(dateTime);
        return date == null ? "" : new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);
    }

    /**
     * The time of a server date as "h:mm AM"; "" when the text is no date.
     */
    public static String getTimeAMPM(String dateTime) {
        Date date = DateUtils.parseApiDate(dateTime);
        return date == null ? "" : new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /**
     * Now in local time, in the API layout DateUtils.parseApiDate reads.
     */
    public static String getTimeNowLocal() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.US).format(new Date());
    }
    //</editor-fold>

    //<editor-fold desc="Screen and UI">

    public static Typeface getFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * Shows the message in the given toast layout (R.layout.toast_layout).
     */
    public static void showToast(Activity activity, String message, View layout) {
        TextView text = layout.findViewById(R.id.text);
        if (text != null) text.setText(message);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenDimensions(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Turns the camera preview so it stands upright for the current display rotation.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
    //</editor-fold>

    //<editor-fold desc="Image scale">

    /**
     * Fits a srcWidth x srcHeight rectangle into dstWidth x dstHeight keeping its aspect ratio:
     * "scale" maps source to destination pixels and "offsetX"/"offsetY" centre it, so a source
     * point p lands on p * scale + offset. All values are Doubles; the raw map serves callers that
     * read it as HashMap<String, Double> and as HashMap<String, Object>.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static HashMap getImageScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double scale = Math.min((double) dstWidth / srcWidth, (double) dstHeight / srcHeight);
        HashMap result = new HashMap();
        result.put("scale", scale);
        result.put("offsetX", (dstWidth - srcWidth * scale) / 2);
        result.put("offsetY", (dstHeight - srcHeight * scale) / 2);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Double> getImageToImageScale(Bitmap from, Bitmap to) {
        return getImageScale(from.getWidth(), from.getHeight(), to.getWidth(), to.getHeight());
    }

    /**
     * The check-in photo (HomeActivity.bitMapPhoto) fitted to the screen.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Double> getImageToScreenScale(Activity activity) {
        int[] screen = getScreenDimensions(activity);
        Bitmap photo = HomeActivity.bitMapPhoto;
        return getImageScale(photo.getWidth(), photo.getHeight(), screen[0], screen[1]);
    }

    /**
     * The inverse of getImageToScreenScale: a screen point p lies on the photo at
     * p * scale + offset.
     */
    public static HashMap<String, Double> getScreenToImageScale(Activity activity) {
        HashMap<String, Double> imageToScreen = getImageToScreenScale(activity);
        double scale = imageToScreen.get("scale");
        HashMap<String, Double> result = new HashMap<>();
        result.put("scale", 1 / scale);
        result.put("offsetX", -imageToScreen.get("offsetX") / scale);
        result.put("offsetY", -imageToScreen.get("offsetY") / scale);
        return result;
    }

    public static double getOriginalImageWidth(Bitmap bitmap) {
        return bitmap.getWidth();
    }

    /**
     * Size of the check-in photo as fitted into the view (the screen while the view has no size).
     */
    public static Point getScaledImageSize(Activity activity, SurfaceAreaImageView view) {
        HashMap<String, Double> fit = getPhotoInView(activity, view);
        Bitmap photo = HomeActivity.bitMapPhoto;
        return new Point(photo.getWidth() * fit.get("scale"), photo.getHeight() * fit.get("scale"));
    }

    /**
     * Left and top margin of the check-in photo fitted into the view.
     */
    public static Point getImageHorizontalVerticalOffset(Activity activity, SurfaceAreaImageView view) {
        HashMap<String, Double> fit = getPhotoInView(activity, view);
        return new Point(fit.get("offsetX"), fit.get("offsetY"));
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Double> getPhotoInView(Activity activity, View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            int[] screen = getScreenDimensions(activity);
            width = screen[0];
            height = screen[1];
        }
        Bitmap photo = HomeActivity.bitMapPhoto;
        return getImageScale(photo.getWidth(), photo.getHeight(), width, height);
    }
    //</editor-fold>

    //<editor-fold desc="OpenCV">

    /**
     * Focus measure: the variance of the Laplacian of the grey image; higher is sharper.
     */
    public static double getSharpness(Mat image) {
        Mat grey = image;
        if (image.channels() > 1) {
            grey = new Mat();
            Imgproc.cvtColor(image, grey, image.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        }
        Mat laplacian = new Mat();
        Imgproc.Laplacian(grey, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, deviation);
        double sd = deviation.get(0, 0)[0];
        laplacian.release();
        if (grey != image) grey.release();
        return sd * sd;
    }

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        org.opencv.android.Utils.bitmapToMat(bitmap, mat);
    }

    /**
     * Writes the Mat into the bitmap; the arguments are in the order the callers use, the reverse
     * of OpenCV's own matToBitmap.
     */
    public static void matToBitmap(Bitmap bitmap, Mat mat) {
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
    }
    //</editor-fold>
}
