package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.Utils;

// Generic Activity to handle DeepLinking as its the starting point.
// Pass it around to the right activity.
public class DeepLinkActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        // we don't want slide-down kind of transitions
        getWindow().getAttributes().windowAnimations = R.style.slider_right_left;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Assumes a data URI; an intent without one throws here.
        Uri data = getIntent().getData();
        ScheduledAction scheduled = new ScheduledAction(data.getHost(), data.getPath());
        // Host and path of the link become the scheduled action to run.
        scheduled.setStateRestore(true);

        // With no signed-in user the action is processed without a user id.
        if (Utils.currentUser != null)
            scheduled.setUserID(Utils.currentUser.getID());

        scheduled.process(this);
        // The activity always finishes: 5 seconds later if an error is showing, otherwise at once.
        if (scheduled.isErrorMessageDisplayed()) {
            // finish after 5 seconds while the error message is shown
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    finish();
                }
            }, 5000);

        } else {
            // we don't want slide-down kind of transitions
            overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
    }
}
