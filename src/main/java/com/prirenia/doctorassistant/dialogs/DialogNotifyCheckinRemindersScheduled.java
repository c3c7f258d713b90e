/*
 * Lists one or more scheduled check-in actions. When OK is tapped, it records for each case that
 * the notice was shown, inserts a schedule-accepted form, then schedules reminders once for all
 * cases and closes. The dialog cannot be cancelled, so among its own views OK is the only way to
 * close it. onCreate inflates the layout, init wires OK, and the same list backs the
 * ScheduledAdapter.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.ScheduledAdapter;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;

import java.util.Arrays;
import java.util.List;

public class DialogNotifyCheckinRemindersScheduled extends Dialog {

    private ListView listview;
    private HealoSQLiteHelper db;
    private List<ScheduledAction> scheduleds;

    public DialogNotifyCheckinRemindersScheduled(Context context, HealoSQLiteHelper db, ScheduledAction scheduled) {
        // Arrays.asList wraps the single action in a fixed-size list of one element, so this
        // constructor takes the same path as the list form.
        this(context, db, Arrays.asList(scheduled));
    }

    public DialogNotifyCheckinRemindersScheduled(Context context, HealoSQLiteHelper db, List<ScheduledAction> scheduleds) {
        super(context);
        this.db = db;
        this.scheduleds = scheduleds;
    }

    public void init() {
        listview = (ListView) findViewById(R.id.listview);
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Each case id is passed as a string. A case that appears twice is simply marked
              // twice. The server is told the patient has the schedule (a RemindersScheduled
              // form), and the patient's reminders are armed.
              for(ScheduledAction scheduled : scheduleds) {
                db.setCheckinRemindersScheduledNoticeShown(String.valueOf(scheduled.getCaseId()), true);
                FormHelper.insertScheduleAcceptedForm(db, scheduled.getCaseId());
              }
              // Scheduling runs after the loop, so every case has its flag and its form before
              // reminders are set.
              ScheduledCheckinsUtil.scheduleReminders(getContext(), db);
              dismiss();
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

        setCancelable(false);
        // Requested before setContentView, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notify_scheduled);

        // init must run before the adapter is set up, because init assigns listview.
        init();

        ScheduledAdapter adapter = new ScheduledAdapter(scheduleds, getContext());
        listview.setAdapter(adapter);
    }

};
