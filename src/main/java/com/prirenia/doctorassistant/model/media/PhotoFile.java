package com.prirenia.doctorassistant.model.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.errors.PhotoFileMaxValidationFailuresError;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Photo file with two sidecars beside it: <path>.validated marks the last successful check, and
 * <path>.validation-fails holds the failure count as one 4-byte int.
 */
public class PhotoFile extends File
{
    /**
     * Once 10 failures are recorded, validation is skipped and the photo is reported valid.
     */
    private final int MAX_VALIDATION_FAILURES = 10;
    /**
     * Sidecar File objects are created on first use and then reused.
     */
    private File mValidityFile = null;
    private File mFailedValidationFile = null;

    /**
     * Creates a new {@code PhotoFile} instance by converting the given
     * pathname string into an abstract pathname.
     * <p>
     * If the given string is the empty string, then the result is the empty
     * abstract pathname.
     *
     * @param path A pathname string
     * @throws NullPointerException If the {@code pathname} argument is {@code null}
     */
    public PhotoFile(String path)
    {
        super(path);
    }

    /**
     * Creates a new {@code PhotoFile} instance from a parent pathname string
     * and a child pathname string.
     * <p>
     * If {@code parent} is {@code null} then the new {@code File}
     * instance is created as if by invoking the single-argument {@code File}
     * constructor on the given {@code child} pathname string.
     * <p>
     * Otherwise the {@code parent} pathname string is taken to denote
     * a directory, and the {@code child} pathname string is taken to
     * denote either a directory or a file.  If the {@code child} pathname
     * string is absolute then it is converted into a relative pathname in
     * a system-dependent way.  If {@code parent} is the empty string then
     * the new {@code File} instance is created by converting
     * {@code child} into an abstract pathname and resolving the result
     * against a system-dependent default directory.  Otherwise each pathname
     * string is converted into an abstract pathname and the child abstract
     * pathname is resolved against the parent.
     *
     * @param parent The parent pathname string
     * @param child  The child pathname string
     * @throws NullPointerException If {@code child} is {@code null}
     */
    public PhotoFile(File parent, String child)
    {
        super(parent, child);
    }

    public void clearFileDownloaderTempFile()
    {
        // Deletes <path>.tmp if present; a failed delete is ignored.
        File tempFile = new File(getPath() + ".tmp");
        if (tempFile.exists())
        {
            tempFile.delete();
        }
    }

    public boolean isValid()
    {
        return isValid(true);
    }

    /**
     * The check order matters. A missing file is invalid. A marker at least as new as the photo
     * means valid without decrypting. The failure cap means valid. A readable plain JPEG is
     * invalid. Otherwise the photo is decrypted and its trailing bytes are checked.
     */
    public boolean isValid(boolean incrementFailures)
    {
        if (!exists())
        {
            return false;
        }
        // Rewriting the photo after validation makes it newer than the marker, which forces a full
        // re-check.
        if (validityFile().exists() && validityFile().lastModified() >= lastModified())
        {
            return true;
        }
        if (shouldSkipValidation())
        {
            Bugsnag.notify(new PhotoFileMaxValidationFailuresError(this),
                           Severity.WARNING);
            return true;
        }
        // A photo that already decodes as a JPEG is unencrypted on disk and counts as a failure.
        if (isDecryptedJpeg())
        {
            // Passing false lets callers probe without using up the failure budget.
            if (incrementFailures)
            {
                incrementValidationFailures();
            }
            return false;
        }
        try
        {
            if (!Utils.jpegLastByesAreValid(Utils.decryptFile(this)))
            {
                if (incrementFailures)
                {
                    incrementValidationFailures();
                }
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (incrementFailures)
            {
                incrementValidationFailures();
            }
            return false;
        }
        // This is the only path that writes the marker, and it also resets the failure count.
        markValid();
        return true;
    }

    public boolean isDecryptedJpeg()
    {
        return Utils.jpegIsValid(this);
    }

    public boolean encrypt()
    {
        try
        {
            Utils.encryptFile(this);
            Log.d("PhotoFile", "encrypted photo: " + getName());
        }
        catch (Exception e)
        {
            Log.d("PhotoFile", "FAILED encrypting photo: " + getName());
            e.printStackTrace();
            return false;
        }
        // The result is isValid(), so a bad encryption also adds one recorded failure.
        return isValid();
    }

    private byte[] getDecryptedBytes() throws Exception
    {
        return Utils.decryptFile(this);
    }

    public Bitmap getDecryptedBitmap() throws Exception
    {
        byte[] bytes = getDecryptedBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private boolean shouldSkipValidation()
    {
        if (failedValidationCount() >= MAX_VALIDATION_FAILURES)
        {
            // Twelve hours after the last failure was written, the counter file is deleted. This
            // call still skips, and the next call validates normally.
            if (System.currentTimeMillis() - failedValidationFile().lastModified() >
                    TimeUnit.HOURS.toMillis(12))
            {
                clearValidationFailures();
            }
            return true;
        }
        return false;
    }

    private void clearValidationFailures()
    {
        if (failedValidationFile().exists())
        {
            failedValidationFile().delete();
        }
    }

    private File failedValidationFile()
    {
        if (mFailedValidationFile != null)
        {
            return mFailedValidationFile;
        }
        String validationFilePath = getPath() + ".validation-fails";
        mFailedValidationFile = new File(validationFilePath);
        return mFailedValidationFile;
    }

    private int failedValidationCount()
    {
        try
        {
            // length() is 0 for a missing file as well as an empty one, and both mean zero
            // failures.
            if (failedValidationFile().length() == 0)
            {
                return 0;
            }
            else
            {
                try (DataInputStream dataInputStream =
                             new DataInputStream(new FileInputStream(failedValidationFile())))
                {
                    return dataInputStream.readInt();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // shouldn't be possible, since we check all the exists()
            return 0;
        }
        catch (IOException e)
        {
            // An unreadable counter counts as zero failures.
            return 0;
        }
    }

    /**
     * Returns the count it tried to store, even if the write failed.
     */
    private int incrementValidationFailures()
    {
        if (!failedValidationFile().exists())
        {
            try
            {
                failedValidationFile().createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        int failureCount = 0;
        try
        {
            failureCount = failedValidationCount() + 1;
            // Opening without append truncates the file, so it always holds exactly one int.
            try (FileOutputStream fileOutputStream =
                         new FileOutputStream(failedValidationFile());
                 DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream))
            {
                dataOutputStream.writeInt(failureCount);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return failureCount;
    }

    private void markValid()
    {
        try
        {
            if (!validityFile().exists())
            {
                validityFile().createNewFile();
            }
            // The timestamp is set to now so the marker is at least as new as the photo for the
            // check at 717.
            validityFile().setLastModified(System.currentTimeMillis());
            clearValidationFailures();
        }
        catch (Exception e)
        {
            // A failed marker update does not change the result; the next call simply
            // re-validates.
            Bugsnag.notify(e, Severity.WARNING);
            Log.d("PhotoFile", "FAILED updating validity file: " + getName());
            e.printStackTrace();
        }
    }

    private File validityFile()
    {
        if (mValidityFile != null)
        {
            return mValidityFile;
        }
        mValidityFile = new File(getPath() + ".validated");
        return mValidityFile;
    }
}
