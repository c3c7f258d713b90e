/*
 * Backs up and restores the Realm database file of the user held in Utils.currentUser, using a
 * copy kept in that user's app folder. backup writes a copy of the default-configuration Realm
 * there, and isBackupExists checks for that copy. restore copies the backup's bytes over the
 * user's internal default.realm. RealmUtils.updateCurrentConfiguration calls restore only when
 * that internal file is missing.
 */
package com.prirenia.doctorassistant.db.realm;

import android.util.Log;

import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RealmMigration {

    public static void backup() {
        Realm app_realm = Realm.getInstance(Realm.getDefaultConfiguration());

        Log.d(RealmUtils.TAG_TEST, "Backup. Realm DB Path = " + app_realm.getPath());
        File output_file = getRealmDbBackupFile();

        // Any earlier backup is removed first, because writeCopyTo does not write over an existing
        // file.
        output_file.delete();

        output_file.getParentFile().mkdirs();
        app_realm.writeCopyTo(output_file);
        app_realm.close();
        Log.d(RealmUtils.TAG_TEST, "Backup. File exported to Path: " + output_file.getAbsolutePath());
    }

    public static boolean isBackupExists() {
        boolean isBackupExists = getRealmDbBackupFile().exists();
        Log.d(RealmUtils.TAG_TEST, "Restore. isBackupExists " + isBackupExists);
        return isBackupExists;
    }

    public static void restore() {
        File backupFile = getRealmDbBackupFile();

        Log.d(RealmUtils.TAG_TEST, "Restore. backupFile = " + backupFile.getAbsolutePath());
        try {
            // The target is the per-user Realm file, so no Realm instance should be open on it
            // yet; updateCurrentConfiguration calls restore before it writes anything to the new
            // default.
            File realmFileToChange = new File(RealmUtils.getInternalRealmPath(), RealmUtils.REALM_FILE_NAME);
            FileInputStream backupFileInputStream = new FileInputStream(backupFile);
            Log.d(RealmUtils.TAG_TEST, "Restore. Delete original file:" + realmFileToChange.delete());
            FileOutputStream fromFileOutputStream = new FileOutputStream(realmFileToChange);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // bytes read; for example, a 2500-byte file goes out as 1024, 1024 and then 452 bytes.
            while ((length = backupFileInputStream.read(buffer)) > 0) {
                fromFileOutputStream.write(buffer, 0, length);
            }
            fromFileOutputStream.close();
            backupFileInputStream.close();

            Log.d(RealmUtils.TAG_TEST, "Restore. Done restoredFile = " + realmFileToChange.getAbsolutePath());
        } catch (IOException e) {
            Log.d(RealmUtils.TAG_TEST, "Restore. Failed");
            e.printStackTrace();
        }
    }

    /**
     * The backup location depends on Utils.currentUser, so each user has a separate backup and
     * currentUser must be set before any method here is called.
     */
    private static File getRealmDbBackupFile() {
        return FileUtils.getAppUserFolder(Utils.currentUser.getID(), RealmUtils.REALM_FILE_NAME, false);
    }

}
