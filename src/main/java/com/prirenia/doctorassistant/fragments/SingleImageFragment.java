/*
 * Shows one page of a photo gallery: the primary photo for a page number, taken from the host
 * SingleImageActivity, plus a sliding list of supporting media from the same check-in. Every image
 * is decrypted in a background task before it is displayed. The primary photo can be redrawn with
 * its annotations drawn on top. Zoom callbacks, tap handling and the list's slide animations share
 * the flags photoAtMinScale, supportingMediaShowing and supportingMediaAnimating, which together
 * decide whether the activity's pager may swipe. The host must be a SingleImageActivity, because
 * every activity call casts to it.
 */
package com.prirenia.doctorassistant.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.SingleImageActivity;
import com.prirenia.doctorassistant.adapters.GallerySupportingMediaAdapter;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.asynctasks.DecryptFileAsyncTask;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.model.media.support_media_list.MediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.PhotoMediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.SupportingMediaListItem;
import com.prirenia.doctorassistant.views.GridItemDecoration;
import com.prirenia.doctorassistant.views.photoview.OnZoomListener;
import com.prirenia.doctorassistant.views.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class SingleImageFragment extends Fragment implements OnZoomListener,
        GallerySupportingMediaAdapter.SupportMediaListListener, View.OnClickListener {

    /**
     * Argument key for the page number; create writes it and onCreate reads it.
     */
    public static final String BUNDLE_PAGE = "page";

    private static final long ANIMATION_DURATION = 400;

    private static final int ITEM_DECORATION_MARGIN = 20;
    /**
     * A single column, matching the vertical LinearLayoutManager used for the list.
     */
    private static final int GRID_SPAN_COUNT = 1;

    private TextView tvDescription;
    private PhotoView ivImage;
    private RecyclerView rvSupportingMedia;
    private GallerySupportingMediaAdapter supportingMediaAdapter;

    private boolean annotationsShowing;
    private boolean supportingMediaShowing;
    private boolean supportingMediaAnimating;
    /**
     * Starts true because a newly shown photo is not zoomed; onZoom updates it.
     */
    private boolean photoAtMinScale = true;

    private int pageNumber;

    /**
     * Use this factory rather than the plain constructor: onCreate reads the page number from the
     * arguments and would fail if none were set.
     */
    public static SingleImageFragment create(int pageNumber) {

        SingleImageFragment fragment = new SingleImageFragment();
        Bundle args = new Bundle();
        args.putInt (BUNDLE_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(BUNDLE_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout containing the PhotoView
        final View rootView = inflater.inflate(
                R.layout.fragment_single_image, container, false);
        ivImage = (PhotoView) rootView.findViewById(R.id.iv_photo);
        ivImage.setOnZoomListener(this);
        ivImage.setOnClickListener(this);
        // Decryption runs asynchronously, so the image appears after the view has been returned.
        decriptFileAndShow(getPhotoMedia(pageNumber).getPhotoFile(), false);
        tvDescription = (TextView) rootView.findViewById(R.id.tv_description);

        // Initialize primary photo description (if any)
        if (needToShowPrimaryPhotoDescription()) {
            showPrimaryPhotoDescription();
        }

        // Initialize supporting media list
        initSupportingMediaList(rootView);
        // Must run after initSupportingMediaList, because that method creates the adapter this one
        // fills.
        fillSupportingMediaList();

        return rootView;
    }

    private void initSupportingMediaList(View rootView) {

        rvSupportingMedia = (RecyclerView) rootView.findViewById(R.id.rv_supporting_media);
        supportingMediaAdapter = new GallerySupportingMediaAdapter(getActivity(), this);
        rvSupportingMedia.setAdapter(supportingMediaAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvSupportingMedia.setLayoutManager(layoutManager);

        GridItemDecoration itemDecoration = new GridItemDecoration(GRID_SPAN_COUNT,
                ITEM_DECORATION_MARGIN, true, 0);
        rvSupportingMedia.addItemDecoration(itemDecoration);
    }

    private void fillSupportingMediaList() {

        // Fill in primary photo
        List<SupportingMediaListItem> supportingMediaListItems = new ArrayList<>();
        PhotoMedia primaryPhotoMedia = getPhotoMedia(pageNumber);
        // Position 0 always holds the primary photo; resetToPrimaryPhoto relies on this to select
        // that row.
        supportingMediaListItems.add(new PhotoMediaListItem(primaryPhotoMedia.convertPhotoMediaToMedia()));

        // Fill in rest of the list
        List<Media> mediaList = getSupportingMediaList(primaryPhotoMedia.getCheckinId());
        for (Media media : mediaList) {
            MediaListItem mediaListItem = new MediaListItem(media);
            supportingMediaListItems.add(mediaListItem);
        }

        supportingMediaAdapter.setData(supportingMediaListItems);
    }

    @Override
    public void onZoom(float scale, boolean atMinScale) {
        // Swipe is enabled only when the photo is at minimum scale (not zoomed, so a drag is not a
        // pan) and the supporting list is hidden.
        photoAtMinScale = atMinScale;
        enableSwipe(atMinScale && !supportingMediaShowing);
    }

    private void enableSwipe(boolean swipeEnabled) {
        // getActivity() is null once the fragment is detached, and in that case the swipe setting
        // is left alone.
        SingleImageActivity activity = (SingleImageActivity) getActivity();
        if (activity != null) {
            activity.viewPager.setSwipeEnabled(swipeEnabled);
        }
    }

    public void toggleAnnotations() {
        annotationsShowing = !annotationsShowing;
        // Each toggle decrypts the file again rather than reusing the previous bitmap.
        showPhotoMedia();
    }

    private void showPhotoMedia() {
        if (annotationsShowing) {
            decriptFileAndShow(getPhotoMedia(pageNumber).getPhotoFile(), true);
        } else {
            decriptFileAndShow(getPhotoMedia(pageNumber).getPhotoFile(), false);
        }
    }

    public boolean isAnnotationsShowing() {
        return annotationsShowing;
    }

    public void toggleSupportingMediaList() {

        // Taps made while a slide is running are ignored. supportingMediaShowing changes only when
        // the animation ends, so it always describes a finished state.
        if (supportingMediaAnimating) {
            return;
        }

        // Made visible before either animation, so a slide-in can be seen; the hide animation sets
        // it to GONE when it ends.
        rvSupportingMedia.setVisibility(View.VISIBLE);
        if (supportingMediaShowing) {
            rvSupportingMedia.startAnimation(getAnimation(false));
        } else {
            rvSupportingMedia.startAnimation(getAnimation(true));
        }
    }

    private PhotoMedia getPhotoMedia(int pageNumber) {
        SingleImageActivity activity = (SingleImageActivity) getActivity();
        // A host that is not a SingleImageActivity throws ClassCastException here.
        return (activity).getPhotoMedia(pageNumber);
    }

    private List<Media> getSupportingMediaList(String checkinId) {
        SingleImageActivity activity = (SingleImageActivity) getActivity();
        return (activity).getSupportingMediaList(checkinId);
    }

    public void resetToPrimaryPhoto() {

        onPhotoMediaClick();
        if (rvSupportingMedia != null) {
            GallerySupportingMediaAdapter.ViewHolder primaryPhotoViewHolder =
                    (GallerySupportingMediaAdapter.ViewHolder) rvSupportingMedia.findViewHolderForAdapterPosition(0);

            if (primaryPhotoViewHolder != null) {
                primaryPhotoViewHolder.select();
            }
        }
    }

    @Override
    public void onPhotoMediaClick() {

        // tvDescription is null until onCreateView runs, so a call before the view exists does
        // nothing.
        if (tvDescription != null) {

            if (needToShowPrimaryPhotoDescription()) {
                showPrimaryPhotoDescription();
            } else {
                tvDescription.setVisibility(View.GONE);
            }

            // Show the primary photo, with annotations if they are toggled on
            showPhotoMedia();
            SingleImageActivity activity = (SingleImageActivity) getActivity();
            activity.setToolbarButtonState();
        }
    }

    @Override
    public void onSupportingMediaClick(Media media) {

        // Supporting media is always shown without annotations. annotationsShowing is not changed,
        // so going back to the primary photo restores its earlier annotation state.
        decriptFileAndShow(media.getPhotoFile(), false);
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(media.getDescriptionText());
        SingleImageActivity activity = (SingleImageActivity) getActivity();
        activity.setAnnotationsButtonState(false);
    }

    private void decriptFileAndShow(PhotoFile photoFile, final boolean showAnnotations) {

        DecryptFileAsyncTask decryptFileAsyncTask = new DecryptFileAsyncTask(photoFile, new DecryptFileAsyncTask.DecryptCallback() {
            @Override
            public void decryptDone(byte[] decryptedBytes) {

                // The decrypt callback can arrive after the fragment is detached; the result is
                // dropped in that case.
                if (getActivity() == null) {
                    return;
                }

                if (showAnnotations) {
                    // Draw the annotations over the decrypted image
                    Bitmap originalImage = BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.length);
                    PhotoMedia photoMedia = getPhotoMedia(pageNumber);
                    // Passes the decoded image together with the annotation reference width and
                    // height stored on the page's PhotoMedia.
                    Bitmap bitmap = AnnotationHelper.addAnnotationsToBitmap(
                            getActivity(),
                            originalImage,
                            photoMedia.getAnnotationReferenceDimensions().getWidth(),
                            photoMedia.getAnnotationReferenceDimensions().getHeight(),
                            photoMedia.getAnnotations()
                    );
                    ivImage.setImageBitmap(bitmap);
                } else {
                    // Load the original image
                    Glide.with(getActivity()).asBitmap().load(decryptedBytes).into(ivImage);
                }
            }

            @Override
            public void decryptFailed(Exception e) {
                // A failure is only logged, so the image already shown stays in place.
                e.printStackTrace();
            }
        });

        decryptFileAsyncTask.execute();
    }

    private Animation getAnimation(final boolean showFragment) {

        // Create appropriate animation
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, showFragment ? 1.0f : 0.0f, Animation.RELATIVE_TO_SELF, showFragment ? 0.0f : 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(ANIMATION_DURATION);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                supportingMediaAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The flags and the final visibility are applied only here, once the slide has
                // finished.
                supportingMediaAnimating = false;
                supportingMediaShowing = showFragment;
                rvSupportingMedia.setVisibility(showFragment ? View.VISIBLE : View.GONE);
                // Swipe follows list visibility and the last reported zoom state.
                enableSwipe(photoAtMinScale && !supportingMediaShowing);
            }
        });

        return animation;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_photo:
                // Tapping the photo hides the list when it is showing; when the list is hidden,
                // the tap does nothing.
                if (supportingMediaShowing) {
                    rvSupportingMedia.startAnimation(getAnimation(false));
                }
                break;
        }
    }

    private boolean needToShowPrimaryPhotoDescription() {
        PhotoMedia primaryPhotoMedia = getPhotoMedia(pageNumber);
        String descriptionText = primaryPhotoMedia.getDescriptionText();
        // A null or empty description counts as nothing to show.
        return descriptionText != null && !descriptionText.isEmpty();
    }

    private void showPrimaryPhotoDescription() {
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(getPhotoMedia(pageNumber).getDescriptionText());
    }
}
