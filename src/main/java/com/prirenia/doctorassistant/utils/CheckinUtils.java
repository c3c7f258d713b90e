/*
 * Allows a new check-in only when enough time has passed since the case's last one. Also aborts an
 * in-progress check-in: it clears its scheduled work, media and database rows, then moves to a
 * screen whose class name comes from stored state, and logs the abort.
 */
package com.prirenia.doctorassistant.utils;

import android.app.Activity;
import android.content.Intent;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;

import java.util.Date;

public class CheckinUtils {

    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    private static final long CHECKIN_CREATION_THRESHOLD = 3 * 60 * 60 * 1000;

    /**
     * Creation is refused only when the last date exists, parses and the current time is still
     * before date + three hours. A missing, empty or unparseable date allows it. Example: a last
     * check-in at 10:00 gives a cutoff of 13:00, so 12:59 is refused and 13:00 allowed.
     */
    public static boolean canCreateCheckin(Case kase) {
        boolean canCreate = true;
        String lastDate = kase.getLastCheckinDate();
        if (lastDate != null && !lastDate.isEmpty()) {
            Date cDate = DateUtils.parseApiDate(lastDate);
            if (cDate != null) {
                long checkinCreationTimestamp = cDate.getTime() + CHECKIN_CREATION_THRESHOLD;
                if (System.currentTimeMillis() < checkinCreationTimestamp) {
                    canCreate = false;
                }
            }
        }
        return canCreate;
    }

    public static void abortCheckin(Activity activity, HealoSQLiteHelper dbHelper) {
        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin");
        SupportingMediaHelper.deleteAllMediaForCheckin(activity);
        dbHelper.deleteCurrentCheckinPhotoMedia();
        dbHelper.deleteCurrentCheckin();
        Utils.hasShownDisclaimer = false;

        // The class name is resolved inside the caller's own package. A null name skips
        // navigation; an unknown class is only printed and the caller stays open. In every case
        // the abort is still logged.
        String nextClassName = RealmUtils.getToCheckinClassName(null);
        if (nextClassName != null) {
            String packageName = activity.getClass().getPackage().getName();
            try {
                Class nextClass = Class.forName(packageName + "." + nextClassName);
                activity.startActivity(new Intent(activity, nextClass));
                activity.finish();
                // Called after finish() so the slide animation applies to this switch of screens.
                activity.overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
                SyncManager.getInstance().unPauseAllForUI();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        ActionLog.logAction(dbHelper, "abort", "checkin");
    }
}
