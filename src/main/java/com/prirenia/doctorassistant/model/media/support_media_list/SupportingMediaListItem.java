/*
 * Marker interface with no members, so unrelated item classes can share one list type.
 */
package com.prirenia.doctorassistant.model.media.support_media_list;

public interface SupportingMediaListItem {
}
