/*
 * Parcelable description of a photo attached to a case and check-in: its server URL, annotations
 * with their reference dimensions, download and encryption flags, date and description. The local
 * file is always found in the current user's image folder for caseId, under the file name taken
 * from urlMobile. A decrypted Bitmap can be cached in memory but is not written to the Parcel.
 * convertPhotoMediaToMedia turns the photo into a new, unsynced Media that points at that local
 * file.
 */
package com.prirenia.doctorassistant.model.media;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class PhotoMedia implements Parcelable
{
    private int id;
    private String caseId;
    private String checkinId;
    private String urlMobile;
    private List<Annotation> annotations;
    private AnnotationReferenceDimension annotationReferenceDimensions;
    private boolean isDownloaded;
    private boolean isEncrypted;
    private long date;
    /**
     * Starts as an empty string only for the no-arg constructor; unparceling can restore null if
     * null was written.
     */
    private String descriptionText = "";
    /**
     * Not parceled, so after a Parcel round trip this is null until it is set again.
     */
    private Bitmap decryptedBitmap;

    public PhotoMedia() {}

    /**
     * Deletes only the image file; the delete result is ignored.
     */
    public void deleteFiles()
    {
        File imageFile = getPhotoFile();
        if (imageFile.exists())
        {
            imageFile.delete();
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getCheckinId()
    {
        return checkinId;
    }

    public void setCheckinId(String checkinId)
    {
        this.checkinId = checkinId;
    }

    public String getUrlMobile()
    {
        return urlMobile;
    }

    public void setUrlMobile(String urlMobile)
    {
        this.urlMobile = urlMobile;
    }

    public String getCaseId()
    {
        return caseId;
    }

    public void setCaseId(String caseId)
    {
        this.caseId = caseId;
    }

    public List<Annotation> getAnnotations()
    {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations)
    {
        this.annotations = annotations;
    }

    public AnnotationReferenceDimension getAnnotationReferenceDimensions()
    {
        return annotationReferenceDimensions;
    }

    public void setAnnotationReferenceDimensions(AnnotationReferenceDimension
                                                         annotationReferenceDimensions)
    {
        this.annotationReferenceDimensions = annotationReferenceDimensions;
    }

    public boolean isDownloaded()
    {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded)
    {
        this.isDownloaded = isDownloaded;
    }

    public boolean isEncrypted()
    {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted)
    {
        isEncrypted = encrypted;
    }

    public Bitmap getDecryptedBitmap()
    {
        return decryptedBitmap;
    }

    public void setDecryptedBitmap(Bitmap decryptedBitmap)
    {
        this.decryptedBitmap = decryptedBitmap;
    }

    public String getFileName()
    {
        return FileUtils.getFileNameFromPath(urlMobile);
    }

    /**
     * caseId is kept as a String and parsed here, so a null or non-numeric value throws
     * NumberFormatException. Utils.currentUser must be non-null.
     */
    public File getFolder()
    {
        return FileUtils.createCaseImageFolder(Long.valueOf(caseId),
                                               Utils.currentUser.getID());
    }

    /**
     * Unlike Media.getPhotoFile, there is no fallback path; the location always comes from caseId
     * and urlMobile.
     */
    public PhotoFile getPhotoFile()
    {
        return new PhotoFile(getFolder(), getFileName());
    }

    public String getPhotoPath()
    {
        return getPhotoFile().getAbsolutePath();
    }

    public long getDate()
    {
        return date;
    }

    public Date getDateObject()
    {
        return DateUtils.getDate(date);
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    /**
     * Both titles format getDateObject, and so the stored date, through DateUtils; this one
     * includes the time, and getTitleShort shows only the day.
     */
    public String getTitle()
    {
        return DateUtils.formatDateUniversalDayTime(getDateObject());
    }

    public String getTitleShort()
    {
        return DateUtils.formatDateUniversalDay(getDateObject());
    }

    public String getDescriptionText()
    {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText)
    {
        this.descriptionText = descriptionText;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the reads in PhotoMedia(Parcel); decryptedBitmap is left out
        // on purpose.
        dest.writeInt(this.id);
        dest.writeString(this.caseId);
        dest.writeString(this.checkinId);
        dest.writeByte(this.isDownloaded ? (byte)1 : (byte)0);
        dest.writeByte(this.isEncrypted ? (byte)1 : (byte)0);
        dest.writeString(this.urlMobile);
        dest.writeString(this.descriptionText);
        dest.writeLong(this.date);
        // A null list is written as -1, and createTypedArrayList reads that back as null, so null
        // survives the round trip.
        dest.writeTypedList(this.annotations);
        dest.writeParcelable(this.annotationReferenceDimensions, flags);
    }

    protected PhotoMedia(Parcel in)
    {
        this.id = in.readInt();
        this.caseId = in.readString();
        this.checkinId = in.readString();
        this.isDownloaded = in.readByte() != 0;
        this.isEncrypted = in.readByte() != 0;
        this.urlMobile = in.readString();
        this.descriptionText = in.readString();
        this.date = in.readLong();
        this.annotations = in.createTypedArrayList(Annotation.CREATOR);
        // The class loader of AnnotationReferenceDimension lets the Parcel instantiate that type
        // when reading.
        this.annotationReferenceDimensions = in.readParcelable(
                AnnotationReferenceDimension.class.getClassLoader()
        );
    }

    public static final Creator<PhotoMedia> CREATOR = new Creator<PhotoMedia>()
    {
        @Override
        public PhotoMedia createFromParcel(Parcel source)
        {
            return new PhotoMedia(source);
        }

        @Override
        public PhotoMedia[] newArray(int size)
        {
            return new PhotoMedia[size];
        }
    };

    public boolean hasAnnotations()
    {
        // A null list and an empty list both count as having no annotations.
        return annotations != null && !annotations.isEmpty();
    }

    public Media convertPhotoMediaToMedia()
    {
        Media localMedia = new Media();
        // The id is the current time in milliseconds, so two conversions in the same millisecond
        // produce Media objects that are equal under Media.equals.
        localMedia.setId(System.currentTimeMillis());
        // url stays null on the new Media, so its getPhotoFile resolves through this absolute path
        // to the same file.
        localMedia.setFilePath(getPhotoPath());
        localMedia.setUserId(Utils.currentUser.getID());
        // Fails with NumberFormatException if caseId is null or not numeric, just as getFolder
        // does.
        localMedia.setCaseId(Long.valueOf(getCaseId()));
        localMedia.setType(Media.MediaType.PHOTO);
        localMedia.setDescriptionText(descriptionText);
        // The new Media gets a fresh sync token and starts unsynced and not ready to sync. It is
        // marked primary and dated now rather than with this photo's date. checkinId and
        // annotations are not copied.
        localMedia.generateSyncToken();
        localMedia.setIsSynced(false);
        localMedia.setIsReadyToSync(false);
        localMedia.setIsPrimary(true);
        localMedia.setDate(System.currentTimeMillis());
        return localMedia;
    }
}
