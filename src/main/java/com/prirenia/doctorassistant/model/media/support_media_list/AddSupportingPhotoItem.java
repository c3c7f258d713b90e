/*
 * Stateless SupportingMediaListItem whose class alone identifies it, carrying no fields or
 * methods.
 */
package com.prirenia.doctorassistant.model.media.support_media_list;

public class AddSupportingPhotoItem implements SupportingMediaListItem {
}
