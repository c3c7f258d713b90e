package com.prirenia.doctorassistant.model.media.support_media_list;

import com.prirenia.doctorassistant.model.media.Media;

/**
 * The check-in's primary photo (converted to a Media) in a supporting media list. It is a
 * MediaListItem too, so adapters test for this type first.
 */
public class PhotoMediaListItem extends MediaListItem {

    public PhotoMediaListItem(Media media) {
        super(media);
    }
}
