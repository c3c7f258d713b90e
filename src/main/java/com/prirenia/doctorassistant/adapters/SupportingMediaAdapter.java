/*
 * Fills a RecyclerView grid with three kinds of cells, chosen by the runtime class of each list
 * item: the primary capture photo, a supporting media cell with edit and delete controls, and an
 * add-photo tile. Photo cells read their image from an encrypted file through DecryptFileAsyncTask
 * and pass the decrypted bytes to Glide when the background task reports back. Each user action
 * goes to the shared SupportMediaListListener. That listener may be null or replaced at any time,
 * so each click checks it when it fires rather than when the cell is bound. setData replaces the
 * whole list and redraws every cell.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SupportingMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on when creating and binding
     * holders; only their being distinct matters.
     */
    private static final int VIEW_TYPE_PHOTO_MEDIA = 0;
    private static final int VIEW_TYPE_SUPPORTING_MEDIA = 1;
    private static final int VIEW_TYPE_ADD_SUPPORTING_PHOTO = 2;

    /**
     * Holds the exact list passed to setData, not a copy, so binding reads whatever that list
     * contains at the time; a null list would make getItemCount throw.
     */
    private List<SupportingMediaListItem> items;
    private SupportMediaListListener supportMediaListListener;
    private Context context;

    public SupportingMediaAdapter(Context context, SupportMediaListListener supportMediaListListener) {
        // Starts empty so getItemCount returns 0 until setData is first called.
        items = new ArrayList<>();
        this.context = context;
        this.supportMediaListListener = supportMediaListListener;
    }

    public void setData(List<SupportingMediaListItem> newItems) {
        items = newItems;
        // Redraws every cell, because the adapter has no per-item change information for the new
        // list.
        notifyDataSetChanged();
    }

    public void setSupportMediaListListener(SupportMediaListListener supportMediaListListener) {
        this.supportMediaListListener = supportMediaListListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each cell is half the parent's measured height minus 30 pixels, so a 1000-pixel tall
        // grid gets 470-pixel cells; it is fixed when the holder is created, so later parent
        // resizes do not affect existing holders.
        int height = (parent.getMeasuredHeight() / 2) - 30;
        switch (viewType) {
            case VIEW_TYPE_PHOTO_MEDIA:
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_primary_capture, parent, false);
                // The cast requires the RecyclerView to use a GridLayoutManager, which supplies
                // this params type when the item is inflated against the parent.
                GridLayoutManager.LayoutParams presupportedItemLayoutParams =
                        (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                presupportedItemLayoutParams.height = height;
                itemView.setLayoutParams(presupportedItemLayoutParams);
                return new PrimaryCaptureViewHolder(itemView);
            case VIEW_TYPE_SUPPORTING_MEDIA:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_media_list, parent, false);
                GridLayoutManager.LayoutParams supportedItemLayoutParams =
                        (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                supportedItemLayoutParams.height = height;
                itemView.setLayoutParams(supportedItemLayoutParams);
                return new MediaViewHolder(itemView);
            // Any code other than the two above, in practice VIEW_TYPE_ADD_SUPPORTING_PHOTO, gets
            // the add-photo tile.
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_add_support_photo, parent, false);
                GridLayoutManager.LayoutParams addPhotoLayoutParams =
                        (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                addPhotoLayoutParams.height = height;
                itemView.setLayoutParams(addPhotoLayoutParams);
                return new AddSupportingPhotoViewHolder(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // PhotoMediaListItem is tested before MediaListItem, so an item matching both is shown as
        // the primary capture; an item matching neither becomes the add-photo tile.
        if (items.get(position) instanceof PhotoMediaListItem) {
            return VIEW_TYPE_PHOTO_MEDIA;
        } else if (items.get(position) instanceof MediaListItem) {
            return VIEW_TYPE_SUPPORTING_MEDIA;
        } else {
            return VIEW_TYPE_ADD_SUPPORTING_PHOTO;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed for the position, so it matches the holder built for it only
        // while the list is unchanged between creation and binding.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_PHOTO_MEDIA:
                PrimaryCaptureViewHolder primaryCaptureViewHolder = (PrimaryCaptureViewHolder) holder;
                primaryCaptureViewHolder.bind(position);
                break;
            case VIEW_TYPE_SUPPORTING_MEDIA:
                MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
                mediaViewHolder.bind(position);
                break;
            case VIEW_TYPE_ADD_SUPPORTING_PHOTO:
                AddSupportingPhotoViewHolder addSupportingPhotoViewHolder = (AddSupportingPhotoViewHolder) holder;
                addSupportingPhotoViewHolder.bind(position);
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PrimaryCaptureViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivPrimaryCapture;
        final TextView tvDescription;

        public PrimaryCaptureViewHolder(View itemView) {
            super(itemView);
            ivPrimaryCapture = itemView.findViewById(R.id.iv_primary_capture);
            tvDescription = itemView.findViewById(R.id.tv_description);
        }

        public void bind(final int position) {
            // The cast holds because getItemViewType gives this holder only to PhotoMediaListItem
            // entries.
            final PhotoMediaListItem mediaListItem = (PhotoMediaListItem) items.get(position);
            setDescription(mediaListItem.getMedia());

            // Each bind starts a new background decryption of the media file, and the callback
            // loads the decrypted bytes into the image view when it finishes.
            DecryptFileAsyncTask decryptFileAsyncTask = new DecryptFileAsyncTask(new File(mediaListItem.getMedia().getFilePath()), new DecryptFileAsyncTask.DecryptCallback() {
                @Override
                public void decryptDone(byte[] decryptedData) {
                    Glide.with(context)
                            .asBitmap()
                            .load(decryptedData)
                            .into(ivPrimaryCapture);
                }

                @Override
                public void decryptFailed(Exception e) {

                }
            });
            decryptFileAsyncTask.execute();

            // The listener is set again on every bind because holders are reused for other
            // positions.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supportMediaListListener != null) {
                        supportMediaListListener.onPrimaryCaptureClick();
                    }
                }
            });
        }

        private void setDescription(Media media) {
            // A null or empty description falls back to the primary_capture string resource.
            if (media.getDescriptionText() == null || media.getDescriptionText().isEmpty()) {
                tvDescription.setText(R.string.primary_capture);
            } else {
                tvDescription.setText(media.getDescriptionText());
            }
        }
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        final ImageView ivMedia;
        final ImageView ivDelete;
        final ImageView ivEdit;
        final TextView tvDescription;
        /**
         * Records the item last bound, so decrypt callbacks can tell whether this reused holder
         * still shows the item they were started for.
         */
        private MediaListItem boundItem;

        public MediaViewHolder(View itemView) {
            super(itemView);
            ivEdit = itemView.findViewById(R.id.iv_edit);
            ivMedia = itemView.findViewById(R.id.iv_media);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            tvDescription = itemView.findViewById(R.id.tv_description);
        }

        public void bind(final int position) {
            final MediaListItem mediaListItem = (MediaListItem) items.get(position);
            boundItem = mediaListItem;
            tvDescription.setText(mediaListItem.getMedia().getDescriptionText());

            DecryptFileAsyncTask decryptFileAsyncTask = new DecryptFileAsyncTask(new File(mediaListItem.getMedia().getFilePath()), new DecryptFileAsyncTask.DecryptCallback() {
                @Override
                public void decryptDone(byte[] decryptedData) {
                    // Drops stale results. If the holder shows item A, is rebound to B, and A's
                    // decryption then finishes, boundItem is B and A's image never replaces B's.
                    if (boundItem != mediaListItem) {
                        return;
                    }
                    Glide.with(context)
                            .asBitmap()
                            .load(decryptedData)
                            .into(ivMedia);
                }

                @Override
                public void decryptFailed(Exception e) {
                    // On failure, the image is cleared only if this holder still shows the failed
                    // item, so another item's picture is left alone.
                    if (boundItem == mediaListItem) {
                        Glide.with(context).clear(ivMedia);
                    }
                }
            });
            decryptFileAsyncTask.execute();

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supportMediaListListener != null) {
                        // The position is the one captured at bind time, not a fresh lookup at
                        // click time.
                        supportMediaListListener.onMediaDeleteClick(mediaListItem, position);
                    }
                }
            });

            // One listener is shared by the image, the edit icon and the whole cell, so all three
            // open the same media.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supportMediaListListener != null) {
                        supportMediaListListener.onMediaClick(mediaListItem.getMedia());
                    }
                }
            };

            ivMedia.setOnClickListener(onClickListener);
            ivEdit.setOnClickListener(onClickListener);
            itemView.setOnClickListener(onClickListener);
        }

    }

    public class AddSupportingPhotoViewHolder extends RecyclerView.ViewHolder {

        public AddSupportingPhotoViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The position is not used; binding only attaches the click that asks the listener to add
         * a photo.
         */
        public void bind(final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (supportMediaListListener != null) {
                        supportMediaListListener.onAddSupportPhotoClick();
                    }
                }
            });
        }
    }

    /**
     * Callbacks through which the grid reports taps; the adapter calls them only while a listener
     * is set.
     */
    public interface SupportMediaListListener {
        void onPrimaryCaptureClick();

        void onMediaClick(Media media);

        void onMediaDeleteClick(MediaListItem mediaListItem, int position);

        void onAddSupportPhotoClick();
    }

}
