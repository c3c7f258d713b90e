/*
 * Shows the locally stored patients, grouped under shared header items, and lets the user filter
 * them by typing into a floating search view. The list is rebuilt on a background
 * StoppableRunnable that reads a database cursor, publishes new lists by assignment and posts the
 * UI work back to the main looper. Reloads are debounced against the time of the last reload and
 * the last typing or scrolling, using a delayed Handler message. With more than 1000 loaded items,
 * filtering moves to a database search thread whose matching ids come back through
 * showSearchResults; otherwise the adapter filters in memory. After three characters, an online
 * search runs in parallel; its results for patients not already stored are appended, and tapping
 * one syncs that patient on its own thread before its case list opens.
 */
package com.prirenia.doctorassistant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.PatientsFlexibleAdapter;
import com.prirenia.doctorassistant.asynctasks.SearchPatientsOnlineRunnable;
import com.prirenia.doctorassistant.asynctasks.SearchPatientsRunnable;
import com.prirenia.doctorassistant.asynctasks.StoppableRunnable;
import com.prirenia.doctorassistant.asynctasks.SyncPatientRunnable;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.errors.UserNullifiedException;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.interfaces.SyncProgressUpdateCallback;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;
import com.prirenia.doctorassistant.model.PatientHeaderItem;
import com.prirenia.doctorassistant.model.PatientOnlineSearchResult;
import com.prirenia.doctorassistant.model.PatientOnlineSearchResultSectionableItem;
import com.prirenia.doctorassistant.model.PatientSectionableItem;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.PinUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.widgets.ParableNavDrawer;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Every callback from the search, sync and loading threads re-posts its UI work to a Handler on
 * the main looper before touching views or the shared search-result fields.
 */
public class PatientListActivity extends BaseActivity implements AsyncResponse, FloatingSearchView.OnQueryChangeListener,
		SearchPatientsRunnable.Delegate, SearchPatientsOnlineRunnable.Delegate, SyncPatientRunnable.Delegate, SyncProgressUpdateCallback {
	/**
	 * Intent extra key telling whether the activity was launched externally.
	 */
	private static final String BUNDLE_LAUNCHED_EXTERNALLY = "LAUNCHED_EXTERNALLY";

	/**
	 * To get control back to active activity.
	 */
	public static PatientListActivity patientListActivity;

	/**
	 * SQLite helper.
	 */
	private HealoSQLiteHelper db;

	/**
	 * Navigation drawer.
	 */
	private ParableNavDrawer parableNavDrawer;

	/**
	 * User ID
	 */
	private static long userID;

	/**
	 * ProgressDialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * AuthToken
	 */
	private String authToken = "";


	/**
	 * if user is logged out
	 */
	private boolean isLogOut = false;

	/**
	 * Handler for list updates.
	 */
	class ListUpdateHandler extends Handler {
		/**
		 * The handler is built in a field initializer with the no-argument constructor, so it is
		 * bound to the looper of the thread that constructs the activity.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == LIST_UPDATE) {
				// Re-runs the debounce check rather than reloading directly, so typing or
				// scrolling during the wait can push the reload back again.
				notifyPatientListNeedsUpdate();
			}
		}
	}
	/**
	 * Timestamps used to debounce list reloads.
	 */
	private volatile long lastListUpdateAt = 0L;
	/**
	 * Stamped on every search text change and on every scroll event; notifyPatientListNeedsUpdate
	 * waits until this is old enough before reloading. lastListUpdateAt is stamped at the start of
	 * each reloadPatientList.
	 */
	private volatile long lastListActivityAt = 0L;

	private ListUpdateHandler updateHandler = new ListUpdateHandler();
	/**
	 * Only message code this handler acts on; onDestroy removes pending messages with it so no
	 * reload fires after the activity is gone.
	 */
	private final int LIST_UPDATE = 0;

	@Override
    protected boolean needToUseDialogReceiver() {
        // Returned to BaseActivity through this override; this screen reports false.
        return false;
    }

    /**
     * These views stay null until ButterKnife.bind runs in onCreate, and they are never bound on
     * the error path where no layout is set. The dummy search box anchors the tutorial tooltip and
     * the vertical position of the search hint toast.
     */
    @BindView(R.id.dummy_search_box) View mDummySearchBox;
	@BindView(R.id.floating_search_view) FloatingSearchView mSearchView;
	@BindView(R.id.pb_searching) ProgressBar mProgressBarSearching;
    @BindView(R.id.rv_patients) RecyclerView rvPatients;
    @BindView(R.id.fast_scroller) FastScroller mFastScroller;
    @BindView(R.id.tv_patient_count) TextView tvPatientCount;
    @BindView(R.id.tv_sync_message) TextView tvSyncMessage;
    @BindView(R.id.pb_sync) ProgressBar progressbarSync;
    @BindView(R.id.ll_patient_list_loading) View listProgressIndicator;
    @BindView(R.id.tv_patient_list_loading) TextView listProgressIndicatorText;
    @BindView(R.id.ll_patient_list_empty_for_patient) View patientListEmptyForPatient;

	/**
	 * Created in onCreate with the initial, empty patientItems list, and only when the user and
	 * database checks pass.
	 */
	private PatientsFlexibleAdapter<AbstractSectionableItem> adapter;
	/**
	 * Full list from the last completed reload. The loading thread replaces it as a whole instead
	 * of changing it in place. Its size decides the search delay and whether filtering runs in the
	 * database (more than 1000 items).
	 */
	public volatile ArrayList<AbstractSectionableItem> patientItems = new ArrayList<>();
	/**
	 * Maps a patient id to its list item. The loading thread fills it under the map's own lock,
	 * and showSearchResults reads it under that lock to turn the ids from a database search back
	 * into items. Entries are only added or overwritten here.
	 */
	public volatile HashMap<Long, AbstractSectionableItem> patientItemLookup = new HashMap<>();
	/**
	 * Built by showSearchResults from the ids a database search returned, in the order they were
	 * returned.
	 */
	public volatile ArrayList<AbstractSectionableItem> patientItemsFiltered = new ArrayList<>();
	/**
	 * Ids in the same order as patientItems; showOnlineSearchResults uses it to drop online
	 * results for patients that are already stored locally.
	 */
	public volatile ArrayList<Long> patientIds = new ArrayList<>();
    /**
     * One header per group name, kept across reloads so that every item in a group shares the same
     * header instance. Its size decides whether the fast scroller gets a top margin.
     */
    public volatile HashMap<String, PatientHeaderItem> headerItems = new HashMap<>();
	/**
	 * Online result items for the query held in mSearchOnlineResultsQuery; they are appended to
	 * the list only while that query equals the current search text.
	 */
	public volatile ArrayList<PatientOnlineSearchResultSectionableItem> mSearchOnlineResults = new ArrayList<>();
	/**
	 * True from onPatientOnlineSearchBegin until results arrive. While it is set, the loading
	 * placeholder is appended to the list and the search progress bar stays visible.
	 */
	private volatile boolean mSearchingOnline = false;

	/**
	 * Holds the single placeholder item created in onCreate. Its loading flag makes the item click
	 * handler ignore it.
	 */
	private volatile ArrayList<PatientOnlineSearchResultSectionableItem> mSearchOnlineLoadingItems = new ArrayList<>();

	/**
	 * Non-null once the tour has been shown; showGuidedTour returns early when it is set, so the
	 * tour appears at most once per activity instance.
	 */
	private TourGuide mTourGuideSearch;

	/**
	 * Read from preferences in onCreate. It picks the cursor used by each reload and, for
	 * non-empty queries, whether patients with no cases pass the filter.
	 */
	private boolean showPatientsWithNoCasesPreference = true;
	/**
	 * Each search keeps a thread and runnable pair; starting a new search shuts down the previous
	 * runnable if it is still active, so only the latest query keeps working.
	 */
	private volatile Thread mSearchInDatabaseThread;
	private volatile Thread mSearchOnlineThread;
	private volatile SearchPatientsRunnable mSearchInDatabaseRunnable;
	private volatile SearchPatientsOnlineRunnable mSearchOnlineRunnable;
	private volatile PatientHeaderItem mSearchOnlineHeaderItem;
	private volatile String mSearchOnlineResultsQuery;
	/**
	 * Current list loader; it is shut down before each new reload and in onDestroy so that a
	 * superseded load never publishes its lists.
	 */
	private volatile StoppableRunnable mLoadingRunnable;

	/**
	 * Builds an explicit intent for this activity that carries the flag under
	 * BUNDLE_LAUNCHED_EXTERNALLY.
	 */
	public static Intent getLaunchIntent(Context context, boolean launchedExternally) {
		Intent intent = new Intent(context, PatientListActivity.class);
		intent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, launchedExternally);
		return intent;
	}

	/**
	 * Always builds a fresh constraint. The database-filter choice depends on the current list
	 * size: with 1500 loaded patients, filterList hands the query to a database search thread,
	 * while with 800 the adapter filters in memory.
	 */
	public void setSearchConstraint(String query) {
		searchConstraint = new PatientFilterConstraint(query);
		if(patientItems != null && patientItems.size() > 1000) {
			searchConstraint.setDatabaseFilter(true);
		}
		// A single space counts as empty, just like null and "". An empty query hides patients
		// with no cases whatever the preference says.
		boolean isEmpty = (query == null || query.isEmpty() || query.equals(" "));

		if (isEmpty) {
			searchConstraint.setShowPatientsWithNoCases(false);
		} else {
			searchConstraint.setShowPatientsWithNoCases(showPatientsWithNoCasesPreference);
		}
	}

	/**
	 * Null until onCreate calls setSearchConstraint(null); the search callbacks and filterList
	 * dereference it without a null check.
	 */
	private volatile PatientFilterConstraint searchConstraint;

	@Override
	public void onSearchTextChanged(String oldSearchText, String newSearchText) {
		// Stamped before the early return, so even a repeated callback with unchanged text delays
		// the next list reload.
		lastListActivityAt = System.currentTimeMillis();
		// The reference comparison covers both-null; equals covers identical text. Either way
		// nothing is re-filtered.
		if ((searchConstraint.getQuery() == newSearchText) || (searchConstraint.getQuery() != null && searchConstraint.getQuery().equals(newSearchText))) {
			return;
		}
		SyncManager.getInstance().pauseAllForUI(10);
		setSearchConstraint(newSearchText);
		Log.d("PatientSearch", "onQueryTextChange newText: " + newSearchText);

		// Records the search view's own current query text in the action log database.
		ActionLog.logAction(db, "search", "patients", null, "query", mSearchView.getQuery());
		// The filter is applied after the size-based delay, so fast typing in a large list
		// triggers fewer passes.
		filterList(getSearchDelay());
		// An online search starts only beyond two characters; for example "smi" starts one and
		// "sm" does not.
		if (getSearchText().length() > 2) {
			searchOnline(getSearchDelay());
		}
	}

	/**
	 * Delay in milliseconds: 1500 above 2000 items, 1000 for 1001 to 2000 items, and otherwise
	 * 400, including when the list is null.
	 */
	private long getSearchDelay() {
		if (patientItems != null) {
			if (patientItems.size() > 2000) {
				return 1500;
			} else if (patientItems.size() > 1000) {
				return 1000;
			}
		}
		return 400;
	}


	/**
	 * Marks filtering as running, which shows the search spinner and a "Searching"/"Loading" count
	 * text. Database filtering finishes later in showSearchResults; in-memory filtering hands the
	 * adapter a copy of the constraint and filters the full patientItems list after the delay.
	 */
	private void filterList(long delay) {
		setFiltering();
		boolean isEmptyQuery = searchConstraint.getQuery() == null || searchConstraint.getQuery().isEmpty() || searchConstraint.getQuery().equals(" ");
		updatePatientCount(false);
		// An empty query discards online results and the searching flag, so no stale online rows
		// or placeholder are appended once the box is cleared.
		if (isEmptyQuery) {
			mSearchOnlineResultsQuery = null;
			mSearchOnlineResults.clear();
			mSearchingOnline = false;
		}
		Log.d("PatientSearch", "filterList  query: " + searchConstraint.getQuery() + "  showPatientsWithNoCases: " + (searchConstraint.showPatientsWithNoCases() ? "true" : "false") + "  delay: " + delay + "  mSearchingOnline: " + (mSearchingOnline ? "true" : "false") + "  mSearchOnlineResultsQuery: " + "\"" + mSearchOnlineResultsQuery + "\"" + "  mSearchOnlineResults: " + mSearchOnlineResults.size());
		if (searchConstraint.isDatabaseFilter()) {
			searchInDatabase(delay);
		} else {
			searchConstraint = searchConstraint.getNewCopy();
			adapter.setFilter(searchConstraint);
			updateFilterAndItems(patientItems, delay, false);
		}
	}

	public void updateFilterAndItems(final List<AbstractSectionableItem> items, long delay) {
		updateFilterAndItems(items, delay, true);
	}

	/**
	 * Picks the list to show. Online results are appended only when present and gathered for
	 * exactly the current text; for example, results for "smi" stay hidden after the text becomes
	 * "smit" until new results arrive. Otherwise, the placeholder is appended while an online
	 * search runs.
	 */
	public void updateFilterAndItems(final List<AbstractSectionableItem> items, long delay, boolean computeCurrentItems) {
		List<AbstractSectionableItem> newItems;
		if (!mSearchOnlineResults.isEmpty() && getSearchText().equals(mSearchOnlineResultsQuery)) {
			// Copies before appending so that the caller's list, which may be patientItems itself,
			// is left unchanged.
			newItems = new ArrayList<>(items);
			newItems.addAll(mSearchOnlineResults);
			Log.d("PatientSearch", "adding online search results");
		} else if (mSearchingOnline) {
			newItems = new ArrayList<>(items);
			newItems.addAll(mSearchOnlineLoadingItems);
			Log.d("PatientSearch", "adding online search loading indicator");
		} else {
			newItems = items;
		}
		// Database results are already filtered, so the data set is replaced without animation;
		// in-memory mode lets the adapter apply its filter to the list after the delay.
		if (searchConstraint.isDatabaseFilter()) {
			adapter.updateDataSet(newItems, false);
		} else {
			adapter.filterItems(newItems, delay);
		}
	}

	/**
	 * Returns null when no constraint exists yet or its query is null, so callers that call String
	 * methods on the result need a constraint with a query.
	 */
	@Override
	public String getSearchText() {
		PatientFilterConstraint filter = getSearchConstraint();
		if (filter != null && filter.getQuery() != null) {
			return filter.getQuery();
		}
		return null;
	}

	@Override
	public PatientFilterConstraint getSearchConstraint() {
		return searchConstraint;
	}

	/**
	 * Called from the online search thread; all state changes happen in the posted task on the
	 * main thread. Results whose id is in patientIds are skipped because that patient is already
	 * listed locally. The query is recorded only after the list is rebuilt, and filterList(0) then
	 * merges the results at once.
	 */
	@Override
	public synchronized void showOnlineSearchResults(
			final ArrayList<PatientOnlineSearchResult> onlineSearchResults,
			final String query) {
		Looper looper = getMainLooper();
		Handler mainThreadHandler = new Handler(looper);
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("PatientSearch", "showOnlineSearchResults  query: " + "\"" + query + "\"" + "  searchResults: " + onlineSearchResults.size());
				// Each batch gets a new header item, so online results sit under a section of
				// their own.
				mSearchOnlineHeaderItem = new PatientHeaderItem("", true);

				mSearchOnlineResults.clear();
				mSearchOnlineResultsQuery = null;
				for (PatientOnlineSearchResult result : onlineSearchResults) {
					if (!patientIds.contains(result.getId())) {
						PatientOnlineSearchResultSectionableItem resultItem = new PatientOnlineSearchResultSectionableItem(result, mSearchOnlineHeaderItem);
						mSearchOnlineResults.add(resultItem);
					}
				}
				mSearchOnlineResultsQuery = query;
				mSearchingOnline = false;


				filterList(0);
			}
		});
	}

	/**
	 * Called from the database search thread with the matching ids and the query it searched.
	 * Results for a query that is no longer current are dropped, since a newer search is already
	 * running. The item list is built on the calling thread; only the adapter update and the
	 * spinner reset are posted to the main thread.
	 */
	@Override
	public synchronized void showSearchResults(ArrayList<Long> unfiltered, final String query) {
		Log.d("PatientSearch", "showSearchResults  start: " + "\"" + query + "\"");

		if(query == searchConstraint.getQuery() || (searchConstraint.getQuery() != null && searchConstraint.getQuery().equals(query))) {
			patientItemsFiltered = new ArrayList<>();
			// Same lock the loading thread takes while filling the map, so lookups never overlap a
			// put.
			synchronized (patientItemLookup) {
			for(Long id : unfiltered) {
				patientItemsFiltered.add(patientItemLookup.get(id));
			}
			}

			Log.d("PatientSearch", "showSearchResults    filtered build complete: " + "\"" + query + "\"");

			Looper looper = getMainLooper();
			Handler mainThreadHandler = new Handler(looper);
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					updateFilterAndItems(patientItemsFiltered, 0);
					setFilteringComplete();
				}
			});
			Log.d("PatientSearch", "showSearchResults    filter call complete: "  + "\"" + query + "\"");
		}
		Log.d("PatientSearch", "showSearchResults  complete: " + "\"" + query + "\"");
	}

	/**
	 * Clears the filtering state and refreshes the count text.
	 */
	public void onListUpdated() {
		Log.d("PatientSearch", "list update complete");
		setFilteringComplete();
	}

	/**
	 * The flag is set on the main thread; the next updateFilterAndItems call is what appends the
	 * placeholder.
	 */
	@Override
	public void onPatientOnlineSearchBegin() {
		Looper looper = getMainLooper();
		Handler mainThreadHandler = new Handler(looper);
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("PatientSearch", "onPatientOnlineSearchBegin");
				mSearchingOnline = true;
			}
		});
	}


	/**
	 * Synchronized with searchInDatabase and the other synchronized methods on this activity. Each
	 * call starts a new thread with the given delay, this activity as its delegate and the session
	 * auth token.
	 */
	private synchronized void searchOnline(long delay) {
		if (mSearchOnlineRunnable != null && mSearchOnlineRunnable.isActive()) {
			mSearchOnlineRunnable.shutdown();
			mSearchOnlineRunnable = null;
		}
		mSearchOnlineRunnable = new SearchPatientsOnlineRunnable(delay, this, authToken);
		mSearchOnlineThread = new Thread(mSearchOnlineRunnable);
		mSearchOnlineThread.start();
	}

	/**
	 * Called from onPause and onStop. The thread reference is kept, and the interrupt is skipped
	 * when the thread's interrupt flag is already set.
	 */
	private void stopSearchingOnline() {
		if (mSearchOnlineRunnable != null) {
			mSearchOnlineRunnable.shutdown();
		}
		if (mSearchOnlineThread != null && !mSearchOnlineThread.isInterrupted()) {
			mSearchOnlineThread.interrupt();
		}
	}


	/**
	 * Same pattern as searchOnline, with the database helper instead of the auth token; results
	 * arrive in showSearchResults.
	 */
	private synchronized void searchInDatabase(long delay) {
		if (mSearchInDatabaseRunnable != null && mSearchInDatabaseRunnable.isActive()) {
			mSearchInDatabaseRunnable.shutdown();
			mSearchInDatabaseRunnable = null;
		}
		mSearchInDatabaseRunnable = new SearchPatientsRunnable(db, delay, this);
		mSearchInDatabaseThread = new Thread(mSearchInDatabaseRunnable);
		mSearchInDatabaseThread.start();
	}

	/**
	 * Only onDestroy calls this, so a database search can still finish while the activity is
	 * paused.
	 */
	private void stopSearchingInDatabase() {
		if (mSearchInDatabaseRunnable != null) {
			mSearchInDatabaseRunnable.shutdown();
		}
		if (mSearchInDatabaseThread != null && !mSearchInDatabaseThread.isInterrupted()) {
			mSearchInDatabaseThread.interrupt();
		}
	}

	/**
	 * Non-null while a patient sync is running; the item click handler ignores every tap
	 * meanwhile, so only one sync can be started from the list at a time.
	 */
	private ProgressDialog mPatientSyncDialog;

	/**
	 * Runs on the sync thread. The posted task requests a debounced list reload so that the synced
	 * patient appears, opens its case list flagged as launched externally, and closes the dialog.
	 */
	@Override
	public void onPatientSyncSuccess(final Patient patient) {
		Looper looper = getMainLooper();
		Handler mainThreadHandler = new Handler(looper);
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyPatientListNeedsUpdate();
				openCaseList(patient, true);
				closePatientSyncDialog();
			}
		});
	}

	/**
	 * Only closes the dialog and shows a toast; the list is not reloaded.
	 */
	@Override
	public void onPatientSyncFailure(long patientId) {
		Looper looper = getMainLooper();
		Handler mainThreadHandler = new Handler(looper);
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				closePatientSyncDialog();
				Toast.makeText(PatientListActivity.this, "Failed to sync patient", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void closePatientSyncDialog() {
		if (mPatientSyncDialog != null) {
			mPatientSyncDialog.dismiss();
			// Clearing the field lets the list accept taps again.
			mPatientSyncDialog = null;
		}
	}


	/**
	 * Shown when the search box gains focus and cancelled when focus is cleared.
	 */
	private Toast mPatientSearchToast;
	/**
	 * Init the left drawer menu.
	 */
	public void initMenu() {
		// Must run after ButterKnife.bind, since the drawer handlers and initSearch use
		// mSearchView. Patient users get no sync button; the add-patient button also requires the
		// preference. Utils.currentUser must be set at this point.
		parableNavDrawer = new ParableNavDrawer(this)
				.withEventHandler(new ParableNavDrawer.EventHandler() {
					@Override
					public void onDrawerClosed(View view) {
						// Keeps the search view's menu icon state in step with the drawer.
						if (mSearchView != null) mSearchView.setLeftMenuOpen(false);
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						if (mSearchView != null) {
							mSearchView.setLeftMenuOpen(true);
							// Opening the drawer dismisses the tutorial tooltip, which also marks
							// the tutorial as completed.
							hideTooltip();
						}
					}

					@Override
					public void onAddPatientClicked() {
						createPatient();
					}

					@Override
					public void onLogoutClicked() {
						logOut();
					}

					@Override
					public void onSettingsClicked() {
						openSettingsActivity();
					}
				})
				.withShowSyncButton(!Utils.currentUser.isPatient())
				.withShowAddPatientButton(!Utils.currentUser.isPatient() && Utils.preferences.isShowAddPatientButton());
		parableNavDrawer.init();

		initSearch();
	}

	/**
	 * Registers this activity for query changes, lets the search view's menu icon open and close
	 * the drawer, and restyles the box on focus changes. Colors are read from the
	 * PatientSearchFocused style on focus and the PatientSearch style when focus clears,
	 * defaulting to a white background and black elsewhere.
	 */
	private void initSearch() {
		mSearchView.setOnQueryChangeListener(this);
		mSearchView.setOnLeftMenuClickListener(new FloatingSearchView.OnLeftMenuClickListener() {
			@Override
			public void onMenuOpened() {
				parableNavDrawer.openDrawer();
			}

			@Override
			public void onMenuClosed() {
				parableNavDrawer.closeDrawer();
			}
		});
		mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
			@Override
			public void onFocus() {
				// The styled attributes are read by their styleable indices. The array is recycled
				// after use, as TypedArray requires.
				TypedArray a = obtainStyledAttributes(R.style.PatientSearchFocused, R.styleable.FloatingSearchView);
				mSearchView.setBackgroundColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_backgroundColor, Color.WHITE));
				mSearchView.setQueryTextColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_viewSearchInputTextColor, Color.BLACK));
				mSearchView.setHintTextColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_hintTextColor, Color.BLACK));
				mSearchView.setLeftActionIconColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_leftActionColor, Color.BLACK));
				mSearchView.setMenuItemIconColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_menuItemIconColor, Color.BLACK));
				mSearchView.setClearBtnColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_clearBtnColor, Color.BLACK));
				a.recycle();

				if (patientListActivity != null) {
					mPatientSearchToast = Toast.makeText(patientListActivity, "Begin typing a patient name or MRN to filter the patient list", Toast.LENGTH_LONG);
					// Places the toast 10 pixels below the bottom edge of the dummy search box,
					// since getBottom is in pixels.
					mPatientSearchToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mDummySearchBox.getBottom() + 10);
					// A text toast may have no view of its own (Toast.getView is null from Android 11).
					TextView tv = mPatientSearchToast.getView() == null ? null : (TextView) mPatientSearchToast.getView().findViewById(android.R.id.message);
					if (tv != null) tv.setGravity(Gravity.CENTER);
					mPatientSearchToast.show();
					// Focusing the search box also ends the tutorial tour.
					hideTooltip();
				}
			}
			@Override
			public void onFocusCleared() {
				TypedArray a = obtainStyledAttributes(R.style.PatientSearch, R.styleable.FloatingSearchView);
				mSearchView.setBackgroundColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_backgroundColor, Color.WHITE));
				mSearchView.setQueryTextColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_viewSearchInputTextColor, Color.BLACK));
				mSearchView.setHintTextColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_hintTextColor, Color.BLACK));
				mSearchView.setLeftActionIconColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_leftActionColor, Color.BLACK));
				mSearchView.setMenuItemIconColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_menuItemIconColor, Color.BLACK));
				mSearchView.setClearBtnColor(a.getColor(R.styleable.FloatingSearchView_floatingSearch_clearBtnColor, Color.BLACK));
				a.recycle();
				// A failed cancel is reported to Bugsnag as a warning instead of ending the focus
				// callback with an exception.
				try {
					if (mPatientSearchToast != null) mPatientSearchToast.cancel();
				} catch (Exception e) {
					Bugsnag.notify(e, Severity.WARNING);
				}
			}
		});
		// Patient users cannot type in the box; it only shows a fixed hint.
		if(Utils.currentUser.isPatient()) {
			mSearchView.setSearchHint("Patient Profile");
			mSearchView.setSearchFocusable(false);
		}

	}

	/**
	 * Both sync methods forward to the drawer and do nothing before initMenu has created it.
	 */
	public void setSyncing() {
		if (parableNavDrawer != null) parableNavDrawer.setSyncing();
	}

	public void setSyncingComplete() {
		if (parableNavDrawer != null) parableNavDrawer.setSyncingComplete();
	}

	/**
	 * onStop and onPause stop only the online search; the database search and the list loader are
	 * stopped in onDestroy.
	 */
	@Override
    protected void onStop() {
        super.onStop();
		stopSearchingOnline();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopSearchingOnline();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Cleared so the focus toast and the sync cancel toast, which check this reference, stop
        // using a destroyed activity.
        patientListActivity = null;
		// Drops any pending debounced reload before the loader and the database search are shut
		// down.
		updateHandler.removeMessages(LIST_UPDATE);
		if (mLoadingRunnable != null) {
			mLoadingRunnable.shutdown();
		}
		stopSearchingInDatabase();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When BaseActivity reports an exit to restore, nothing here is initialised; onResume
		// checks the same flag and also returns early.
		if (isExitingToRestore()) {
			return;
		}
		// Sets userID and authToken from the session, or logs out if the session is not populated.
		getSharedPrefs();
		patientListActivity = this;
		showPatientsWithNoCasesPreference = Utils.preferences != null && Utils.preferences.isShowPatientsWithNoCases();

		progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		db = HealoSQLiteHelper.getHelper(PatientListActivity.this);

		// userID is static, so it keeps a value from an earlier session read if getSharedPrefs
		// logs out instead of setting it. The error dialog cannot be cancelled, and its only
		// button finishes the activity.
		if ((userID == 0) || (db == null)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PatientListActivity.this);
			// Setting Dialog Title
			alertDialog.setTitle("ERROR!");
			// Setting Dialog Message
			alertDialog.setMessage("Error connect to data on device. Please try again!");
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			alertDialog.show();

		} else {
			setContentView(R.layout.activity_patient_list);

			ButterKnife.bind(this);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


			initMenu();

			SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(this);

			rvPatients.setLayoutManager(layoutManager);
			// Any scroll counts as list activity, which delays the next reload, and also calls
			// SyncManager.pauseAllForUI.
			rvPatients.addOnScrollListener(new RecyclerView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					lastListActivityAt = System.currentTimeMillis();
					SyncManager.getInstance().pauseAllForUI(10);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					lastListActivityAt = System.currentTimeMillis();
					SyncManager.getInstance().pauseAllForUI(10);
				}
			});

			// Creates the first constraint with a null query, which hides patients with no cases
			// until the user types.
			setSearchConstraint(null);
			FlexibleAdapter.enableLogs(3);
			FlexibleAdapter.useTag("PatientsAdapter");
			adapter = new PatientsFlexibleAdapter<>(patientItems);
			adapter.setMode(0);
			// Every branch returns true. Taps are ignored while a patient sync dialog is open. A
			// local patient opens its case list. An online result that is not the placeholder
			// starts a sync thread and shows a cancelable progress dialog.
			adapter.mItemClickListener = new FlexibleAdapter.OnItemClickListener() {
				@Override
				public boolean onItemClick(View view, int position) {
					if (mPatientSyncDialog != null) return true;
					IFlexible item = adapter.getItem(position);
					if (item instanceof PatientSectionableItem) {
						Patient patient = ((PatientSectionableItem) item).getPatient();
						openCaseList(patient, false);
					} else if (item instanceof PatientOnlineSearchResultSectionableItem) {
						PatientOnlineSearchResultSectionableItem patientItem = (PatientOnlineSearchResultSectionableItem) item;
						if (!patientItem.isLoading()) {
							mPatientSyncDialog = new ProgressDialog(PatientListActivity.this);
							mPatientSyncDialog.setMessage(getString(R.string.syncing_patient));
							mPatientSyncDialog.setCancelable(true);
							long patientId = patientItem.getPatientOnlineSearchResult().getId();
							final SyncPatientRunnable syncPatientRunnable = new SyncPatientRunnable(patientId, db, PatientListActivity.this);
							final Thread syncPatientThread = new Thread(syncPatientRunnable);
							// The thread starts before the dialog is shown; the success and
							// failure callbacks close the dialog through closePatientSyncDialog.
							syncPatientThread.start();
							mPatientSyncDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									// Cancelling shuts down the runnable if it is still active,
									// interrupts the thread if it is alive, and clears the dialog
									// field so new taps are accepted.
									if (syncPatientRunnable != null && syncPatientRunnable.isActive()) {
										syncPatientRunnable.shutdown();
									}
									if (syncPatientThread != null && syncPatientThread.isAlive()) {
										syncPatientThread.interrupt();
									}
									if (patientListActivity != null)
										Toast.makeText(patientListActivity, "Canceled patient sync", Toast.LENGTH_SHORT).show();
									mPatientSyncDialog = null;
								}
							});
							mPatientSyncDialog.show();
						}
					}
					return true;
				}
				};

			adapter.setStickyHeaders(true);
			adapter.setDisplayHeadersAtStartUp(true);
			rvPatients.setAdapter(adapter);
			adapter.setFastScroller(mFastScroller);

			adapter.setStickyHeaderElevation(5);
			adapter.toggleFastScroller();
			// Both timestamps are still 0, so the elapsed times are huge and the first reload
			// starts immediately.
			notifyPatientListNeedsUpdate();
			mSearchOnlineHeaderItem = new PatientHeaderItem("", true);
			// The placeholder uses id 0 and empty strings; its loading flag makes the click
			// handler skip it.
			PatientOnlineSearchResultSectionableItem loadingItem = new PatientOnlineSearchResultSectionableItem(new PatientOnlineSearchResult(0, "", "", ""), mSearchOnlineHeaderItem);
			loadingItem.setLoading(true);
			mSearchOnlineLoadingItems.add(loadingItem);
			tvPatientCount.setTypeface(Utils.getFont(this));
			rvPatients.requestFocus();
    	}
    	// Runs on the error path as well, since it sits outside the database check.
    	handleNavigateReminderCheckin();
    	setSyncProgressUpdateCallback(this);
    }

	@Override
    protected void onStart() {
    	Utils.logBreadcrumb("Activity Start: PatientListActivity");
        super.onStart();
        SyncManager.getInstance().updateSyncButtons();
        // Every start of this screen writes a "view" entry to the action log.
        ActionLog.logAction(db, "view", "patients");
    }
    
    private void checkAndShowTutorial() {
    	if(!Utils.isTutorialCompleted("patient_search")) {
    		showGuidedTour();
    	}
    }

    /**
     * FROM_LOGIN is removed after the stored scheduled action is processed, so later resumes of
     * the same intent do not process it again. State is cleared on every normal resume.
     */
    @Override
	protected void onResume() {
		Utils.setCurrentActivity(this);
		Utils.logBreadcrumb("Activity Resume: PatientListActivity");

		super.onResume();
		if (isExitingToRestore()) {
			return;
		}
		SyncManager.getInstance().updateSyncButtons();

		if (getIntent().getBooleanExtra("FROM_LOGIN", false)) {
			getIntent().removeExtra("FROM_LOGIN");
			StateManager.processStoredScheduledAction(PatientListActivity.this, userID, db, true);
		}

		StateManager.getInstance().clearState();
	}

	/**
	 * The overlay is anchored on the dummy search box, and a click anywhere on it ends the tour
	 * through hideTooltip.
	 */
	private void showGuidedTour() {
		if(mTourGuideSearch != null) {
			return;
		}
		Overlay overlay = new Overlay()
		.setStyle(Overlay.Style.Rectangle)
		.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						hideTooltip();
					}
				});
		mTourGuideSearch = TourGuide.init(this).with(TourGuide.Technique.Click)
							.setPointer(new Pointer())
							.setToolTip(new ToolTip()
							.setTitle(getString(R.string.patient_list_search_tooltip_title))
							.setDescription(getString(R.string.patient_list_search_tooltip_description)))
							.setOverlay(overlay)
							.playOn(mDummySearchBox);

	}

	/**
	 * Marks the tutorial completed so checkAndShowTutorial never shows it again. mTourGuideSearch
	 * is left set, so showGuidedTour still returns early afterwards.
	 */
	private void hideTooltip() {
		if(mTourGuideSearch != null) {
			mTourGuideSearch.cleanUp();
			Utils.setTutorialCompleted("patient_search");
		}
	}

	private void handleNavigateReminderCheckin() {
    	Bundle bundleExtra = getIntent().getExtras();
		// The reminder's case fields are copied into Utils before SingleCaseActivity starts. An
		// intent without extras (closing a patient's last case) carries no reminder.
		ScheduledAction action = bundleExtra == null ? null : (ScheduledAction) bundleExtra.getSerializable("REMINDER_CHECKIN");
		if(action != null) {


			Log.d("OVERLAY_PROBLEM", "PatientListActivity " + "handleNavigateReminderCheckin SET Utils.caseId:" + action.getCaseId());

			Utils.caseId = action.getCaseId();
			Utils.caseTitle = action.getTitle();
			Utils.caseSubTitle = action.getSubTitle();
			Utils.questionSetId = action.getQuestionSetID();

			// Opens the case screen whose fields were just copied into Utils.
			startActivity(SingleCaseActivity.getLaunchIntent(this, "FROM_LIST_PATIENT", "REMINDE_SAVE"));
			overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
		}
    }

	/**
	 * Open Case List Activity.
	 *
	 */
	protected void openCaseList(Patient patient, boolean launchedExternally) {
		// Calls SyncManager.pauseAllForUI before starting the case list screen.
		SyncManager.getInstance().pauseAllForUI(10);
		startActivity(CaseListActivity.getLaunchIntent(this, patient, launchedExternally));
		overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
	}

	/**
	 * Log out.
	 */
	private void logOut() {
		// Only the right button acts: it sets isLogOut, which switches processAsyncResponse and
		// progressUpdate to their logout behaviour, and clears the static activity reference. The
		// left button does nothing.
		DialogUtils.showLogoutDialog(this, new DialogNotify.NotifyCallBack() {

			@Override
			public void btnRightCallBack() {
				isLogOut = true;
				patientListActivity = null;
				Utils.logOut(PatientListActivity.this, authToken);
			}

			@Override
			public void btnLeftCallBack() {
			}
		});
	}

	/**
	 * Open Settings Activity.
	 */
	private void openSettingsActivity() {
		startActivity(SettingsActivity.getLaunchIntent(this));
		overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
	}

	/**
	 * Reads the current user and auth token from the session, logging out if the session is not populated.
	 *
	 */
	private void getSharedPrefs() {
		if (!Utils.isSessionPopulated()) {
			Utils.logOut(this, Utils.authToken, false, true);
		} else {
			userID = Utils.currentUser.getID();
			authToken = Utils.authToken;
		}
	}

	/**
	 * Back toggles the navigation drawer instead of leaving the activity.
	 *
	 */
	@Override
	public void onBackPressed() {
		parableNavDrawer.toggleDrawer();
	}


	/**
	 * Override AsyncResponse (in BaseActivity)
	 *
	 * @param err
	 * @param responseStatus
	 * @param requestContext
	 * @param extras
	 */
	@Override
	public void processAsyncResponse(String err, int responseStatus,
					String requestContext, Bundle extras) {

		// The progress dialog is dismissed for every response before the status is examined.
		if (progressDialog != null)
			progressDialog.dismiss();

		// A failure while logging out shows the logout alert and resets the flag. Any other
		// failure logs the error and shows the no-cases-found toast in the custom layout. A 200
		// during logout goes to HomeActivity and finishes this activity, and a 200 otherwise does
		// nothing.
		if (responseStatus != 200) {
			if (isLogOut) {
				DialogUtils.showLogoutAlertMessage(PatientListActivity.this);
				isLogOut = false;
			} else {
				Log.i("error output", err);
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
				Utils.showToast(PatientListActivity.this, getString(R.string.no_cases_found), layout);
			}
		} else {
			if (isLogOut) {
				isLogOut = false;
				Intent intent = new Intent(PatientListActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
			}
		}

	}

	@Override
	public void processImageAsyncResponse(Bitmap image, int responseStatus,
			String err) {

	}


	/**
	 * The index and message arguments are ignored; the dialog shows "Logging Out ..." during
	 * logout and an empty message otherwise. BadTokenException is caught for the case where the
	 * window can no longer show the dialog.
	 */
	@Override
	public void progressUpdate(int index, String message) {
		String msg = "";
		if (isLogOut) {
			msg = "Logging Out ...";
		}
		if (progressDialog != null) {
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}


   /**
    * Reloads at once only when both waits have passed: 5 s since the last reload and 3 s since the
    * last activity, or 15 s and 10 s while a filter is active. For example, with no filter, a
    * reload 2000 ms ago and a scroll 1000 ms ago, the waits left are 3000 and 2000 ms, so one
    * message is scheduled in 3000 ms. Earlier pending messages are removed first.
    */
   public synchronized void notifyPatientListNeedsUpdate() {
	   long activityDelay = 3000;
	   long updateDelay = 5000;
	   if(adapter.hasFilter()) {
		   activityDelay = 10000;
		   updateDelay = 15000;
	   }
	   long timeSinceLastUpdate = System.currentTimeMillis() - lastListUpdateAt;
	   long timeSinceLastActivity = System.currentTimeMillis() - lastListActivityAt;
	   if(timeSinceLastUpdate >= updateDelay && timeSinceLastActivity >= activityDelay) {
		   reloadPatientList();
	   } else {
		   long delay = Math.max(updateDelay - timeSinceLastUpdate, activityDelay - timeSinceLastActivity);
		   Message msg = new Message();
		   msg.what = LIST_UPDATE;
		   updateHandler.removeMessages(LIST_UPDATE);
		   updateHandler.sendMessageDelayed(msg, delay);
	   }

   }

	/**
	 * Stamps the reload time first, shows the loading indicator only when nothing is listed yet,
	 * and shuts down any earlier loader. The new runnable reads the cursor chosen by the no-cases
	 * preference and builds the items, ids, lookup entries and group headers on its own thread.
	 */
	public synchronized void reloadPatientList() {
		lastListUpdateAt = System.currentTimeMillis();
		if (patientItems.isEmpty()) {
			setPatientListLoading();
		}
		if (mLoadingRunnable != null) {
			mLoadingRunnable.shutdown();
		}
		final Looper looper = getMainLooper();
		mLoadingRunnable = new StoppableRunnable() {
			@Override
			public void run() {
				try {
					ArrayList<AbstractSectionableItem> items = new ArrayList<>();
					ArrayList<Long> ids = new ArrayList<>();
					Cursor cursor;
					if (showPatientsWithNoCasesPreference) {
						cursor = db.getAllPatientsWithCaseCountsCursor();
					} else {
						cursor = db.getOnlyPatientsWithCasesCursor();
					}
					try {
					// The loop also stops once the runnable is no longer active, and the finally
					// block closes the cursor on every exit, including exceptions.
					if (cursor.moveToFirst()) {
						do {
							Patient patient = db.createPatient(cursor, showPatientsWithNoCasesPreference);
							String groupName = patient.getGroupName();
							// Patients with no group name are gathered under an "Ungrouped"
							// header.
							if (groupName == null) {
								groupName = "Ungrouped";
							}
							PatientHeaderItem groupHeader;
							// Same lock object used for every access to headerItems here; a header
							// is created only the first time its group name appears.
							synchronized (headerItems) {
								groupHeader = headerItems.get(groupName);
								if (groupHeader == null) {
									groupHeader = new PatientHeaderItem(groupName);
									headerItems.put(groupName, groupHeader);
								}
							}
							PatientSectionableItem patientItem = new PatientSectionableItem(patient, groupHeader);
							items.add(patientItem);
							synchronized (patientItemLookup) {
								patientItemLookup.put(patient.getPatientID(), patientItem);
							}
							ids.add(patient.getPatientID());
						} while (isActive() && cursor.moveToNext());
					}
					} finally {
						cursor.close();
					}
					// A loader that was shut down leaves without publishing, so a superseded load
					// never overwrites a newer one.
					if(isShutdown()) {
						return;
					}
					// Publishing is a reference swap of the volatile fields, so readers see either
					// the old lists or the new ones.
					patientItems = items;
					patientIds = ids;
					Handler mainThreadHandler = new Handler(looper);
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// With no query yet, the constraint is rebuilt so that its
							// database-filter choice uses the size of the newly loaded list.
							if(searchConstraint.getQuery() == null) {
								setSearchConstraint(null);
							}
							// Re-applies the current search to the new items immediately.
							filterList(0);

							FrameLayout.LayoutParams mFsLp = (FrameLayout.LayoutParams) mFastScroller.getLayoutParams();
							// With more than one group, the fast scroller is pushed down by the
							// theme's listPreferredItemHeightSmall converted to pixels; with one
							// group or none, the margin is 0.
							if (headerItems.size() > 1) {
								TypedValue tv = new TypedValue();
								getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, tv, true);
								DisplayMetrics metrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(metrics);
								mFsLp.topMargin = (int) tv.getDimension(metrics);
							} else {
								mFsLp.topMargin = 0;
							}
							mFastScroller.setLayoutParams(mFsLp);
							updateListVisibility();
						}
					});
				} catch (UserNullifiedException e) {
					// A UserNullifiedException is reported as a warning, and the thread ends
					// without publishing anything.
					Bugsnag.notify(e, Severity.WARNING);
				}
			}
		};
		new Thread(mLoadingRunnable).start();
	}

    public void onRefilterComplete() {
    	setPatientListVisible();
    }

    /**
     * The text reads "rebuilding" when a search is active and "building" otherwise; the count text
     * and the search box are hidden while the indicator shows.
     */
    private void setPatientListLoading() {
    	if (isFiltered()) {
            listProgressIndicatorText.setText(R.string.patient_list_rebuilding);
        } else {
            listProgressIndicatorText.setText(R.string.patient_list_building);
        }
		listProgressIndicator.setVisibility(View.VISIBLE);
		tvPatientCount.setVisibility(View.GONE);
		mSearchView.setVisibility(View.GONE);
    }

    /**
     * Showing the list is also the moment to offer the tutorial and a PIN.
     */
    private void setPatientListVisible() {
		listProgressIndicator.setVisibility(View.GONE);
		tvPatientCount.setVisibility(View.VISIBLE);
		patientListEmptyForPatient.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        checkAndShowTutorial();
    	checkAndShowPin();
    }

	/**
	 * Set once and never cleared in this class, so the PIN dialog is offered at most once per
	 * activity instance.
	 */
	private boolean isPinDialogShowing;
    private void checkAndShowPin() {
		if(PinUtils.needToOfferPin(this) && !isPinDialogShowing) {
            isPinDialogShowing = true;
			PinUtils.showSetPinDialog(this);
		}
	}

    private void setPatientListEmptyForPatient() {
		listProgressIndicator.setVisibility(View.GONE);
        tvPatientCount.setVisibility(View.GONE);
        patientListEmptyForPatient.setVisibility(View.VISIBLE);
        checkAndShowTutorial();
    }
    
    public void updatePatientCount() {
    	updatePatientCount(isFiltered());
    }
    
    /**
     * True for any non-empty query text, including a single space.
     */
    public boolean isFiltered() {
    	return (adapter != null && getSearchText() != null && !getSearchText().isEmpty());
    }
    
    /**
     * The count is the adapter's item count minus its header items when headers are shown; for
     * example, 12 items with 3 headers shown gives 9. Online results and the placeholder are
     * included in the adapter count. While isFiltering is set, a progress text is shown instead of
     * a number.
     */
    public void updatePatientCount(boolean searching) {
    	int count = patientItems.size();
    	count = adapter.getItemCount();
    	if(adapter.areHeadersShown()) {
    		count -= adapter.getHeaderItems().size();
    	}
    	if(isFiltering) {
    		if(searching) {
    			tvPatientCount.setText("Searching for \"" + getSearchText() + "\"...");
			} else {
    			tvPatientCount.setText("Loading Patients...");
			}
		} else {
			if(searching) {
				tvPatientCount.setText(count + " patient" + (count != 1 ? "s" : "") + " matching \"" + getSearchText() + "\"");
				// Each count shown for a search is also written to the action log.
				ActionLog.logAction(db, "search_results", "patients", null, "patient_count", count);
			} else {
				tvPatientCount.setText(count + " Active Patient" + (count != 1 ? "s" : ""));
			}
		}
    	mSearchView.setVisibility(View.VISIBLE);
    }

	/**
	 * Set by setFiltering and cleared by setFilteringComplete; it decides whether
	 * updatePatientCount shows a number or a progress text.
	 */
	private volatile boolean isFiltering = false;
    public void setFiltering() {
    	isFiltering = true;
    	mProgressBarSearching.setVisibility(View.VISIBLE);
    }

    public void setFilteringComplete() {
		isFiltering = false;
		// The search spinner stays visible while an online search is still running.
		if (!mSearchingOnline) {
			mProgressBarSearching.setVisibility(View.GONE);
		}
    	updatePatientCount();
    }

	/**
	 * Does nothing without a current user. An empty list before any successful sync keeps the
	 * loading indicator and sends an info event to Bugsnag. A patient user either sees the empty
	 * view or goes straight to the case list of the first item.
	 */
	public void updateListVisibility() {
		if(Utils.currentUser == null) {
			return;
		}
		if (patientItems.isEmpty() && !Utils.syncedPatientsAtLeastOnce) {
			Bugsnag.notify(new RuntimeException("InitialPatientLoad"), Severity.INFO);
			setPatientListLoading();
		} else if (Utils.currentUser.isPatient()) {
			if(patientItems.isEmpty()) {
				setPatientListEmptyForPatient();
			} else {
				// reloadPatientList fills patientItems only with PatientSectionableItem objects,
				// so this cast matches what it builds.
				Patient patient = ((PatientSectionableItem) patientItems.get(0)).getPatient();
				openCaseList(patient, false);
			}
		} else {
			setPatientListVisible();
		}
	}


	public void createPatient() {
		startActivity(FormActivity.getPatientCreationFormIntent(this));
		overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
	}

	@Override
	public void onSyncMessageUpdate(String message) {
		// Sync messages are suppressed while the list's loading indicator is showing; an empty
		// message hides the text view.
		if(listProgressIndicator.getVisibility() == View.VISIBLE) {
			return;
		}
		tvSyncMessage.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
		tvSyncMessage.setText(message);
	}

	@Override
	public void hideSyncProgress() {
		progressbarSync.setVisibility(View.GONE);
		progressbarSync.setProgress(0);
	}

	@Override
	public void showSyncProgress() {
		progressbarSync.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSyncProgressUpdate(int progress) {
		// A positive value shows the bar, unless the loading indicator is visible; zero or a
		// negative value hides the bar and resets it to 0.
		if(progress > 0) {
			if(listProgressIndicator.getVisibility() == View.VISIBLE) {
				return;
			}
			progressbarSync.setVisibility(View.VISIBLE);
			progressbarSync.setProgress(progress);
		} else {
			progressbarSync.setVisibility(View.GONE);
			progressbarSync.setProgress(0);

		}
	}

	@Override
	public void setSyncProgressMax(int max) {
		// Sets the scale that later progress values from onSyncProgressUpdate are measured
		// against.
		progressbarSync.setMax(max);
	}
}
