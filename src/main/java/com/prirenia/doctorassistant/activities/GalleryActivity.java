/*
 * Shows the current case's photos in a three-column grid and opens a single photo on tap, or when
 * the launch intent names one. onCreate binds the views and builds the adapter. It then loads
 * every photo of Utils.caseId, together with each photo's check-in media, and only then looks for
 * the image named in the intent. The thumb and mobile file lists run parallel to the photo list,
 * so a grid position indexes them directly. onResume runs any stored scheduled action and saves
 * state, and Back clears this screen's scheduled actions and returns to SingleCaseActivity.
 */
package com.prirenia.doctorassistant.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.GalleryAdapter;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.views.GridItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryActivity extends BaseActivity implements GalleryAdapter.GalleryItemListener {

	public static final String BUNDLE_LAUNCH_IMAGE = "launch_image";
	public static final String BUNDLE_LAUNCHED_EXTERNALLY = "LAUNCHED_EXTERNALLY";
	private static final int GRID_SPAN_COUNT = 3;
	public static final int ITEM_DECORATION_MARGIN = 20;
	/**
	 * Static handle to the live screen, set in onCreate, onStart and onNewIntent, cleared on Back
	 * and in onDestroy; onPhotoMediaClick also uses it as the toast context.
	 */
	public static GalleryActivity galleryActivity = null;
	/**
	 * Passed on to SingleImageActivity; set to true before every launch from this screen.
	 */
	private boolean isFromGallery = false;
	private List<PhotoMedia> photoMediaList = new ArrayList<>();
	/**
	 * Both file lists hold one entry per photo in photoMediaList order, filled by
	 * populateAllMedia.
	 */
	private List<PhotoFile> thumbPhotoFileList = new ArrayList<>();
	private List<PhotoFile> mobilePhotoFileList = new ArrayList<>();
	/**
	 * Media of each check-in, keyed by check-in id and handed to the adapter with the photos.
	 */
	private Map<String, List<Media>> supportingMediaMap;

	private GalleryAdapter galleryAdapter;
	@BindView(R.id.rv_gallery)
	RecyclerView rvGallery;
	@BindView(R.id.btn_play_timelapse)
	Button btnPlayTimelapse;
	private HealoSQLiteHelper db;
	/**
	 * Copied from Utils.caseId in onCreate; used for the view log and the saved state.
	 */
	public static Long caseIdGalleryActivity = null;

	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, GalleryActivity.class);
	}

	public static Intent getLaunchIntent(Context context, String launchImage, boolean isLaunchExternally, boolean stateRestore) {
		Intent intent = getLaunchIntent(context);
		intent.putExtra(BUNDLE_LAUNCH_IMAGE, launchImage);
		intent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, isLaunchExternally);
		// The launch image is a photo id in string form, read back by launchImageFromIntent.
		intent.putExtra("STATE_RESTORE", stateRestore);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isExitingToRestore()) { return; }

		galleryActivity = this;
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_gallery);
		ButterKnife.bind(this);

		db = HealoSQLiteHelper.getHelper(this);
		caseIdGalleryActivity = Utils.caseId;
		// initGrid must run before populateAllMedia, which hands data to the adapter it creates;
		// launchImageFromIntent runs last because it searches the loaded list.
		initFormElements();
		initGrid();
		populateAllMedia();

		launchImageFromIntent();
	}

	private void launchImageFromIntent() {
		String launchImage = getIntent().getStringExtra(BUNDLE_LAUNCH_IMAGE);
		// check if the intent names an image to display on start
		if (launchImage != null) {
			// Compares the extra with each id as text, e.g. "17" opens the photo with id 17; the
			// first match wins, and with no match the grid stays on screen.
			for (int i = 0; i < photoMediaList.size(); i++) {
				PhotoMedia photoMedia = photoMediaList.get(i);
				if (launchImage.equals(String.valueOf(photoMedia.getId()))) {
					isFromGallery = true;
					toSingleImageActivity(photoMedia.getId());
					break;
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		galleryActivity = this;
		Utils.setCurrentActivity(this);
	}

	@Override
	public void onBackPressed() {
		galleryActivity = null;
		// Assumes a signed-in user; clears the stored "gallery" scheduled actions for that user
		// before returning to the case screen.
		RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "gallery");
		startActivity(SingleCaseActivity.getLaunchIntent(this));
		overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
		finish();
	}

	@Override
	protected void onStart() {
		galleryActivity = this;
		Utils.setCurrentActivity(this);
		super.onStart();
		ActionLog.logAction(db, "view", "gallery", String.valueOf(GalleryActivity.caseIdGalleryActivity));
	}

	private void populateAllMedia() {
		photoMediaList.clear();
		photoMediaList.addAll(db.getAllPhotoMedia(Utils.caseId));
		// Each image type picks a list: "thumb" fills the thumb list and any other type fills the
		// mobile list. Each list is cleared and refilled with the same photo files, so both stay
		// index-aligned with photoMediaList.
		for (String type : Case.IMAGE_TYPES) {
			List<PhotoFile> photoFileList;
			if (type.equals("thumb")) {
				photoFileList = thumbPhotoFileList;
			} else { // mobile image
				photoFileList = mobilePhotoFileList;
			}
			photoFileList.clear();
			for(PhotoMedia photoMedia: photoMediaList) {
				photoFileList.add(photoMedia.getPhotoFile());
			}
		}

		supportingMediaMap = new HashMap<>();
		// One query per photo; photos that share a check-in overwrite the same key with that
		// check-in's media.
		for (PhotoMedia photoMedia : photoMediaList) {
			ArrayList<Media> mediaList = db.getMediaForCheckin(photoMedia.getCheckinId());
			supportingMediaMap.put(photoMedia.getCheckinId(), mediaList);
		}

		// Timelapse is enabled only when at least one photo exists.
		btnPlayTimelapse.setEnabled(!photoMediaList.isEmpty());
		galleryAdapter.setData(photoMediaList, supportingMediaMap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs a pending scheduled action for the signed-in user before saving this screen and
		// case through StateManager.
		StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db, false);
		StateManager.getInstance().saveState(caseIdGalleryActivity, "gallery");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		galleryActivity = null;
	}

	public void buttonPlayTimelapsePressed(View view) {
		// Hides the indeterminate progress requested in onCreate, then opens TimelapseActivity.
		this.setProgressBarIndeterminateVisibility(false);
		startActivity(new Intent(this, TimelapseActivity.class));
	}
	
	private void initFormElements() {
		btnPlayTimelapse.setEnabled(false);
		btnPlayTimelapse.setTypeface(Utils.getFont(this));
	}
	
	@OnClick(R.id.btn_back)
    public void backButtonPressed(){onBackPressed();}
	
	private void initGrid() {
		galleryAdapter = new GalleryAdapter(this, this);
		rvGallery.setAdapter(galleryAdapter);
		GridLayoutManager glm = new GridLayoutManager(GalleryActivity.this, GRID_SPAN_COUNT);
		rvGallery.setLayoutManager(glm);
		// Three columns, spaced by GridItemDecoration with margin 20.
		rvGallery.addItemDecoration(new GridItemDecoration(GRID_SPAN_COUNT, ITEM_DECORATION_MARGIN, true, 0));
	}

	private void toSingleImageActivity(long photoMediaId) {
		startActivity(SingleImageActivity.getLaunchIntent(this, photoMediaId, isFromGallery));
	}

	// on item click
	@Override
	public void onPhotoMediaClick(PhotoMedia photoMedia, int position) {
		// position indexes the mobile list, which follows the adapter's photo order; with no
		// photos a tap does nothing. While a photo's full file is not valid yet, a toast asks the
		// user to wait instead of opening it.
		if (!mobilePhotoFileList.isEmpty()) {
			PhotoFile mobilePhotoFile = mobilePhotoFileList.get(position);
			if (mobilePhotoFile.isValid(false)) {
				isFromGallery = true;
				toSingleImageActivity(photoMedia.getId());
			} else {
				Log.w("GalleryActivity", "mobile or thumb photo file list is null");
				Toast.makeText(galleryActivity, "Please wait, full photo is still syncing...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected boolean needToUseDialogReceiver(){
		return true;
	}
}
