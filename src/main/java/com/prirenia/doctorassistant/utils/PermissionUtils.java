/*
 * Checks the storage and camera permissions the app needs and drives the request flow.
 * checkAndRequestMissingPermissions shows a DialogyRequestPermissions dialog when any are missing.
 * promptForPermissionsOrOpenSettings asks the system again or opens the app settings page, and
 * handleRequestPermissionsResult re-runs the check after the system answers. The static
 * permissionRequestInProgress flag keeps a second request flow from starting, and attempts counts
 * system prompts.
 */
package com.prirenia.doctorassistant.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.prirenia.doctorassistant.dialogs.DialogyRequestPermissions;

import java.util.ArrayList;

public class PermissionUtils {
    private static final String[] requiredDangerousPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    /**
     * Request code for the settings screen, kept apart from the code 1 passed to
     * requestPermissions.
     */
    public static final int REQUEST_PERMISSION_SETTING = 1027;
    public static final String TAG = "PermissionUtils";

    /**
     * Set when the dialog is shown and cleared when a result arrives or settings is opened;
     * volatile so other threads see the latest value.
     */
    public static volatile boolean permissionRequestInProgress;
    /**
     * Counts requestPermissions calls for the life of the process and is never reset here.
     */
    public static int attempts;

    /**
     * Below Android M, permissions are granted at install, so true is returned without asking the
     * system.
     */
    public static boolean isPermissionGranted(Activity context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission " + permission + " is granted");
                return true;
            } else {
                Log.v(TAG, "Permission " + permission + " is revoked");
                return false;
            }
        } else {
            Log.v(TAG, "Permission " + permission + " is granted upon installation");
            return true;
        }
    }

    public static ArrayList<String> getMissingPermissions(Activity context) {
        ArrayList<String> result = new ArrayList<>();

        for (String requiredDangerousPermission : requiredDangerousPermissions) {
            if (!isPermissionGranted(context, requiredDangerousPermission)) {
                result.add(requiredDangerousPermission);
            }
        }

        return result;
    }

    /**
     * Synchronized around the flag check so two concurrent callers cannot both show the dialog.
     * Returns true only when nothing is missing, and false whether a dialog was shown now or one
     * was already in progress.
     */
    public synchronized static boolean checkAndRequestMissingPermissions(Activity context) {
        ArrayList<String> missingPermissions = getMissingPermissions(context);
        if (missingPermissions.isEmpty()) {
            return true;
        }
        if (!permissionRequestInProgress) {
            permissionRequestInProgress = true;
            showRequestPermissionsDialog(context, missingPermissions);
        }
        return false;
    }

    /**
     * shouldShowRequestPermissionRationale is false both before a permission was ever asked and
     * after the user chose not to be asked again, so attempts > 0 separates those cases. The first
     * call always requests. Example: attempts 0 leads to a request and attempts becomes 1; if the
     * user then blocks the camera for good, the next call opens settings.
     */
    public static void promptForPermissionsOrOpenSettings(Activity activity) {
        ArrayList<String> missingPermissions = getMissingPermissions(activity);
        boolean openedSettings = false;
        for (String permission : missingPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                openedSettings = true;
            }
        }
        if (openedSettings && attempts > 0) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
            Toast.makeText(activity.getBaseContext(), "Go to Permissions to enable Camera, File, and Phone permissions", Toast.LENGTH_LONG).show();
            // Cleared here because no permission result callback follows the settings screen.
            permissionRequestInProgress = false;
        } else {
            attempts++;
            ActivityCompat.requestPermissions(activity,
                    missingPermissions.toArray(new String[0]),
                    1);
        }
    }

    /**
     * Ignores the result arrays and re-checks the real grant state, so a partial grant leads
     * straight into another dialog for what is still missing.
     */
    public static boolean handleRequestPermissionsResult(Activity context,
                                                         int requestCode,
                                                         String[] permissions,
                                                         int[] grantResults) {
        permissionRequestInProgress = false;
        return checkAndRequestMissingPermissions(context);
    }

    private static void showRequestPermissionsDialog(Activity context, ArrayList<String> missingPermissions) {
        DialogyRequestPermissions dialog = new DialogyRequestPermissions(context, missingPermissions);
        // A transparent window background so only the dialog's own layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
