/*
 * Shows a grid of photo captures where each cell gets a short title, an indicator that is visible
 * only when the capture's check-in has supporting media, and the photo itself, decrypted in the
 * background and then drawn by Glide. setData swaps the list and the map without notifying the
 * RecyclerView, so the caller has to trigger the refresh. Each ViewHolder records which photo it
 * is currently bound to. Decryption callbacks that finish after the holder was recycled for
 * another photo are dropped. Taps are forwarded to the GalleryItemListener with the photo and the
 * position it had when it was bound.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.DecryptFileAsyncTask;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before setData is first called.
     */
    private List<PhotoMedia> photoList = new ArrayList<>();
    private Context context;
    private GalleryItemListener galleryItemListener;
    /**
     * Keyed by check-in id. bind looks up each photo's check-in id here and expects to find a list
     * for it, empty when the check-in has no supporting media.
     */
    private Map<String, List<Media>> supportingMediaMap = new HashMap<>();

    public interface GalleryItemListener {
        void onPhotoMediaClick(PhotoMedia photoMedia, int position);
    }

    public GalleryAdapter(Context _context, GalleryItemListener _galleryItemListener) {
        context = _context;
        galleryItemListener = _galleryItemListener;
    }

    /**
     * Stores the given references as they are and calls no notify method, so the grid only
     * reflects the new data after the caller refreshes it.
     */
    public void setData(List<PhotoMedia> _photoList, Map<String, List<Media>> _supportingMediaMap) {
        photoList = _photoList;
        supportingMediaMap = _supportingMediaMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new GalleryAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((ViewHolder)viewHolder).bind(position);
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /**
     * Inner, non-static class, so each holder reads the adapter's current photoList,
     * supportingMediaMap, context and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView gridTextView;
        final ImageView gridImageView;
        final ImageView ivSupportingMedia;
        final ProgressBar progressBar;
        /**
         * Identity of the photo this holder was last bound to. The decryption callbacks compare
         * against it by reference to tell whether their result is still wanted.
         */
        private PhotoMedia boundPhotoMedia;

        ViewHolder(View itemView) {
            super(itemView);
            gridTextView = (TextView) itemView.findViewById(R.id.gridTextView);
            // The font is applied once when the holder is created; recycled holders keep it, so
            // bind does not set it again.
            gridTextView.setTypeface(Utils.getFont(context));
            gridImageView = (ImageView) itemView.findViewById(R.id.gridImageView);
            ivSupportingMedia = (ImageView) itemView.findViewById(R.id.iv_supporting_media);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        public void bind(final int position) {
            final PhotoMedia photoMedia = photoList.get(position);
            // Must be assigned before the decryption task starts, otherwise the callbacks would
            // compare against the previous binding.
            boundPhotoMedia = photoMedia;
            gridTextView.setText(getDate(photoMedia));
            // An empty list hides the indicator. The map must hold an entry for every check-in id
            // shown in the grid.
            if (supportingMediaMap.get(photoMedia.getCheckinId()).isEmpty()) {
                ivSupportingMedia.setVisibility(View.GONE);
            } else {
                ivSupportingMedia.setVisibility(View.VISIBLE);
            }
            gridImageView.setVisibility(View.VISIBLE);
            PhotoFile photoFile = photoMedia.getPhotoFile();
            // Decryption runs as an AsyncTask and Glide decodes the returned bytes as a bitmap.
            // The progress bar is hidden when decryption ends; results for an earlier binding are ignored.
            DecryptFileAsyncTask decryptFileAsyncTask = new DecryptFileAsyncTask(photoFile, new DecryptFileAsyncTask.DecryptCallback() {
                @Override
                public void decryptDone(byte[] data) {
                    // Example: a holder is bound to photo A, then scrolled and rebound to photo B
                    // before A finishes decrypting. A's callback sees boundPhotoMedia == B and
                    // returns without touching the views.
                    if (boundPhotoMedia != photoMedia) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    Glide.with(context).asBitmap().load(data).into(gridImageView);
                }

                @Override
                public void decryptFailed(Exception e) {
                    e.printStackTrace();
                    if (boundPhotoMedia != photoMedia) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    // Clears the image so a recycled cell whose decryption failed does not keep
                    // showing a previous photo.
                    gridImageView.setImageDrawable(null);
                }
            });
            decryptFileAsyncTask.execute();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (galleryItemListener != null) {
                        // position is captured at bind time, so it is the adapter index the photo
                        // had when this holder was last bound.
                        galleryItemListener.onPhotoMediaClick(photoMedia, position);
                    }
                }
            });
        }

        private String getDate(PhotoMedia photoMedia) {
            return photoMedia.getTitleShort();
        }

        private void getImage(final PhotoMedia photoMedia) {
            PhotoFile photoFile = photoMedia.getPhotoFile();
            if (photoFile.isValid(false)) {
                try {
                    photoMedia.setDecryptedBitmap(photoFile.getDecryptedBitmap());
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
