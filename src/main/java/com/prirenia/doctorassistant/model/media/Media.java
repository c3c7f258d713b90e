/*
 * Parcelable record for one media item: its owning user and case, sync state and tokens,
 * description, date, and where the picture lives. getPhotoFile, getFolder and getFileName work out
 * the on-disk location. When url is set, the file sits in the case image folder of the current
 * user, under the folder and name taken from url. Otherwise it is filePath. Equality and hashing
 * use id alone. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.prirenia.doctorassistant.model.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.util.UUID;

public class Media implements Parcelable
{
    private long userId;
    private int number;
    private long caseId;
    private String checkinSyncToken;
    private boolean isPrimary;
    private boolean isSynced;
    private boolean isReadyToSync;
    private boolean isEncrypted;
    private String syncToken;
    private long id;
    private long date;
    private String descriptionText;
    /**
     * Defaults to PHOTO, but unparceling can set it to null when -1 was written.
     */
    private MediaType type = MediaType.PHOTO;
    private String filePath;
    private String url;

    public Media() {}

    public Media(String filePath, MediaType type)
    {
        this.filePath = filePath;
        this.type = type;
    }

    /**
     * Only the file resolved by getPhotoFile is removed, and the result of delete is ignored. With
     * both url and filePath null, building the PhotoFile throws NullPointerException.
     */
    public void deleteFiles()
    {
        File imageFile = getPhotoFile();
        if (imageFile.exists())
        {
            imageFile.delete();
        }
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public long getCaseId()
    {
        return caseId;
    }

    public void setCaseId(long caseId)
    {
        this.caseId = caseId;
    }

    public String getCheckinSyncToken()
    {
        return checkinSyncToken;
    }

    public void setCheckinSyncToken(String checkinSyncToken)
    {
        this.checkinSyncToken = checkinSyncToken;
    }

    /**
     * getIsPrimary/isPrimary and the matching setters read and write the same field, and the sync
     * flags below are paired the same way, so either name can be used.
     */
    public boolean getIsPrimary()
    {
        return isPrimary;
    }

    public void setIsPrimary(boolean isPrimary)
    {
        this.isPrimary = isPrimary;
    }

    public boolean getIsSynced()
    {
        return isSynced;
    }

    public void setIsSynced(boolean isSynced)
    {
        this.isSynced = isSynced;
    }

    public boolean getIsReadyToSync()
    {
        return isReadyToSync;
    }

    public void setIsReadyToSync(boolean isReadyToSync)
    {
        this.isReadyToSync = isReadyToSync;
    }

    public String getSyncToken()
    {
        return syncToken;
    }

    public void setSyncToken(String syncToken)
    {
        this.syncToken = syncToken;
    }

    /**
     * Each call replaces any earlier token with a new random UUID string.
     */
    public void generateSyncToken()
    {
        setSyncToken(UUID.randomUUID()
                         .toString());
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public String getDescriptionText()
    {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText)
    {
        this.descriptionText = descriptionText;
    }

    public MediaType getType()
    {
        return type;
    }

    public void setType(MediaType type)
    {
        this.type = type;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public boolean isPrimary()
    {
        return isPrimary;
    }

    public void setPrimary(boolean primary)
    {
        isPrimary = primary;
    }

    public boolean isSynced()
    {
        return isSynced;
    }

    public void setSynced(boolean synced)
    {
        isSynced = synced;
    }

    public boolean isReadyToSync()
    {
        return isReadyToSync;
    }

    public void setReadyToSync(boolean readyToSync)
    {
        isReadyToSync = readyToSync;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isEncrypted()
    {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted)
    {
        isEncrypted = encrypted;
    }

    /**
     * A non-null url takes priority; filePath is used only when url is null.
     */
    public PhotoFile getPhotoFile()
    {
        if (url != null)
        {
            return new PhotoFile(getFolder(), getFileName());
        }
        else
        {
            return new PhotoFile(filePath);
        }
    }

    /**
     * The name comes from url, not filePath; getPhotoFile only calls this when url is non-null.
     */
    public String getFileName()
    {
        return FileUtils.getFileNameFromPath(url);
    }

    /**
     * With url set, the case folder path and the folder part of url are joined by plain string
     * concatenation, so no separator is added between them; Utils.currentUser must be non-null.
     * Without url, this returns the file at filePath itself, not its parent.
     */
    public File getFolder()
    {
        if (url != null)
        {
            return new File(FileUtils.createCaseImageFolder(caseId, Utils.currentUser.getID())
                                  .getPath() + FileUtils.getFileFolderFromPath(url));
        }
        else
        {
            return new File(filePath);
        }
    }

    public String getPhotoPath()
    {
        return getPhotoFile().getAbsolutePath();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Media media = (Media)o;
        // Two Media objects with the same id are equal even when their paths, tokens or flags
        // differ.
        return id == media.id;
    }

    @Override
    public int hashCode()
    {
        // Folds the upper 32 bits into the lower ones; for example id 0x1_00000002 gives 1 ^ 2 =
        // 3.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes here must match the reads in Media(Parcel) exactly, because Parcel
        // values carry no names.
        dest.writeLong(this.userId);
        dest.writeInt(this.number);
        dest.writeLong(this.caseId);
        dest.writeString(this.checkinSyncToken);
        // Each boolean is written as one byte, 1 or 0, and read back as "not 0".
        dest.writeByte(this.isPrimary ? (byte)1 : (byte)0);
        dest.writeByte(this.isSynced ? (byte)1 : (byte)0);
        dest.writeByte(this.isReadyToSync ? (byte)1 : (byte)0);
        dest.writeByte(this.isEncrypted ? (byte)1 : (byte)0);
        dest.writeString(this.syncToken);
        dest.writeLong(this.id);
        dest.writeLong(this.date);
        dest.writeString(this.descriptionText);
        // The enum is stored by ordinal, with -1 for null; PHOTO is written as 0, so reordering
        // the enum constants would change how stored values are read back.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.filePath);
        dest.writeString(this.url);
    }

    protected Media(Parcel in)
    {
        this.userId = in.readLong();
        this.number = in.readInt();
        this.caseId = in.readLong();
        this.checkinSyncToken = in.readString();
        this.isPrimary = in.readByte() != 0;
        this.isSynced = in.readByte() != 0;
        this.isReadyToSync = in.readByte() != 0;
        this.isEncrypted = in.readByte() != 0;
        this.syncToken = in.readString();
        this.id = in.readLong();
        this.date = in.readLong();
        this.descriptionText = in.readString();
        int tmpType = in.readInt();
        // -1 restores null; any other value indexes MediaType.values(), and an out-of-range value
        // throws ArrayIndexOutOfBoundsException.
        this.type = tmpType == -1 ? null : MediaType.values()[tmpType];
        this.filePath = in.readString();
        this.url = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild Media objects from a Parcel and to allocate arrays of
     * them.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>()
    {
        @Override
        public Media createFromParcel(Parcel source)
        {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size)
        {
            return new Media[size];
        }
    };

    public enum MediaType
    {
        PHOTO
    }
}
