package com.prirenia.doctorassistant.widgets;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.utils.Utils;

/**
 * The left navigation drawer of the patient list, case list and case screens: the user's name,
 * then add patient, sync, settings and log out. init() wraps the activity's content in a
 * DrawerLayout and adds the drawer panel (R.layout.nav_drawer), so a screen that never calls
 * init() has no drawer at all.
 */
public class ParableNavDrawer {

    /**
     * What the screen does for the drawer's events. Every screen handles log out and settings; the
     * others do nothing unless overridden.
     */
    public static abstract class EventHandler {
        public void onDrawerClosed(View drawerView) {
        }

        public void onDrawerOpened(View drawerView) {
        }

        public void onAddPatientClicked() {
        }

        public abstract void onLogoutClicked();

        public abstract void onSettingsClicked();
    }

    private final Activity activity;
    private EventHandler eventHandler;
    private boolean showSyncButton = true;
    private boolean showAddPatientButton = true;

    private DrawerLayout drawerLayout;
    private View drawerView;
    private View syncButton;
    private TextView syncText;
    private View syncProgress;

    public ParableNavDrawer(Activity activity) {
        this.activity = activity;
    }

    public ParableNavDrawer withEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        return this;
    }

    public ParableNavDrawer withShowSyncButton(boolean showSyncButton) {
        this.showSyncButton = showSyncButton;
        return this;
    }

    public ParableNavDrawer withShowAddPatientButton(boolean showAddPatientButton) {
        this.showAddPatientButton = showAddPatientButton;
        return this;
    }

    /**
     * Call once, after setContentView: the views already found in the layout stay the same
     * objects, only their parent changes.
     */
    public void init() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);

        drawerLayout = new DrawerLayout(activity);
        drawerLayout.addView(screen, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerView = LayoutInflater.from(activity).inflate(R.layout.nav_drawer, drawerLayout, false);
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams(
                (int) activity.getResources().getDimension(R.dimen.nav_drawer_width),
                ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START);
        drawerLayout.addView(drawerView, drawerParams);
        content.addView(drawerLayout);

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                if (eventHandler != null) eventHandler.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                if (eventHandler != null) eventHandler.onDrawerClosed(view);
            }
        });

        ((TextView) drawerView.findViewById(R.id.tv_nav_display_name)).setText(Utils.getDisplayNameUser());

        View addPatientButton = drawerView.findViewById(R.id.ll_nav_add_patient);
        addPatientButton.setVisibility(showAddPatientButton ? View.VISIBLE : View.GONE);
        addPatientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                if (eventHandler != null) eventHandler.onAddPatientClicked();
            }
        });

        syncButton = drawerView.findViewById(R.id.ll_nav_sync);
        syncText = (TextView) drawerView.findViewById(R.id.tv_nav_sync);
        syncProgress = drawerView.findViewById(R.id.pb_nav_sync);
        syncButton.setVisibility(showSyncButton ? View.VISIBLE : View.GONE);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wakes the patient and case sync now; the sync manager then reports its state
                // back through setSyncing and setSyncingComplete.
                SyncManager.getInstance().notifyPatientsAndCasesToSync();
                SyncManager.getInstance().updateSyncButtons();
            }
        });

        drawerView.findViewById(R.id.ll_nav_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                if (eventHandler != null) eventHandler.onSettingsClicked();
            }
        });

        drawerView.findViewById(R.id.ll_nav_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
                if (eventHandler != null) eventHandler.onLogoutClicked();
            }
        });
    }

    public void openDrawer() {
        if (drawerLayout != null) drawerLayout.openDrawer(drawerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
    }

    public void toggleDrawer() {
        if (drawerLayout == null) return;
        if (drawerLayout.isDrawerOpen(drawerView)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * The sync row shows that a sync is running and cannot be tapped until it completes.
     */
    public void setSyncing() {
        if (syncButton == null) return;
        syncButton.setEnabled(false);
        syncText.setText(R.string.nav_syncing);
        syncProgress.setVisibility(View.VISIBLE);
    }

    public void setSyncingComplete() {
        if (syncButton == null) return;
        syncButton.setEnabled(true);
        syncText.setText(R.string.nav_sync);
        syncProgress.setVisibility(View.GONE);
    }
}
