/*
 * Checks the timelapse screen that opens from a case's gallery. It plays the case's photos from
 * oldest to newest, moves on after one frame duration of main-looper time, skips a photo whose
 * file is gone, and cannot be started when no check-in has a photo. Each test opens the case in
 * openTheCase and writes its photos or check-in straight into the database through db. It then
 * walks the screens through playTimelapse, or through the gallery directly.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;

import com.prirenia.doctorassistant.testing.CheckinPhotos;
import com.prirenia.doctorassistant.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.time.Duration;

/**
 * The timelapse of a case's photos, played from the gallery's button. The photos are put on
 * the device with dates long past, so they are the first the timelapse plays.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelapseTest {
    /**
     * Photos and the check-in are filed under this id. The gallery opened from caseScreen has to
     * list them, so this id must name the case that openTheCase opens.
     */
    private static final long CASE_ID = 102;

    private Activity caseScreen;
    private HealoSQLiteHelper db;

    @Before
    public void openTheCase() {
        caseScreen = CheckinFlow.openCase(AppFlow.logInAsClinician(), "Okafor", "Knee replacement");
        db = HealoSQLiteHelper.getHelper(caseScreen);
    }


    @Test
    public void timelapsePlaysThePhotosOldestFirst() throws Exception {
        // each photo stored is a day older than the one before
        PhotoMedia later = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        // This photo is stored second, which makes it a day older than the blue one, so it is
        // expected as frame 1.
        PhotoMedia earlier = CheckinPhotos.store(db, CASE_ID, Color.RED, null);

        Activity timelapse = playTimelapse();
        TextView date = timelapse.findViewById(R.id.tv_timelapse_date);
        ImageView image = timelapse.findViewById(R.id.iv_timelapse);
        // The date label shows the photo's title followed by its position, as in "title (1 of N)".
        // Only the prefix is checked, so the total may include photos already on the case.
        AppFlow.waitUntil("the first photo", () -> date.getText().toString().startsWith(earlier.getTitle() + " (1 of"));
        // Waiting for the image as well as the label makes sure the first frame is on screen
        // before the looper clock is moved on.
        AppFlow.waitUntil("the first photo shown", () -> image.getDrawable() != null);
        // Robolectric's paused main looper is advanced by exactly one frame duration, which should
        // bring up the next photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimelapseActivity.FRAME_DURATION_MS));
        AppFlow.waitUntil("the second photo", () -> date.getText().toString().startsWith(later.getTitle() + " (2 of"));
    }

    @Test
    public void aPhotoThatCannotBeReadIsSkipped() throws Exception {
        // each photo stored is a day older than the one before
        PhotoMedia later = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        // The older photo's row stays in the database, but its file is deleted so it cannot be
        // read.
        CheckinPhotos.store(db, CASE_ID, Color.RED, null).getPhotoFile().delete();

        TextView date = playTimelapse().findViewById(R.id.tv_timelapse_date);
        AppFlow.waitUntil("the readable photo", () -> date.getText().length() > 0);
        // Position 2 is expected: the unreadable first photo still counts in the numbering, and
        // the first label shown belongs to the readable photo. The label's text serves as the
        // failure message.
        assertTrue(date.getText().toString(), date.getText().toString().startsWith(later.getTitle() + " (2 of"));
    }

    @Test
    public void checkinsWithoutPhotosLeaveNothingToPlay() {
        Checkin checkin = new Checkin();
        checkin.setCheckinId(Checkin.createCheckinID());
        checkin.setSyncToken(checkin.getCheckinId());
        checkin.setCase_id(String.valueOf(CASE_ID));
        checkin.setDate(DateUtils.getTimeUTC());
        // This check-in is marked as taken without a photo, so the case has a check-in but nothing
        // to play.
        checkin.setIsSkipPhoto(true);
        db.insertCheckin(checkin, false);

        caseScreen.findViewById(R.id.ll_gallery).performClick();
        Activity gallery = AppFlow.start(AppFlow.awaitStarted(GalleryActivity.class));

        assertFalse(gallery.findViewById(R.id.btn_play_timelapse).isEnabled());
    }

    /**
     * Taps the case's gallery tile, then waits for and starts the gallery. It then taps the play
     * button and returns the started timelapse screen.
     */
    private Activity playTimelapse() {
        caseScreen.findViewById(R.id.ll_gallery).performClick();
        Activity gallery = AppFlow.start(AppFlow.awaitStarted(GalleryActivity.class));
        gallery.findViewById(R.id.btn_play_timelapse).performClick();
        return AppFlow.start(AppFlow.awaitStarted(TimelapseActivity.class));
    }
}
