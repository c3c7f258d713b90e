package com.prirenia.doctorassistant.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.DecryptFileAsyncTask;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the check-in photos of the case in Utils.caseId as a timelapse, oldest first, one photo
 * every FRAME_DURATION_MS. Each photo is decrypted off the main thread when its turn comes; one that
 * cannot be read (still syncing) is skipped. The last photo stays on screen. Started from the
 * gallery, which Back returns to.
 */
public class TimelapseActivity extends BaseActivity {

	static final long FRAME_DURATION_MS = 1000;

	private ImageView ivTimelapse;
	private TextView tvTimelapseDate;
	private List<PhotoMedia> photoMediaList = new ArrayList<>();
	/**
	 * Index of the photo being shown; -1 before the first.
	 */
	private int frame = -1;
	private final Handler handler = new Handler();
	private final Runnable showNextFrame = new Runnable() {
		@Override
		public void run() {
			showNextFrame();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isExitingToRestore()) { return; }

		setContentView(R.layout.activity_timelapse);
		ivTimelapse = (ImageView) findViewById(R.id.iv_timelapse);
		tvTimelapseDate = (TextView) findViewById(R.id.tv_timelapse_date);
		tvTimelapseDate.setTypeface(Utils.getFont(this));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The database gives the newest photo first; a timelapse runs forwards in time.
		photoMediaList.addAll(HealoSQLiteHelper.getHelper(this).getAllPhotoMedia(Utils.caseId));
		Collections.reverse(photoMediaList);
		handler.post(showNextFrame);
	}

	@Override
	protected void onStart() {
		Utils.setCurrentActivity(this);
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(showNextFrame);
	}

	private void showNextFrame() {
		frame++;
		if (frame >= photoMediaList.size() || isFinishing()) {
			return;
		}
		final PhotoMedia photoMedia = photoMediaList.get(frame);
		new DecryptFileAsyncTask(photoMedia.getPhotoFile(), new DecryptFileAsyncTask.DecryptCallback() {
			@Override
			public void decryptDone(byte[] data) {
				if (isFinishing()) {
					return;
				}
				Glide.with(TimelapseActivity.this).asBitmap().load(data).into(ivTimelapse);
				tvTimelapseDate.setText(getString(R.string.timelapse_frame, photoMedia.getTitle(), frame + 1, photoMediaList.size()));
				handler.postDelayed(showNextFrame, FRAME_DURATION_MS);
			}

			@Override
			public void decryptFailed(Exception e) {
				// A photo that could not be decrypted is skipped at once.
				if (!isFinishing()) {
					handler.post(showNextFrame);
				}
			}
		}).execute();
	}

	@Override
	protected boolean needToUseDialogReceiver() {
		return true;
	}
}
