/*
 * Shows one case's photos in a swipeable pager with one SingleImageFragment per photo, starting on
 * the photo whose id came in the launch intent. onCreate loads every photo for Utils.caseId, plus
 * each photo's checkin media, into a map keyed by checkin id. The page count, the toolbar title
 * and the pager are all derived from that list, so loading has to come first. currentPhotoMediaId
 * follows the page on show: it is updated on every page change and is used to pick the fragment
 * that the toolbar buttons act on. The annotations and supporting-media buttons are refreshed from
 * the current photo after each change.
 */
package com.prirenia.doctorassistant.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.DepthPageTransformer;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.fragments.SingleImageFragment;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.views.FixedViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleImageActivity extends BaseAppCompatActivity {
    /**
     * Intent extra keys shared by getLaunchIntent and the reads in onCreate and onResume.
     */
    private static final String BUNDLE_IS_FROM_GALLERY = "is_from_gallery";
    private static final String BUNDLE_CURRENT_PHOTO_MEDIA_ID = "current_photo_media_id";

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.iv_show_annotations)
    AppCompatImageView ivShowAnnotations;
    @BindView(R.id.iv_show_supporting_media)
    AppCompatImageView ivShowSupportingMedia;

    /**
     * Found with findViewById in initViewPager rather than through a binding, so it stays null
     * until initViewPager runs.
     */
    public FixedViewPager viewPager;
    private boolean isFromGallery = false;
    /**
     * Set once in onCreate from the photo list size, and returned as the adapter's page count.
     */
    private int pageCount;
    private SingleImagePagerAdapter pagerAdapter;
    /**
     * -1 means no photo is selected. It is also the default when the launch intent carries no id.
     */
    private long currentPhotoMediaId = -1;
    private List<PhotoMedia> photoMediaList;
    /**
     * Maps a checkin id to the media of that checkin. Photos that share a checkin share one entry.
     */
    private Map<String, List<Media>> supportingMediaMap;
    private HealoSQLiteHelper db;

    public static Intent getLaunchIntent(final Context context, final long currentPhotoMediaId, final boolean isFromGallery) {
        Intent i = new Intent(context, SingleImageActivity.class);
        i.putExtra(BUNDLE_CURRENT_PHOTO_MEDIA_ID, currentPhotoMediaId);
        i.putExtra(BUNDLE_IS_FROM_GALLERY, isFromGallery);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isExitingToRestore() is true, onCreate returns before the layout and bindings are
        // set up, so none of the fields below are initialised.
        if (isExitingToRestore()) return;

        setContentView(R.layout.activity_single_image);

        ButterKnife.bind(this);

        // Without the extra this stays -1. getCurrentPhotoMediaIndex then finds no match, and
        // initToolbar leaves the title unchanged.
        currentPhotoMediaId = getIntent().getLongExtra(BUNDLE_CURRENT_PHOTO_MEDIA_ID, -1);
        // The fallback is the field's own initial value, false.
        isFromGallery = getIntent().getBooleanExtra(BUNDLE_IS_FROM_GALLERY, isFromGallery);

        db = HealoSQLiteHelper.getHelper(this);
        populateAllMedia();

        // This order matters. pageCount must be set before initViewPager because the adapter
        // reports it as its count, and setToolbarButtonState must follow initViewPager because it
        // reads the pager's current item.
        pageCount = photoMediaList.size();
        initToolbar();
        initViewPager();
        setToolbarButtonState();
    }

    private void populateAllMedia() {
        // Runs one query for the photos and then one query per photo. If two photos share a
        // checkin id, the later query replaces the earlier entry.
        photoMediaList = db.getAllPhotoMedia(Utils.caseId);
        supportingMediaMap = new HashMap<>();

        for (PhotoMedia photoMedia : photoMediaList) {
            ArrayList<Media> supportingMediaForCheckin = db.getMediaForCheckin(photoMedia.getCheckinId());
            supportingMediaMap.put(photoMedia.getCheckinId(), supportingMediaForCheckin);
        }
    }

    public void setToolbarButtonState() {
        // Both buttons are driven by the pager's current item. The supporting-media button is
        // hidden, not disabled, when the photo's checkin has no media.
        ivShowSupportingMedia.setVisibility(hasSupportingMedia(viewPager.getCurrentItem()) ? View.VISIBLE : View.GONE);
        setAnnotationsButtonState(hasAnnotations(viewPager.getCurrentItem()));
    }

    private boolean hasAnnotations(int index) {
        // index must lie inside photoMediaList. Any other value makes List.get throw
        // IndexOutOfBoundsException.
        final PhotoMedia photoMedia = photoMediaList.get(index);
        return photoMedia.hasAnnotations();
    }

    private boolean hasSupportingMedia(int index) {
        final PhotoMedia photoMedia = photoMediaList.get(index);
        List<Media> mediaList = supportingMediaMap.get(photoMedia.getCheckinId());
        return !mediaList.isEmpty();
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        // The page that was selected before the current change. It starts at 0 whatever page the
        // pager opens on.
        int currentPosition = 0;

        @Override
        public void onPageSelected(int position) {

            PhotoMedia photoMedia = photoMediaList.get(position);
            // Updating the id first lets getCurrentFragment, which setToolbarButtonState uses,
            // resolve to the newly selected page.
            SingleImageActivity.this.currentPhotoMediaId = photoMedia.getId();

            tvTitle.setText(photoMedia.getTitle());

            setToolbarButtonState();
            invalidateOptionsMenu();

            // The page being left is reset before currentPosition moves on. For example, swiping
            // from page 2 to page 3 resets page 2's fragment, and then currentPosition becomes 3.
            resetToPrimaryPhoto(currentPosition);

            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void initToolbar() {
        PhotoMedia photoMedia = getCurrentPhotoMedia();
        if(photoMedia != null) {
            tvTitle.setText(photoMedia.getTitle());
        }
    }

    /**
     * A linear scan by photo id. It returns the first matching index, or -1 when no photo has that
     * id.
     */
    private int getCurrentPhotoMediaIndex() {
        for (int i = 0; i < photoMediaList.size(); i++) {
            PhotoMedia photoMedia = photoMediaList.get(i);
            if (photoMedia.getId() == currentPhotoMediaId) {
                return i;
            }
        }
        return -1;
    }

    public PhotoMedia getCurrentPhotoMedia() {
        int index = getCurrentPhotoMediaIndex();
        if (index != -1) {
            return photoMediaList.get(index);
        } else {
            return null;
        }
    }

    public void resetToPrimaryPhoto(int currentPosition) {
        // Only pages whose checkin has supporting media are reset. The fragment comes from the
        // adapter's per-position cache.
        if (hasSupportingMedia(currentPosition)){
            SingleImageFragment oldFragment = (SingleImageFragment) pagerAdapter.getItem(currentPosition);
            oldFragment.resetToPrimaryPhoto();
        }
    }

    private void initViewPager() {
        pagerAdapter = new SingleImagePagerAdapter(getSupportFragmentManager());
        viewPager = (FixedViewPager) findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(pagerAdapter);

        // A limit equal to the number of photos keeps every page alive instead of rebuilding pages
        // as the user swipes.
        viewPager.setOffscreenPageLimit(photoMediaList.size());
        viewPager.addOnPageChangeListener(onPageChangeListener);

        final int currentIndex = getCurrentPhotoMediaIndex();
        // Passing false jumps straight to the starting photo without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);
    }

    /**
     * When the photo has annotations, the icon follows the current fragment's isAnnotationsShowing
     * state. When it has none, a disabled icon is shown and the button stops taking clicks.
     */
    public void setAnnotationsButtonState(boolean annotationsAvailable) {
        if (annotationsAvailable) {
            if (getCurrentFragment().isAnnotationsShowing()) {
                ivShowAnnotations.setImageResource(R.drawable.ic_action_show_annotations);
            } else {
                ivShowAnnotations.setImageResource(R.drawable.ic_action_hide_annotations);
            }
            ivShowAnnotations.setEnabled(true);
        } else {
            ivShowAnnotations.setImageResource(R.drawable.ic_action_show_annotations_disabled);
            ivShowAnnotations.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Starts GalleryActivity instead of calling super, so pressing back does not finish this
        // activity here.
        startActivity(GalleryActivity.getLaunchIntent(this));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reads the id from the launch intent, not the field, so the saved gallery state names the
        // photo this activity was opened with even after swiping.
        long currentPhotoMediaId = getIntent().getLongExtra(BUNDLE_CURRENT_PHOTO_MEDIA_ID, -1);
        if (currentPhotoMediaId != -1) {
            RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "gallery");
            StateManager.getInstance().saveState(Utils.caseId, "gallery", String.valueOf(currentPhotoMediaId));
        }
    }

    @OnClick(R.id.iv_show_annotations)
    public void showAnnotationsPressed() {
        // The toggle runs only when the current photo has annotations. The icon is refreshed
        // afterwards to match the new showing state.
        boolean annotationsAvailable = hasAnnotations(viewPager.getCurrentItem());
        if (annotationsAvailable) {
            getCurrentFragment().toggleAnnotations();
            setAnnotationsButtonState(annotationsAvailable);
        }
    }

    @OnClick(R.id.iv_show_supporting_media)
    public void showSupportingMediaPressed() {
        getCurrentFragment().toggleSupportingMediaList();
    }

    public PhotoMedia getPhotoMedia(int index) {
        return photoMediaList.get(index);
    }

    public List<Media> getSupportingMediaList(String checkinId) {
        // Returns null for a checkin id that populateAllMedia did not store.
        return supportingMediaMap.get(checkinId);
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    /**
     * Resolves the page by currentPhotoMediaId, falling back to the pager's current item when no
     * photo has that id.
     */
    private SingleImageFragment getCurrentFragment() {
        int index = getCurrentPhotoMediaIndex();
        if (index == -1) {
            index = viewPager.getCurrentItem();
        }
        // Goes through the adapter's cache, so the same fragment instance that the pager shows is
        // returned.
        return (SingleImageFragment) pagerAdapter.getItem(index);
    }

    private class SingleImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Caches one fragment per position, so getItem hands back the same instance each time.
         * Entries are never removed.
         */
        private HashMap<Integer, Fragment> fragmentHashMap = new HashMap<>();

        SingleImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (fragmentHashMap.get(position) != null)
                return fragmentHashMap.get(position);
            // The fragment is created from its position alone, and the position is the index into
            // photoMediaList.
            SingleImageFragment photoFragment = SingleImageFragment.create(position);
            fragmentHashMap.put(position, photoFragment);
            return photoFragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
