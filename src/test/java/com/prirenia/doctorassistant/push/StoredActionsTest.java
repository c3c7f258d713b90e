/*
 * Checks two things about stored actions. A case opened from a push is replayed after logging out
 * and in again. A stored action is processed only while it is under two hours old.
 * storedMinutesAgo builds an action for case 101 and the current user, with its stored time moved
 * back by the given number of minutes.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Returning to the last screen, then the age rule for stored actions. */
@RunWith(RobolectricTestRunner.class)
public class StoredActionsTest {

    @Test
    public void loggingInAgainReturnsToTheCaseThatWasOpen() {
        Activity list = PushTest.loggedInWithCase101();
        list.sendBroadcast(PushTest.push("case", "101", "42"));
        AppFlow.idle();
        AppFlow.start(PushTest.tapOf(list));
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        Activity kase = AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));

        Utils.logOut(kase, Utils.authToken);
        HomeActivity home = (HomeActivity) AppFlow.start(AppFlow.awaitStarted(HomeActivity.class));
        Utils.caseId = null; // as in a new process, so only the replay can set it
        AppFlow.logIn(home, AppFlow.CLINICIAN_EMAIL, AppFlow.CLINICIAN_PASSWORD);

        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        AppFlow.awaitStarted(SingleCaseActivity.class);
        // Because caseId was cleared before the login, the value 101 here can only come from the
        // replayed action.
        assertEquals(Long.valueOf(101), Utils.caseId);
    }

    @Test
    public void storedActionIsReplayedOnlyWithinTwoHours() {
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(PushTest.loggedInWithCase101());

        // 119 and 121 minutes fall on either side of two hours: 119 × 60000 = 7,140,000 ms is
        // under the 7,200,000 ms limit, and 121 × 60000 = 7,260,000 ms is over it.
        assertTrue(storedMinutesAgo(119).shouldProcess(db));
        assertFalse(storedMinutesAgo(121).shouldProcess(db));
    }

    private static ScheduledAction storedMinutesAgo(int minutes) {
        ScheduledAction action = new ScheduledAction(101L, Utils.currentUser.getID());
        // The long literal 60000L makes the product long, so it cannot overflow int for large
        // minute counts.
        action.setStoredTime(new Date(System.currentTimeMillis() - minutes * 60000L));
        return action;
    }
}
