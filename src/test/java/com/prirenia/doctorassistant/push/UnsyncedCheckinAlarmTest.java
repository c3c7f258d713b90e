/*
 * Checks that saving a check-in schedules a reminder alarm at least a day ahead, and that the
 * alarm firing schedules another no earlier than itself. It logs in as a clinician through
 * AppFlow, arms the alarm on the patient list, and fires it by sending its pending intent. It then
 * idles the main looper and reads the alarm shadow again.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;

import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.UnsyncedCheckinAlarmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The reminder that check-ins wait to be uploaded. */
@RunWith(RobolectricTestRunner.class)
public class UnsyncedCheckinAlarmTest {

    @Test
    public void savedCheckinArmsTheAlarmAndItRearmsWhenItFires() throws Exception {
        Activity list = AppFlow.logInAsClinician();
        ShadowAlarmManager alarms = shadowOf(list.getSystemService(AlarmManager.class));
        // Taken before arming: a save at 1,000 ms needs a trigger of 1,000 + 86,400,000 ms or
        // later.
        long saved = System.currentTimeMillis();
        UnsyncedCheckinAlarmUtil.setAlarmForCreatedCheckin(list); // as a submitted check-in does

        ShadowAlarmManager.ScheduledAlarm armed = alarms.getNextScheduledAlarm();
        assertTrue(armed.getTriggerAtMs() >= saved + AlarmManager.INTERVAL_DAY);
        armed.operation.send();
        // Runs on the main looper whatever the fired intent posted, so the new alarm is scheduled
        // before the next lookup.
        AppFlow.idle();

        ShadowAlarmManager.ScheduledAlarm rearmed = alarms.getNextScheduledAlarm();
        // The second lookup must yield a different alarm object than the first.
        assertNotSame(armed, rearmed);
        assertTrue(rearmed.getTriggerAtMs() >= armed.getTriggerAtMs());
    }
}
