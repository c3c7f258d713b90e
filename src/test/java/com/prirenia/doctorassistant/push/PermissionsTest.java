/*
 * Checks that a first launch shows an explanation dialog, that confirming it requests the camera
 * and storage permissions, and that granting them closes the explanation without opening another
 * dialog. Both static request fields in PermissionUtils are reset first so that the launch makes
 * its request.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.dialogs.DialogyRequestPermissions;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** Camera and storage permissions. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void launchAsksForCameraAndStorage() {
        // A fresh process: no request made yet.
        PermissionUtils.permissionRequestInProgress = false;
        PermissionUtils.attempts = 0;
        HomeActivity home = AppFlow.launch();

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation instanceof DialogyRequestPermissions);
        explanation.findViewById(R.id.ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The permissions are compared as sets, so the order in which the app lists them does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)), new HashSet<>(Arrays.asList(request.requestedPermissions)));

        // The shadow application is granted the permissions before the callback is delivered, so
        // any permission check the activity makes afterwards also sees them as granted.
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every entry is PERMISSION_GRANTED, and the request code is the one the activity used, so
        // the activity handles the callback as its own full grant.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse(explanation.isShowing());
        // The latest dialog is still the explanation, so nothing replaced it after the grant.
        assertEquals(explanation, ShadowDialog.getLatestDialog());
    }
}
