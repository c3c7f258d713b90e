package com.prirenia.doctorassistant.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.CaseNotesListAdapter;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the case notes of the active case and sends new ones.
 */
public class CaseNotesActivity extends BaseActivity implements AsyncResponse {
	// Views
	@BindView(R.id.lv_case_notes)
	ListView lvCaseNotes;
	@BindView(R.id.et_message)
	EditText etMessage;
	@BindView(R.id.ib_send)
	ImageButton ibSend;

	private HealoSQLiteHelper db;

	/**
	 * Points at the live instance. It is set in onCreate, onStart and onNewIntent, and nulled in
	 * onDestroy.
	 */
	public static CaseNotesActivity caseNotesActivity;
	private CaseNotesListAdapter caseNotesListAdapter;
	private CaseNote.CaseNoteUser thisCaseNoteUser;
	private CaseNote dateCaseNote;
	private ArrayList<CaseNote> dateCaseNotesList = new ArrayList<>();
	private ArrayList<CaseNote> caseNotesList = new ArrayList<>();
	private static final String BUNDLE_LAUNCHED_EXTERNALLY = "LAUNCHED_EXTERNALLY";

	/**
	 * Copied from Utils.caseId in onCreate; here it is used only for the view entry in the action
	 * log.
	 */
	public static Long caseIdOnCaseNotes;

	/**
	 * Both polling loops check this flag. Within this class only onBackPressed sets it, and only
	 * to true.
	 */
	public static boolean stopRefreshCaseNode = false;

	private String caseNotesURL;
	private Thread refreshCaseNotesThread;
	private Thread newCaseNotesThread;
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			// Only the "new_message" broadcast causes a reload; any other message is ignored.
			if (message.equals("new_message")) {
				reloadCaseNotes();
			}
		}
	};

	//======================================================================
	// Public Methods
	//======================================================================

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent(context, CaseNotesActivity.class);
		return intent;
	}

	/**
	 * onBackPressed reads BUNDLE_LAUNCHED_EXTERNALLY back from this intent to pass it on.
	 */
	public static Intent getLaunchIntent(Context context, boolean launchedExternally, boolean isStateRestore) {
		Intent intent = new Intent(context, CaseNotesActivity.class);
		intent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, launchedExternally);
		intent.putExtra("STATE_RESTORE", isStateRestore);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bail out without building the UI when finishing for a state restore.
		if (isExitingToRestore()) {
			return;
		}

		caseNotesActivity = this;

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_case_notes);
		// Must follow setContentView so the bound ids exist. It must also precede
		// initFormElements, which uses etMessage.
		ButterKnife.bind(this);
		initFormElements();
		// Must be set before setupChatView and requestNewCaseNotes, which both read db.
		db = HealoSQLiteHelper.getHelper(this);
		caseIdOnCaseNotes = Utils.caseId;
		// Set up the ListView
		setupChatView();
		// The poll thread sleeps first, so requestNewCaseNotes fetches once here without waiting
		// 30 seconds.
		startGetNewCaseNotesThread();
		requestNewCaseNotes();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent); // Update the Intent.
		caseNotesActivity = this;
		Utils.setCurrentActivity(this);
	}

	@Override
	public void onBackPressed() {
		// Ends both polling loops; each checks the flag again on the UI thread before doing work.
		stopRefreshCaseNode = true;
		RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "case_notes");
		Intent intent = new Intent(this, SingleCaseActivity.class);
		// The externally-launched flag is carried on to SingleCaseActivity only when it was set.
		if ((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean(BUNDLE_LAUNCHED_EXTERNALLY))) {
			intent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, true);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
	}

	@Override
	protected void onStart() {
		Utils.logBreadcrumb("Activity Start: CaseNotesActivity");
		caseNotesActivity = this;
		Utils.setCurrentActivity(this);
		super.onStart();
		// A new reload thread starts on every onStart. It reloads at once, then every 30 seconds,
		// until the stop flag is set or onStop ends it.
		refreshCaseNotesList();
		ActionLog.logAction(db, "view", "case_notes", String.valueOf(caseIdOnCaseNotes));
	}

	@Override
	protected void onResume() {
		Utils.logBreadcrumb("Activity Resume: CaseNotesActivity");
		super.onResume();

		// The case may be missing from the database; state is saved only when it exists.
		Case caseItem = db.getCase(Utils.caseId);
		StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db, false);
		if (caseItem != null) {
			StateManager.getInstance().saveState(caseItem, "case_notes");
		}

		// Paired with unregisterReceiver in onPause, so pushes are received only while the
		// activity is resumed.
		registerReceiver(messageReceiver, new IntentFilter("push_notification"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (refreshCaseNotesThread != null) {
			refreshCaseNotesThread.interrupt();
			refreshCaseNotesThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		caseNotesActivity = null;
		if (newCaseNotesThread != null) {
			newCaseNotesThread.interrupt();
		}
	}

	public void buttonSendPressed (View view) {
		String messageText;
		// Trimmed, so a whitespace-only message is never sent.
		messageText = etMessage.getText().toString().trim();

		Context context = this;
		LayoutInflater inflater = getLayoutInflater();
		View savedToastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		if (!messageText.isEmpty()) {
			if (InternetUtils.checkForInternet(context)) {
				try {
					// Disable the SEND button to prevent multiple requests
					ibSend.setEnabled(false);
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("case_id", Long.toString(Utils.caseId)));
					postData.add(new BasicNameValuePair("body", messageText));
					// Form body is UTF-8 encoded; the constructor's checked exception forces the
					// catch below.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
					HealoAsyncTask newCaseNoteTask = new HealoAsyncTask(entity, 1);
					newCaseNoteTask.delegate = this;
					// No requestName is set, so processAsyncResponse judges this reply by status
					// code alone.
					newCaseNoteTask.execute(caseNotesURL);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Utils.showToast(this, getString(R.string.message_not_sent), savedToastLayout);
				}
			} else {
				Utils.showToast(this, getString(R.string.no_internet), savedToastLayout);
			}
		}
	}

	/**
	 * Init form elements.
	 */
	private void initFormElements() {
		// Built once from Utils.caseId and the auth token at onCreate; a later change to either is
		// not reflected.
		caseNotesURL = "https://notes-server.example/api/v3/case_note/" + Utils.caseId + "/message?auth_token=" +
				Utils.authToken;
		etMessage.setTypeface(Utils.getFont(this));
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// check for internet
				Context context = CaseNotesActivity.this;
				// With no connection, anything typed is wiped at once.
				if (!InternetUtils.checkForInternet(context)) {
					LayoutInflater inflater = getLayoutInflater();
					View savedToastLayout = inflater.inflate(R.layout.toast_layout,
							(ViewGroup) findViewById(R.id.toast_layout_root));
					Utils.showToast(CaseNotesActivity.this,
							getString(R.string.no_internet), savedToastLayout);
					// Clear the listener, then set the text to blank...
					etMessage.removeTextChangedListener(this);

					etMessage.setText("");
					// Re-added only after setText(""), so the blanking does not call
					// afterTextChanged again.
					etMessage.addTextChangedListener(this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Back button pressed.
	 */
	@OnClick(R.id.btn_back)
	public void backButtonPressed() {
		onBackPressed();
	}

	/**
	 * Sets up the chat view.
	 */
	private void setupChatView() {
		// Load the case notes from the database
		caseNotesList = db.getAllCaseNotesWithCaseID(Utils.caseId);

		addDateHeadersToCaseNotesList();
		markMessagesAsRead();

		// Create an adapter
		caseNotesListAdapter = new CaseNotesListAdapter(this, caseNotesList, Utils.currentUser.getID());
		lvCaseNotes.setAdapter(caseNotesListAdapter);

		// Set the listener to respond to clicks on items
		lvCaseNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	/**
	 * Mark case notes as read, starting from the first unread one.
	 */
	private void markMessagesAsRead() {
		// Get the first unread case note id
		long caseNoteId = db.getFirstUnreadCaseNoteID(Utils.caseId);
		// -1 means no note is unread, so no update is made.
		if (caseNoteId != -1) db.setCaseNotesAsRead(caseNoteId, Utils.caseId);
	}

	/**
	 * Adds the date headers to case notes list.
	 */
	private void addDateHeadersToCaseNotesList() {
		// Inserts a date header before each run of same-day notes. Notes on A, A, B give
		// [A-header, n1, n2, B-header, n3]. A date that reappears after another date gets a new
		// header. Empty input gives an empty list. position always equals tempList.size(), so each
		// add appends.
		List<CaseNote> tempList = new ArrayList<>();

		// Create a new list which will have the CaseNotes and the DateCaseNotes
		int position = 0;
		CaseNote lastCaseNote = null;
		dateCaseNotesList = new ArrayList<>();
		for (int x = 0; x < caseNotesList.size(); x++) {
			// Get just the date from the full date time stamp
			String caseNoteDateCreated = Utils.getDate(caseNotesList.get(x).getDateCreated());
			if (lastCaseNote == null) {
				lastCaseNote = new CaseNote(caseNoteDateCreated);
				dateCaseNotesList.add(lastCaseNote);
			} else if (!lastCaseNote.getDateCreated().equals(caseNoteDateCreated)) {
				lastCaseNote = new CaseNote(caseNoteDateCreated);
				dateCaseNotesList.add(lastCaseNote);
			}

			if (!tempList.contains(lastCaseNote)) {
				tempList.add(position, lastCaseNote);
				position++;
			}

			tempList.add(position, caseNotesList.get(x));
			position++;
		}

		// The cast holds because tempList was created as an ArrayList.
		caseNotesList = (ArrayList<CaseNote>) tempList;
	}

	/**
	 * Is date case note in case notes list.
	 *
	 * @param caseNotesList the case notes list
	 * @param dateCaseNote the date case note
	 * @return true, if successful
	 */
	private boolean isDateCaseNoteInCaseNotesList(ArrayList<CaseNote> caseNotesList, CaseNote dateCaseNote) {
		boolean returnValue = false;
		for (CaseNote currentCaseNote : caseNotesList) {
			// Matches on date string, not identity, so any header with the same date counts.
			if (currentCaseNote.getDateCreated().equals(dateCaseNote.getDateCreated())) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Sets the case note user from the current user.
	 *
	 * @param caseNote the case note
	 */
	private void getCaseNoteUser(CaseNote caseNote) {
		// CaseNoteUser is an inner class and needs an enclosing CaseNote instance.
		thisCaseNoteUser = caseNote.new CaseNoteUser();
		thisCaseNoteUser.setFirstName(Utils.currentUser.getFirstName());
		thisCaseNoteUser.setLastName(Utils.currentUser.getLastName());
	}
	
	public void startGetNewCaseNotesThread() {
		newCaseNotesThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while(stopRefreshCaseNode == false) {
				try {
					// Sleeps before each request; an interrupt (onDestroy) ends the loop.
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				// Request new case notes from the server
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rechecked on the UI thread because the flag may have changed during the
						// sleep. Only Back sets the flag, so after a logout from elsewhere the loop
						// still runs and must skip while no case is chosen.
						if(stopRefreshCaseNode == false && Utils.caseId != null){
							requestNewCaseNotes();
						}
					}
				});
			}
		}});
		
		// Start background thread
		newCaseNotesThread.start();
	}

	public void requestNewCaseNotes() {
		// With no stored note every note is requested. Otherwise the newest note's id is added to
		// the path.
		CaseNote caseNote = db.getLastCaseNoteForCaseID(Utils.caseId, Utils.authToken);
		HealoAsyncTask newCaseNotesTask = new HealoAsyncTask(null, 0);
		newCaseNotesTask.delegate = this;
		newCaseNotesTask.requestName = "get_case_notes_sca";

		String requestURL;

		if (caseNote == null) {
			// If there are no case notes stored, get all case notes for this case
			requestURL = "https://notes-server.example/api/v3/case_notes/" + Utils.caseId +
					"?auth_token=" + Utils.authToken;
			// THREAD_POOL_EXECUTOR runs this in parallel instead of queueing behind other
			// AsyncTasks on the serial default.
			newCaseNotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL);
		} else {
			requestURL = "https://notes-server.example/api/v3/case_notes/" + Utils.caseId + "/" +
					caseNote.getCaseNoteID() + "?auth_token=" + Utils.authToken;
			newCaseNotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL);
		}
	}

	@Override
	public void processAsyncResponse(String response, int statusCode, String dbRequestName, Bundle requestData) {
		// Re-enable the SEND button
		ibSend.setEnabled(true);
		setProgressBarIndeterminateVisibility(false);

		// Poll replies are told apart by requestName; every other reply is treated as a send
		// result.
		if ((dbRequestName != null) && (dbRequestName.equals("get_case_notes_sca"))) {
			Utils.saveCaseNotes(response, db);
			db.updateIsDownloadCaseNotes(Utils.caseId, Utils.authToken);
			// Refresh the case notes list
			reloadCaseNotes();
		} else if (statusCode == 201) {
			CaseNote caseNote = new CaseNote();
			try {
				JSONObject jsonCaseNote = new JSONObject(response);

				/*
				 * Assemble and insert CaseNote into the sqlite database.
				 */
				caseNote = Utils.saveCaseNote(jsonCaseNote);

				// If the response has no user, use the current user
				if (caseNote.getUser() == null) {
					getCaseNoteUser(caseNote);
					caseNote.setUser(thisCaseNoteUser);
				}
				
				// mark caseNote as read 
				caseNote.setReadUnread("read");
				
				// Insert case note into database
				db.insertCaseNote(caseNote);

				// Let the CaseNotesListAdapter refresh the list of case notes
				caseNotesListAdapter.notifyDataSetInvalidated();

				// Add the dateHeader first, then add the text message
				String caseNoteDateCreated = Utils.getDate(caseNote.getDateCreated());
				// One header object is kept across sends; it is created for the first sent note.
				if (dateCaseNote == null) {
					dateCaseNote = new CaseNote(caseNoteDateCreated);
				} else if (!dateCaseNote.getDateCreated().equals(caseNoteDateCreated)) {
					dateCaseNote.setDateCreated(caseNoteDateCreated);
				}

				// Check if the dateCaseNote is in the dateCaseNoteslist. If not, then add it to caseNotesListAdapter
				if (!isDateCaseNoteInCaseNotesList(dateCaseNotesList, dateCaseNote)) {
					caseNotesListAdapter.add(dateCaseNote);
					dateCaseNotesList.add(dateCaseNote);
				}

				caseNotesListAdapter.add(caseNote);
				caseNotesListAdapter.notifyDataSetChanged();
				// The input is cleared only after the reply parsed and the note was stored.
				etMessage.setText("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));
			Utils.showToast(this, "Message not sent. Try again later.", toastLayout);
			Log.i("case notes", response);
		}
	}

	@Override
	public void processImageAsyncResponse(Bitmap image, int statusCode, String dbRequestName) {
	}

	@Override
	public void progressUpdate(int progress, String requestName) {
		// Any progress shows the spinner; processAsyncResponse hides it again.
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Start thread to refresh case notes list.
	 */
	public void refreshCaseNotesList() {
		refreshCaseNotesThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike the server poll, this loop reloads first and then sleeps.
				while (stopRefreshCaseNode == false) {
					// Get a fresh list of case notes from the database and refresh the chat view
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (stopRefreshCaseNode == false && Utils.caseId != null) {
								reloadCaseNotes();
							}
						}
					});
					try {
						Thread.sleep(30 * 1000); // Pause for 30 seconds
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		refreshCaseNotesThread.start();
	}

	/**
	 * Reload case notes from the database
	 */
	public void reloadCaseNotes() {
		caseNotesList = db.getAllCaseNotesWithCaseID(Utils.caseId);
		addDateHeadersToCaseNotesList();
		markMessagesAsRead();
		// The adapter is emptied and refilled from the rebuilt list, which includes the date
		// headers.
		caseNotesListAdapter.notifyDataSetInvalidated();
		caseNotesListAdapter.clear();
		caseNotesListAdapter.addAll(caseNotesList);
		caseNotesListAdapter.notifyDataSetChanged();
	}

	@Override
	protected boolean needToUseDialogReceiver() {
		return true;
	}
}
