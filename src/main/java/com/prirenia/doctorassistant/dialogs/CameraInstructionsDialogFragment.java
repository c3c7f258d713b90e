/*
 * Builds a plain alert dialog in the app's AlertDialogTheme with a title, a message and a single
 * button; getInstance returns a new fragment on each call, and the fragment holds no arguments or
 * state.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.prirenia.doctorassistant.R;

/**
 * Tells how to take the check-in photo; opened from the help icon on the camera screen.
 */
public class CameraInstructionsDialogFragment extends DialogFragment {
    public static final String TAG = "CameraInstructionsDialogFragment";

    public static CameraInstructionsDialogFragment getInstance() {
        return new CameraInstructionsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button is given no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.camera_instructions_title)
                .setMessage(R.string.camera_instructions_message)
                .setPositiveButton(R.string.got_it, null)
                .create();
    }
}
