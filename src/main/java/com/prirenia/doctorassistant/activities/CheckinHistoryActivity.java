/*
 * Shows a case's check-in history as a web page inside a WebView, for a case id passed in through
 * the launch intent. onCreate parses that id into the shared static caseIdOnCheckinHistory and
 * reads the auth token. It then shows a cancelable progress dialog with the WebView hidden and
 * starts the load. When the page finishes, the dialog closes and the WebView fades in; cancelling
 * the dialog stops the load and closes the screen. The static references are set while the screen
 * is alive and cleared in onDestroy, and Back always returns to SingleCaseActivity.
 */
package com.prirenia.doctorassistant.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class CheckinHistoryActivity extends BaseActivity {
	/**
	 * Static handle to the live screen; set in onCreate, onStart and onNewIntent, cleared on Back
	 * and in onDestroy.
	 */
	public static CheckinHistoryActivity checkinHistoryActivity = null;
	private static final String BUNDLE_CASE_ID = "";
	/**
	 * Case id of the history on screen, parsed from the intent in onCreate, logged by onStart and
	 * reset to null in onDestroy.
	 */
	public static Long caseIdOnCheckinHistory = null;
	@BindView(R.id.wv_checkin_history)
	WebView wvCheckinHistory;
	private HealoSQLiteHelper db;
	
	/**
	 * Filled from Utils.authToken by getSharedPrefs, which onCreate calls before
	 * loadCheckinHistory puts it in the URL.
	 */
	private String authToken = "";
	private ProgressDialog loadingIndicator;

	/**
	 * The id travels as a decimal string, e.g. 42 becomes "42"; onCreate turns it back into a Long
	 * and loadCheckinHistory puts it in the URL path.
	 */
	public static Intent getLaunchIntent(Context context, long caseId){
		Intent i = new Intent(context, CheckinHistoryActivity.class);
		i.putExtra(BUNDLE_CASE_ID, caseId + "");
		return i;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null checks matter because onCreate can return early, before the view is bound or the
		// dialog is built.
		if (wvCheckinHistory != null) {
			wvCheckinHistory.stopLoading();
		}
		if (loadingIndicator != null && loadingIndicator.isShowing()) {
			loadingIndicator.dismiss();
		}
		checkinHistoryActivity = null;
		caseIdOnCheckinHistory = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class reports it is leaving to restore state, no setup runs, so the
		// statics, view and dialog stay unset.
		if (isExitingToRestore()) { return; }

		checkinHistoryActivity = this;
		// Needs the intent built by getLaunchIntent; a missing or non-numeric extra makes this
		// line throw.
		caseIdOnCheckinHistory = Long.parseLong(getIntent().getExtras().getString(BUNDLE_CASE_ID));
		
		getSharedPrefs();
		setContentView(R.layout.activity_checkin_history);
		ButterKnife.bind(this);

		loadingIndicator = new ProgressDialog(this);
		loadingIndicator.setTitle("Please wait");
		loadingIndicator.setMessage("Downloading latest history");
		// Cancelling, e.g. with Back while the dialog shows, runs the listener below, which stops
		// the load and closes this screen.
		loadingIndicator.setCancelable(true);
		loadingIndicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (wvCheckinHistory != null) {
					wvCheckinHistory.stopLoading();
				}
                CheckinHistoryActivity.this.finish();
				// The toast uses the case screen as its context because this activity is
				// finishing; it is skipped when that screen is not alive.
				if (SingleCaseActivity.singleCaseActivity != null) {
					Toast.makeText(SingleCaseActivity.singleCaseActivity, "Canceled check-in history download", Toast.LENGTH_SHORT).show();
				}
			}
		});
		loadingIndicator.show();
		// Stays hidden until onPageFinished reveals it.
		wvCheckinHistory.setVisibility(View.GONE);
		wvCheckinHistory.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Dismiss, reveal, then fade the WebView from transparent to opaque over 750 ms on
				// an accelerating curve; an IllegalArgumentException here is printed and ignored
				// instead of crashing the screen.
				try {
					loadingIndicator.dismiss();
					wvCheckinHistory.setVisibility(View.VISIBLE);
					Animation fade = new AlphaAnimation(0, 1);
					fade.setInterpolator(new AccelerateInterpolator());
					fade.setDuration(750);
					wvCheckinHistory.startAnimation(fade);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
		loadCheckinHistory();
		// db is assigned after the load starts but before onStart, which passes it to ActionLog.
		db = HealoSQLiteHelper.getHelper(this);
	}
	
	@OnClick(R.id.btn_back)
    public void backButtonPressed(){onBackPressed();}
	@Override
	protected void onStart() {
		checkinHistoryActivity = this;
		Utils.setCurrentActivity(this);
		super.onStart();
		ActionLog.logAction(db, "view", "checkin_history", String.valueOf(CheckinHistoryActivity.caseIdOnCheckinHistory));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls read the new extras; the page is
		// not reloaded here and caseIdOnCheckinHistory keeps its old value.
		setIntent(intent);
		checkinHistoryActivity = this;
		Utils.setCurrentActivity(this);
	}

	private void getSharedPrefs() {
		authToken = Utils.authToken;
	}

	public void loadCheckinHistory() {
		// For case id "42" the path becomes .../case/42/mobile?auth_token= followed by the token;
		// JavaScript is switched on before loadUrl so it applies to this page.
		String URL = "https://health-portal.example/api/v3/case/"
				+ getIntent().getExtras().getString(BUNDLE_CASE_ID)
				+ "/mobile?" + "auth_token=" + authToken;
		wvCheckinHistory.getSettings().setJavaScriptEnabled(true);
		wvCheckinHistory.loadUrl(URL);
	}

	@Override
	public void onBackPressed() {
		// Back always starts SingleCaseActivity with a slide-from-left transition and then
		// finishes this screen.
		checkinHistoryActivity = null;
		startActivity(SingleCaseActivity.getLaunchIntent(this));
		overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
		finish();
	}

	@Override
	protected boolean needToUseDialogReceiver(){
		return true;
	}

}
