/*
 * Untitled, non-cancelable dialog built from the dialog_request_permissions layout. Its OK button
 * closes it and hands the activity to PermissionUtils.promptForPermissionsOrOpenSettings.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.utils.PermissionUtils;

import java.util.ArrayList;

public class DialogyRequestPermissions extends Dialog {

    private Activity activity;
    private ArrayList<String> missingPermissions;

    public DialogyRequestPermissions(Activity activity, ArrayList<String> missingPermissions) {
        super(activity);
        this.activity = activity;
        this.missingPermissions = missingPermissions;
        // Back presses and outside taps do not close it, so OK is the only exit.
        setCancelable(false);
    }

    /**
     * Looks up the button in the content view, so it works only after setContentView, which is the
     * order onCreate uses.
     */
    public void init() {
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogyRequestPermissions.this.dismiss();
                PermissionUtils.promptForPermissionsOrOpenSettings(activity);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.slider_top_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_request_permissions);
        init();
    }
}
