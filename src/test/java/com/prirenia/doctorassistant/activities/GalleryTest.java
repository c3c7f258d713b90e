/*
 * Drives a case's photo gallery end to end under Robolectric, from a clinician's login to the
 * single-image screen. Each test stores check-in photos for CASE_ID through CheckinPhotos, opens
 * the gallery from the case screen set up before it, and clicks a grid cell. It then builds the
 * single-image activity from the intent that click started. The helpers keep no state of their
 * own; they find cells by short title, feed synthetic touch events and map the pager's current
 * item to its fragment's view. Assertions read titles, visibility, icon resource ids and the
 * latest toast.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.fragments.SingleImageFragment;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;

import com.prirenia.doctorassistant.testing.CheckinPhotos;
import com.prirenia.doctorassistant.views.FixedViewPager;
import com.prirenia.doctorassistant.views.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;

/**
 * The photo gallery of a case, opened from the case screen. The photos are put on the device
 * with dates long past, so check-ins other tests send to the same case sort before them.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The case id that photos are stored under; the tests expect those photos to appear in the
     * gallery reached from caseScreen.
     */
    private static final long CASE_ID = 102;

    /**
     * Set before every test by openTheCase; openGallery clicks its gallery entry, and it is the
     * context the database helper is taken from.
     */
    private Activity caseScreen;
    private HealoSQLiteHelper db;

    /**
     * Runs before each test, so every test starts logged in as a clinician on the case screen,
     * with db ready for storing photos.
     */
    @Before
    public void openTheCase() {
        caseScreen = CheckinFlow.openCase(AppFlow.logInAsClinician(), "Okafor", "Knee replacement");
        db = HealoSQLiteHelper.getHelper(caseScreen);
    }


    @Test
    public void galleryOpensAPhotoAndPagesToTheNext() throws Exception {
        // each photo stored is a day older than the one before
        PhotoMedia later = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        // Stored second, so a day older: it sorts after later both in the grid and in the pager.
        PhotoMedia earlier = CheckinPhotos.store(db, CASE_ID, Color.RED, null);

        GalleryActivity gallery = openGallery();
        View cell = cellOf(gallery, later);
        // The cell is clicked only after its thumbnail view holds a drawable.
        AppFlow.waitUntil("the thumbnail", () -> ((ImageView) cell.findViewById(R.id.gridImageView)).getDrawable() != null);
        cell.performClick();

        // Under Robolectric a click only records the intent; awaitStarted takes it and
        // AppFlow.start builds the activity from it.
        SingleImageActivity single = (SingleImageActivity) AppFlow.start(AppFlow.awaitStarted(SingleImageActivity.class));
        TextView title = single.findViewById(R.id.tv_title);
        assertEquals(later.getTitle(), title.getText().toString());
        // Paging forward lands on the older photo, so the pager keeps the grid's newest-first
        // order.
        swipeToNext(single);
        assertEquals(earlier.getTitle(), title.getText().toString());
        ImageView photo = currentPage(single).findViewById(R.id.iv_photo);
        // The page on show must also load its full-size image, not just change the title.
        AppFlow.waitUntil("the decrypted photo", () -> photo.getDrawable() != null);
    }

    @Test
    public void aZoomedPhotoHoldsThePage() throws Exception {
        // each photo stored is a day older than the one before
        PhotoMedia later = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        // A second photo gives the pager a page to swipe to.
        CheckinPhotos.store(db, CASE_ID, Color.RED, null);

        cellOf(openGallery(), later).performClick();
        SingleImageActivity single = (SingleImageActivity) AppFlow.start(AppFlow.awaitStarted(SingleImageActivity.class));
        PhotoView photo = currentPage(single).findViewById(R.id.iv_photo);
        AppFlow.waitUntil("the decrypted photo", () -> photo.getDrawable() != null);
        // Zooms in by a double tap at the photo's centre, which must leave the scale above 1.
        doubleTap(photo);
        assertTrue(photo.getScale() > 1);
        swipeToNext(single);

        // The zoomed photo took the swipe instead of the pager, so the title still names the first
        // photo.
        assertEquals(later.getTitle(), ((TextView) single.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aPhotoStillDownloadingIsNotOpened() throws Exception {
        PhotoMedia photo = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        // With the full-size file gone only the stored record is left, and the gallery answers the
        // click as for a photo still syncing.
        photo.getPhotoFile().delete();

        cellOf(openGallery(), photo).performClick();

        assertEquals("Please wait, full photo is still syncing...", ShadowToast.getTextOfLatestToast());
        // Robolectric queues the intents of started activities; an empty queue means the click
        // opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void annotationsToggleOnlyOnAnAnnotatedPhoto() throws Exception {
        // One annotation with a single two-point drawing is enough for the photo to count as
        // annotated.
        Annotation annotation = new Annotation();
        annotation.setLabel("Edge");
        annotation.setDrawings(Collections.singletonList(new Drawing(Arrays.asList(new Point(4, 4), new Point(40, 30)))));
        // each photo stored is a day older than the one before
        PhotoMedia annotated = CheckinPhotos.store(db, CASE_ID, Color.BLUE, Collections.singletonList(annotation));
        PhotoMedia plain = CheckinPhotos.store(db, CASE_ID, Color.RED, null);

        cellOf(openGallery(), annotated).performClick();
        SingleImageActivity single = (SingleImageActivity) AppFlow.start(AppFlow.awaitStarted(SingleImageActivity.class));
        ImageView button = single.findViewById(R.id.iv_show_annotations);
        // On an annotated photo the toggle starts enabled and shows the hide icon.
        assertTrue(button.isEnabled());
        assertEquals(R.drawable.ic_action_hide_annotations, iconOf(button));
        button.performClick();
        // Lets the click's posted work finish before the icon is read; after it the icon has
        // flipped to the show icon.
        AppFlow.idle();
        assertEquals(R.drawable.ic_action_show_annotations, iconOf(button));

        FixedViewPager pager = single.findViewById(R.id.pager);
        // Moves straight to the next, unannotated page without a swipe.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppFlow.idle();
        assertEquals(plain.getTitle(), ((TextView) single.findViewById(R.id.tv_title)).getText().toString());
        // A page with no annotations disables the toggle and gives it the disabled icon.
        assertFalse(button.isEnabled());
        assertEquals(R.drawable.ic_action_show_annotations_disabled, iconOf(button));
    }

    @Test
    public void supportingPhotosAreMarkedAndListedWithTheirDescriptions() throws Exception {
        // each photo stored is a day older than the one before
        PhotoMedia withMedia = CheckinPhotos.store(db, CASE_ID, Color.BLUE, null);
        PhotoMedia alone = CheckinPhotos.store(db, CASE_ID, Color.RED, null);
        // Only withMedia gets a supporting photo, so the two cells differ in their
        // supporting-media mark.
        CheckinPhotos.addSupportingPhoto(db, withMedia, "Dressing removed", Color.GREEN);

        GalleryActivity gallery = openGallery();
        // The mark is GONE, not just INVISIBLE, on the cell whose photo has no supporting media.
        assertEquals(View.GONE, cellOf(gallery, alone).findViewById(R.id.iv_supporting_media).getVisibility());
        View cell = cellOf(gallery, withMedia);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_supporting_media).getVisibility());
        cell.performClick();

        SingleImageActivity single = (SingleImageActivity) AppFlow.start(AppFlow.awaitStarted(SingleImageActivity.class));
        View button = single.findViewById(R.id.iv_show_supporting_media);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppFlow.idle();
        View page = currentPage(single);
        RecyclerView strip = page.findViewById(R.id.rv_supporting_media);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip holds two items, and the one supporting photo sits at position 1.
        assertEquals(2, strip.getAdapter().getItemCount());
        View supporting = strip.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Dressing removed", ((TextView) supporting.findViewById(R.id.tv_description)).getText().toString());
        supporting.performClick();
        AppFlow.idle();
        TextView description = page.findViewById(R.id.tv_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Dressing removed", description.getText().toString());
        // While a supporting photo is on show, the annotations toggle is disabled.
        assertFalse(single.findViewById(R.id.iv_show_annotations).isEnabled());
    }

    /**
     * Clicks the case screen's gallery entry and builds the GalleryActivity from the intent that
     * click recorded.
     */
    private GalleryActivity openGallery() {
        caseScreen.findViewById(R.id.ll_gallery).performClick();
        return (GalleryActivity) AppFlow.start(AppFlow.awaitStarted(GalleryActivity.class));
    }

    /** The grid cell of the photo: the grid lists photos newest first, titled by their day. */
    private static View cellOf(GalleryActivity gallery, PhotoMedia photo) {
        RecyclerView grid = gallery.findViewById(R.id.rv_gallery);
        // Scrolls to each position in turn, because the RecyclerView binds holders only for rows
        // that are laid out, and findViewHolderForAdapterPosition would otherwise give null; the
        // first cell whose short title matches is returned.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppFlow.idle();
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            if (photo.getTitleShort().equals(((TextView) cell.findViewById(R.id.gridTextView)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("No cell for " + photo.getTitleShort());
    }

    private static void doubleTap(View view) {
        // Two down/up pairs 100 ms apart at the view's centre, each up 30 ms after its down, close
        // enough together to read as a double tap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        for (long at : new long[]{start, start + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        AppFlow.idle();
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipeToNext(SingleImageActivity single) {
        View pager = single.findViewById(R.id.pager);
        // For a 480-pixel-wide pager the finger goes from x=432 to x=48 in ten moves of 38.4
        // pixels, 20 ms apart.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
        long start = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        // The finger lifts 220 ms after touching down, 20 ms after the last move; the idle lets
        // the page change settle.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, to, y, 0));
        AppFlow.idle();
    }

    /** The view of the page on show (the pager keeps every page, in no set order). */
    private static View currentPage(SingleImageActivity single) {
        // Looks the page up by the index each fragment carries under BUNDLE_PAGE in its arguments.
        int current = ((FixedViewPager) single.findViewById(R.id.pager)).getCurrentItem();
        for (Fragment fragment : single.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(SingleImageFragment.BUNDLE_PAGE) == current) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No page " + current);
    }

    private static int iconOf(ImageView view) {
        // Robolectric's drawable shadow records the resource the drawable was loaded from, so
        // icons compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
