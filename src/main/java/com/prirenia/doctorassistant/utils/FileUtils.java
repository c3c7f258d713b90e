/*
 * Maps users, cases and check-ins to folders under a "Parable" root. It prefers external storage
 * when mounted and otherwise uses the app's internal files directory. It also creates, renames and
 * deletes those folders. Paths nest as users/user_<id>/cases/case_<id>/images[/<sub>]. When a
 * directory cannot be created the methods return null, so callers must null-check.
 */
package com.prirenia.doctorassistant.utils;

import android.os.Environment;
import android.util.Log;

import com.prirenia.doctorassistant.HealogramApplication;

import java.io.File;

public class FileUtils {


    /**
     * Creates the case folder if it is missing, through the two-argument getAppUserFolder.
     */
    private static File getCaseFolder(long caseID, long userID) {
        return getAppUserFolder(userID, "cases/case_" + caseID);
    }

    /**
     * Returns null for a null filename or when the folder cannot be made. Note the argument order:
     * case id first. Example: user 7, case 3, "a.jpg" gives
     * <root>/Parable/users/user_7/cases/case_3/images/mobile/a.jpg, and the images/mobile folder
     * is created on the way.
     */
    public static File getCheckInPhoto(long userId, long caseId, String filename) {
        File imgFile = null;
        if (filename != null) {
            File folder = createCaseImageFolder(caseId, userId, "mobile");
            if (folder != null) {
                imgFile = new File(folder.getPath() + File.separator + filename);
            }
        }
        return imgFile;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The root is chosen again on every call, so if the mount state changes between calls, the
     * same logical folder can resolve to a different place. With create false the File is returned
     * even when it does not exist; null is possible only when creation fails.
     */
    private static File getAppFolder(String subFolder, boolean create) {
        String path;
        File file;
        if (isExternalStorageWritable()) { // we try to use SD Card first
            path = Environment.getExternalStorageDirectory()
                    + File.separator + "Parable" + File.separator
                    + subFolder;
            file = new File(path);
        } else {
            //use app internal storage
            path = HealogramApplication.context.getFilesDir().toString() + File.separator
                    + "Parable" + File.separator
                    + subFolder;
            file = new File(path);
        }
        if (!file.exists() && create) {
            if (!file.mkdirs()) { // mkdirs can return false even if the directory exists, so check again before failing
                if (!file.exists()) {
                    Log.d("Parable", "Failed to create directory " + path);
                    Utils.logBreadcrumb("Failed to create directory " + path);
                    return null;
                }
            }
        }
        return file;
    }

    /**
     * A null child path yields the case folder itself.
     */
    private static File getAppCaseFolder(Long userID, String caseID, String childFolderPath, boolean create) {
        String sanitizedCaseID = "case_" + caseID;
        String subFolder = "cases" + File.separator + sanitizedCaseID;
        if (childFolderPath != null) {
            subFolder += File.separator + childFolderPath;
        }
        return getAppUserFolder(userID, subFolder, create);
    }

    /**
     * Neither path is created. If the old folder is missing, renameTo returns false and that
     * result is ignored.
     */
    public static void renameFolderCase(String caseIDOld, String caseIDNew, Long userID) {
        File folderCaseOld = FileUtils.getAppCaseFolder(userID, caseIDOld, null, false);
        File folderCaseNew = FileUtils.getAppCaseFolder(userID, caseIDNew, null, false);
        folderCaseOld.renameTo(folderCaseNew);
    }

    /**
     * Ensures <case>/images exists and returns it.
     */
    public static File createCaseImageFolder(long case_id, long user_id) {
        return createCaseImageFolder(case_id, user_id, null);
    }

    /**
     * The third argument becomes a subfolder below images; getCheckInPhoto passes "mobile".
     */
    private static File createCaseImageFolder(long case_id, long user_id, String checkinID) {
        String subFolder = "images";
        if (checkinID != null) {
            subFolder += File.separator + checkinID;
        }
        return getAppCaseFolder(user_id, String.valueOf(case_id), subFolder, true);
    }

    private static File getAppUserFolder(Long userID, String childFolderPath) {
        return getAppUserFolder(userID, childFolderPath, true);
    }

    /**
     * Prefixes users/user_<id>; a null userID concatenates as "user_null".
     */
    public static File getAppUserFolder(Long userID, String childFolderPath, boolean create) {
        return getAppFolder("users/user_" + userID + File.separator + childFolderPath, create);
    }

    /**
     * Splits on '/' only. Without one, lastIndexOf returns -1, so +1 gives index 0 and the whole
     * string comes back.
     */
    public static String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Without a '/', lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String getFileFolderFromPath(String path) {
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static void deleteCaseFolder(long caseID, long userID) {
        // This lookup creates the folder if it is absent, so null means creation failed, not that
        // nothing was there.
        File folder = getCaseFolder(caseID, userID);
        if (folder != null) {
            deleteDir(folder);
        }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries;
     * the results of delete are ignored.
     */
    private static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
