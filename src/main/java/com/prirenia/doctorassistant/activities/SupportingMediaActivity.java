/*
 * Loads the current check-in's primary photo and supporting media from the SQLite helper into a
 * two-column grid, and answers the adapter's callbacks by starting the editor or the camera for a
 * result. onActivityResult writes each result to the database and then rebuilds the whole list, so
 * the grid shows the stored rows rather than the adapter's state. A supporting-photo retake spans
 * two results: the media from the editor is held in mediaBeingRetaken, which survives recreation,
 * until the camera returns its replacement. Back clears this screen's scheduled action; Done moves
 * on to the form.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.SupportingMediaAdapter;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.model.media.support_media_list.AddSupportingPhotoItem;
import com.prirenia.doctorassistant.model.media.support_media_list.MediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.PhotoMediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.SupportingMediaListItem;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Check-in step after the primary photo: shows the primary photo, the supporting photos taken so
 * far and an "add photo" tile. A supporting photo is taken with CameraActivity, and tapping one
 * opens SupportingMediaEditActivity to describe or retake it. With primary photo labels enabled,
 * tapping the primary photo opens the same editor for its label. Next goes on to the check-in form.
 */
public class SupportingMediaActivity extends BaseActivity implements SupportingMediaAdapter.SupportMediaListListener {

    /**
     * Optional launch extra; when it is absent, onCreate falls back to the question set's own
     * setting.
     */
    private static final String BUNDLE_PRIMARY_PHOTO_LABEL_ENABLED = "primary_photo_label_enabled";
    /**
     * Key of the Media extra in results; it must equal the key SupportingMediaEditActivity writes,
     * because both sides use their own constant.
     */
    private static final String BUNDLE_MEDIA = "media";
    private static final String BUNDLE_MEDIA_BEING_RETAKEN = "media_being_retaken";
    /**
     * Each started activity has its own request code, so onActivityResult can tell an add, an
     * edit, a retake and a primary-photo edit apart.
     */
    private static final int REQUEST_CODE_ADD_MEDIA = 2001;
    private static final int REQUEST_CODE_EDIT_MEDIA = 2002;
    private static final int REQUEST_CODE_RETAKE_MEDIA = 2003;
    private static final int REQUEST_CODE_EDIT_PRIMARY_PHOTO = 2004;

    /**
     * Static handle to the live instance. It is set in onCreate and onNewIntent and cleared in
     * onDestroy.
     */
    public static SupportingMediaActivity supportingMediaActivity;

    private HealoSQLiteHelper db;
    private SupportingMediaAdapter adapter;
    /**
     * Looked up from the cache by Utils.questionSetId; it may be null, in which case Done does
     * nothing.
     */
    private QuestionSet questionSet;
    private boolean primaryPhotoLabelEnabled;
    /**
     * The supporting photo being retaken, whose old file is dropped once the new one arrives.
     */
    private Media mediaBeingRetaken;

    /**
     * Without the extra, the label setting comes from the question set.
     */
    public static Intent getLaunchIntent(Activity activity) {
        return new Intent(activity, SupportingMediaActivity.class);
    }

    public static Intent getLaunchIntent(Activity activity, boolean primaryPhotoLabelEnabled) {
        Intent intent = getLaunchIntent(activity);
        intent.putExtra(BUNDLE_PRIMARY_PHOTO_LABEL_ENABLED, primaryPhotoLabelEnabled);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class is leaving to restore the session, setup stops here: the static
        // handle, layout, database and adapter all stay unset.
        if (isExitingToRestore()) {
            return;
        }

        supportingMediaActivity = this;
        Utils.setCurrentActivity(this);
        setContentView(R.layout.activity_supporting_media);
        if (savedInstanceState != null) {
            // Restoring this field keeps a retake that was in progress when the activity was
            // recreated during the camera step.
            mediaBeingRetaken = savedInstanceState.getParcelable(BUNDLE_MEDIA_BEING_RETAKEN);
        }

        db = HealoSQLiteHelper.getHelper(this);
        questionSet = Utils.getQuestionSetFromCache(Utils.questionSetId);
        // The explicit extra wins. Otherwise the question set decides, and without a question set
        // labels are off.
        primaryPhotoLabelEnabled = getIntent().getBooleanExtra(BUNDLE_PRIMARY_PHOTO_LABEL_ENABLED,
                questionSet != null && questionSet.isPrimaryPhotoLabelEnabled());

        RecyclerView rvSupportingMedia = (RecyclerView) findViewById(R.id.rv_supporting_media);
        rvSupportingMedia.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new SupportingMediaAdapter(this, this);
        rvSupportingMedia.setAdapter(adapter);
        // The grid is filled once here and rebuilt after every successful result or delete.
        loadMedia();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toQuestionActivity();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that REQUEST_CODE_RETAKE_MEDIA can still find the old file after the activity
        // is recreated.
        outState.putParcelable(BUNDLE_MEDIA_BEING_RETAKEN, mediaBeingRetaken);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The static handle and current-activity marker are refreshed when an existing instance
        // receives a new intent.
        supportingMediaActivity = this;
        Utils.setCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: SupportingMediaActivity");
        super.onStart();
        SyncManager.getInstance().pauseAllForUI(30);
        // Logged on every start, so coming back from the camera or the editor logs another view.
        ActionLog.logAction(db, "view", "supporting_media_screen");
    }

    @Override
    protected void onResume() {
        Utils.logBreadcrumb("Activity Resume: SupportingMediaActivity");
        super.onResume();
        Utils.setCurrentActivity(this);
        // Runs on each resume, including the return from the camera or editor; it dereferences
        // Utils.currentUser, so a user must be set.
        StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (supportingMediaActivity == this) {
            supportingMediaActivity = null;
        }
    }

    /**
     * The primary photo first, then the supporting photos of the current check-in in the order
     * they were taken, then the add-photo tile.
     */
    private void loadMedia() {
        // Example: a primary photo and two supporting photos give four items, with the add tile in
        // fourth place.
        List<SupportingMediaListItem> items = new ArrayList<>();
        // The primary photo row is converted to a Media so it can use the same list item as the
        // others; without one, the list starts with the supporting photos.
        PhotoMedia photoMedia = db.getCurrentCheckinPhotoMedia();
        if (photoMedia != null) {
            items.add(new PhotoMediaListItem(photoMedia.convertPhotoMediaToMedia()));
        }
        String checkinSyncToken = db.getCurrentCheckinSyncToken();
        // With no current check-in token, only the primary photo and the add tile are shown.
        if (checkinSyncToken != null) {
            for (Media media : db.getMediaForCheckin(checkinSyncToken)) {
                items.add(new MediaListItem(media));
            }
        }
        items.add(new AddSupportingPhotoItem());
        adapter.setData(items);
    }

    @Override
    public void onPrimaryCaptureClick() {
        PhotoMedia photoMedia = db.getCurrentCheckinPhotoMedia();
        // The primary photo opens the editor only when labels are enabled and a photo exists;
        // otherwise the tap is ignored.
        if (primaryPhotoLabelEnabled && photoMedia != null) {
            startActivityForResult(SupportingMediaEditActivity.getLaunchIntent(this,
                    photoMedia.convertPhotoMediaToMedia(), true), REQUEST_CODE_EDIT_PRIMARY_PHOTO);
        }
    }

    @Override
    public void onMediaClick(Media media) {
        // The false flag marks a supporting photo, so the editor returns the whole Media rather
        // than a bare description.
        startActivityForResult(SupportingMediaEditActivity.getLaunchIntent(this, media, false), REQUEST_CODE_EDIT_MEDIA);
    }

    @Override
    public void onMediaDeleteClick(MediaListItem mediaListItem, int position) {
        // Removes the photo file as well as the row.
        db.deleteMedia(mediaListItem.getMedia());
        // The list is rebuilt from the database instead of removing the item at position.
        loadMedia();
    }

    @Override
    public void onAddSupportPhotoClick() {
        startActivityForResult(CameraActivity.getLaunchIntentAddSupportingMedia(this, false), REQUEST_CODE_ADD_MEDIA);
        // The transition is set right after starting the camera so it slides in from the right.
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back in the editor gives RESULT_CANCELED, so nothing is written and the list is not
        // rebuilt.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A missing result intent counts as no retake.
        boolean retake = data != null && data.getBooleanExtra(SupportingMediaEditActivity.BUNDLE_RETAKE_PHOTO_PRESSED, false);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_PRIMARY_PHOTO:
                if (retake) {
                    // The camera screen underneath still shows the primary photo with its retake
                    // button.
                    onBackPressed();
                } else {
                    // For the primary photo the editor returns only the description string, which
                    // is stored on the photo row.
                    db.updatePhotoMediaDescription(data.getStringExtra(SupportingMediaEditActivity.BUNDLE_PRIMARY_PHOTO_DESCRIPTION));
                }
                break;
            case REQUEST_CODE_EDIT_MEDIA:
                // The editor returns the Media with its new description under the shared "media"
                // key.
                Media editedMedia = data.getParcelableExtra(BUNDLE_MEDIA);
                if (retake) {
                    mediaBeingRetaken = editedMedia;
                    // The Media is remembered before the camera starts, so its old file can be
                    // found when the new photo arrives.
                    startActivityForResult(CameraActivity.getLaunchIntentRetakeSupportingMedia(this, editedMedia), REQUEST_CODE_RETAKE_MEDIA);
                } else {
                    db.updateMedia(editedMedia);
                }
                break;
            case REQUEST_CODE_RETAKE_MEDIA:
                Media retakenMedia = data.getParcelableExtra(BUNDLE_MEDIA);
                // The old file is deleted only when the path changed. If the camera wrote to the
                // same path, deleting it would remove the new photo.
                if (mediaBeingRetaken != null && !mediaBeingRetaken.getFilePath().equals(retakenMedia.getFilePath())) {
                    new File(mediaBeingRetaken.getFilePath()).delete();
                }
                mediaBeingRetaken = null;
                // The row is updated in every case, whether or not an old file was removed.
                db.updateMedia(retakenMedia);
                break;
        }
        loadMedia();
    }

    @Override
    public void onBackPressed() {
        // Drops any stored scheduled action under this screen's key for the current user before
        // leaving.
        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_supporting_media");
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    private void toQuestionActivity() {
        // Without a question set there is no form to open, so Done is ignored and the screen
        // stays.
        if (questionSet == null) {
            return;
        }
        Utils.startCheckinForm(this, questionSet.getForm(), AdditionalCommentsActivity.class, true);
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
        // This screen finishes after the form starts, so back from the form does not return here.
        finish();
    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return true;
    }
}
