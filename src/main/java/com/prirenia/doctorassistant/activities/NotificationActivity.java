package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.Utils;

public class NotificationActivity extends Activity {

    /**
     * The window animation is reassigned on every start, after super.onStart().
     */
    @Override
    protected void onStart() {
        super.onStart();
        //hack to modify the animation....
        getWindow().getAttributes().windowAnimations = R.style.slider_right_left;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The launching intent must carry extras holding a ScheduledAction under
        // "SCHEDULED_ACTION".
        ScheduledAction scheduledAction = (ScheduledAction) getIntent().getExtras().getSerializable("SCHEDULED_ACTION");
        // With no current user the action is stored for after login and the home screen is
        // started. Otherwise it is carried out at once from the screen below, as a deep link is
        // (a stored action would wait: the patient list replays them only after login), and this
        // activity closes with a slide transition.
        if(Utils.currentUser == null) {
            Log.d("AlarmReceive", "App dead / session null");
            StateManager.getInstance().saveNotificationAction(scheduledAction);
            Utils.startHomeActivity(this);
        } else {
            scheduledAction.process(this);
            finish();
            overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
        }
    }
}
