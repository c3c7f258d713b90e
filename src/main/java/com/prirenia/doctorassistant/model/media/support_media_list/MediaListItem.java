package com.prirenia.doctorassistant.model.media.support_media_list;

import com.prirenia.doctorassistant.model.media.Media;

/**
 * A supporting media entry in a supporting media list.
 */
public class MediaListItem implements SupportingMediaListItem {

    private final Media media;

    public MediaListItem(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }
}
