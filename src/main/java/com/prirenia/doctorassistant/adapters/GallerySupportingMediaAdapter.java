/*
 * Shows a primary photo together with its supporting media, one item each, and keeps exactly one
 * item highlighted as selected. The view type is chosen by whether an item is a
 * PhotoMediaListItem. The holder receives that flag at creation and uses it to choose the binding
 * code and the casts. Each item's file is decrypted in a background task and drawn with Glide, and
 * stale results are dropped when the holder has been rebound. Selection state is held in two
 * places: selectedPosition, which bind uses to restore the highlight on reused views, and
 * backgroundList, which select walks to clear every recorded frame before highlighting its own.
 * The first photo item to be bound selects itself once.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.DecryptFileAsyncTask;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.support_media_list.MediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.PhotoMediaListItem;
import com.prirenia.doctorassistant.model.media.support_media_list.SupportingMediaListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GallerySupportingMediaAdapter extends RecyclerView.Adapter<GallerySupportingMediaAdapter.ViewHolder> {

    private List<SupportingMediaListItem> items = new ArrayList<>();
    private Context context;
    /**
     * Only two kinds of item exist: PhotoMediaListItem gets type 0, and everything else gets type
     * 1 and is later cast to MediaListItem, so the list must hold only these two kinds.
     */
    private static final int VIEW_TYPE_PHOTO_MEDIA = 0;
    private static final int VIEW_TYPE_SUPPORTING_MEDIA = 1;
    private SupportMediaListListener supportMediaListListener;
    /**
     * One-shot flag that lets only the first bind of a photo item auto-select it. It is never set
     * back to true, not even by setData.
     */
    private boolean selectPrimaryPhoto = true;
    /**
     * Every bind appends the holder's frame, so the same frame can appear many times.
     * unselectAllItems clears every entry, which removes the highlight from all frames bound so
     * far.
     */
    private List<FrameLayout> backgroundList = new ArrayList<>();
    /**
     * Stays NO_POSITION until an item is selected. Because no adapter index equals it, bind
     * highlights nothing until then.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface SupportMediaListListener {
        void onPhotoMediaClick();

        void onSupportingMediaClick(Media supportingMedia);
    }

    public GallerySupportingMediaAdapter(Context _context, SupportMediaListListener _supportMediaListListener) {
        context = _context;
        supportMediaListListener = _supportMediaListListener;
    }

    public void setData(List<SupportingMediaListItem> _itemList) {
        items = _itemList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_supporting_media, parent, false);

        // Both view types inflate the same layout and differ only in the isPhotoMedia flag. An
        // unexpected type falls back to supporting media.
        switch (viewType) {
            case VIEW_TYPE_PHOTO_MEDIA:
                return new ViewHolder(view, true);
            case VIEW_TYPE_SUPPORTING_MEDIA:
                return new ViewHolder(view, false);
        }
        return new ViewHolder(view, false);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof PhotoMediaListItem) {
            return VIEW_TYPE_PHOTO_MEDIA;
        }
        return VIEW_TYPE_SUPPORTING_MEDIA;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The frame is recorded before bind runs, so a select triggered from inside bind clears
        // this frame too and then re-highlights it.
        backgroundList.add(viewHolder.flCorners);
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final boolean isPhotoMedia;
        final FrameLayout flCorners;
        final ImageView ivPhoto;
        final TextView tvDescription;
        /**
         * Compared by reference in the callbacks. getPhotoFile creates a new File on every bind,
         * so only the most recent decryption for this holder can update ivPhoto, even when the
         * path is the same.
         */
        File boundFile;

        ViewHolder(View itemView, boolean _isPhotoMedia) {
            super(itemView);
            isPhotoMedia = _isPhotoMedia;
            flCorners = (FrameLayout) itemView.findViewById(R.id.fl_corners);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
        }

        public void bind(final int position) {

            final SupportingMediaListItem item = items.get(position);
            // Restores or removes the highlight on a recycled view. Resource 0 removes the
            // background. Example: selectedPosition 2 highlights only the holder bound at position
            // 2.
            flCorners.setBackgroundResource(position == selectedPosition ? R.drawable.background_supporting_media_item_selected : 0);
            if (isPhotoMedia) {
                bindPhotoMedia(item);
            } else {
                bindSupportingMedia(item);
            }

            File file = getPhotoFile(item);
            decryptAndShow(file);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight moves before the listener is told, so the listener sees the
                    // new selection already shown.
                    select();
                    if (supportMediaListListener != null) {
                        if (isPhotoMedia) {
                            supportMediaListListener.onPhotoMediaClick();
                        } else {
                            // item is the final local captured at bind time, so the click reports
                            // the media this holder showed when it was bound.
                            supportMediaListListener.onSupportingMediaClick(((MediaListItem) item).getMedia());
                        }
                    }
                }
            });
        }

        private File getPhotoFile(SupportingMediaListItem item) {
            if (isPhotoMedia) {
                return new File(((PhotoMediaListItem) item).getMedia().getFilePath());
            } else {
                return new File(((MediaListItem) item).getMedia().getFilePath());
            }
        }

        private void bindPhotoMedia(SupportingMediaListItem item) {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setTextColor(context.getResources().getColor(R.color.blue));
            String description = ((PhotoMediaListItem) item).getMedia().getDescriptionText();
            // Only null falls back to the default caption. An empty description is shown as empty
            // text, unlike supporting media, which hides the view.
            if (description == null) {
                tvDescription.setText(R.string.primary_capture);
            } else {
                tvDescription.setText(description);
            }
            // Auto-selects the primary photo the first time any photo item is bound, so one item
            // is highlighted before the user taps anything.
            if (selectPrimaryPhoto) {
                selectPrimaryPhoto = false;
                select();
            }
        }

        private void bindSupportingMedia(SupportingMediaListItem item) {
            String description = ((MediaListItem) item).getMedia().getDescriptionText();
            // Null or empty descriptions hide the text view entirely, so no blank label takes up
            // space.
            if (description == null || description.isEmpty()) {
                tvDescription.setVisibility(View.GONE);
            } else {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setTextColor(context.getResources().getColor(android.R.color.white));
                tvDescription.setText(description);
            }
        }


        private void decryptAndShow(final File encryptedFile) {
            boundFile = encryptedFile;
            DecryptFileAsyncTask task = new DecryptFileAsyncTask(encryptedFile, new DecryptFileAsyncTask.DecryptCallback() {
                @Override
                public void decryptDone(byte[] decryptedByteArray) {
                    if (boundFile != encryptedFile) {
                        return;
                    }
                    Glide.with(context)
                            .asBitmap()
                            .load(decryptedByteArray)
                            .into(ivPhoto);
                }

                @Override
                public void decryptFailed(Exception e) {
                    e.printStackTrace();
                    if (boundFile == encryptedFile) {
                        // Clears Glide's target so a failed decryption does not leave a previous
                        // item's image showing in a reused view.
                        Glide.with(context).clear(ivPhoto);
                    }
                }
            });
            task.execute();
        }

        private void unselectAllItems() {
            for (FrameLayout background: backgroundList) {
                background.setBackgroundResource(0);
            }
        }

        public void select() {
            unselectAllItems();
            // Records the index so that rebinding, through the check in bind, keeps the highlight
            // on this item after views are recycled.
            selectedPosition = getAdapterPosition();
            flCorners.setBackgroundResource(R.drawable.background_supporting_media_item_selected);
        }

    }
}
