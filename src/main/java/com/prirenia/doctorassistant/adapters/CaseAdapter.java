/*
 * Binds a list of Case objects into RecyclerView rows built from item_case, each showing a title,
 * a subtitle, a last check-in line and an add-check-in button. The constructor loads the typeface
 * once and keeps the list and listener. onBindViewHolder then applies that typeface, colors the
 * button by CheckinUtils.canCreateCheckin, fills the status line through setLastCheckinText, and
 * sends row and button taps to the listener. The list is held by reference, so a caller that
 * changes it must notify the adapter.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CaseAdapter extends RecyclerView.Adapter<CaseAdapter.ViewHolder> {

    private Context context;

    private List<Case> cases;

    private CaseClickListener caseClickListener;

    private Typeface typeface;

    public CaseAdapter(Context context, List<Case> cases, CaseClickListener listener) {
        this.context = context;
        this.cases = cases;
        this.caseClickListener = listener;
        this.typeface = Utils.getFont(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_case, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so both anonymous click listeners below can capture the case bound to
        // this row.
        final Case aCase = this.cases.get(position);
        holder.tvCaseSubTitle.setTypeface(this.typeface);
        holder.tvCaseTitle.setTypeface(this.typeface);
        holder.tvLastCheckinTime.setTypeface(this.typeface);
        holder.tvAddCheckin.setTypeface(this.typeface);
        holder.tvCaseSubTitle.setText(aCase.getSubTitle());
        holder.tvCaseTitle.setText(aCase.getTitle());
        // Only the color depends on canCreateCheckin: the button's click listener is attached
        // either way, so taps still reach onCaseAddClick when it is gray.
        holder.tvAddCheckin.setBackgroundColor(ContextCompat.getColor(context, CheckinUtils.canCreateCheckin(aCase)? R.color.case_item_blue_color:android.R.color.darker_gray));

        this.setLastCheckinText(aCase, holder.tvLastCheckinTime);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps are then ignored.
                if (caseClickListener != null) {
                    caseClickListener.onCaseClick(aCase);
                }
            }
        });

        holder.tvAddCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caseClickListener != null) {
                    caseClickListener.onCaseAddClick(aCase);
                }

            }
        });

        // Sets the button label from getCheckinButtonText(true); it runs on every bind, so a
        // recycled row never keeps the previous case's label.
        getTimeCountDown(aCase, holder.tvAddCheckin);
    }

    /**
     * Picks one of three texts: the short sync status when some check-ins failed to sync; "no
     * check-ins" or a syncing count when the case has none; otherwise the last check-in time
     * followed by the sync status.
     */
    private void setLastCheckinText(Case aCase, TextView tvLastCheckinTime) {
        if (aCase.hasSyncFailedCheckins()) {
            tvLastCheckinTime.setText(Html.fromHtml(aCase.getSyncStatusShort()));
        } else {
            String syncingText = null;
            // A null or zero count leaves syncingText null. For example, 1 gives "1 check-in
            // syncing" and 3 gives "3 check-ins syncing".
            Integer count = aCase.getUnsyncedCheckinCount();
            if (count != null && count > 0) {
                syncingText = count.toString() + " check-in";
                if (count > 1) syncingText += "s";
                syncingText += " syncing";
            }

            if (!aCase.hasCheckins()) {
                if (syncingText == null)
                    tvLastCheckinTime.setText(context.getString(R.string.no_checkins));
                else
                    tvLastCheckinTime.setText(syncingText);
            } else {
                // Once the case has check-ins, syncingText is not shown; the sync status from
                // getSyncStatusShort takes its place.
                String lastCheckinText;

                long secondsFromDate;
                try {
                    // Any exception while reading the date is reported to Bugsnag as a warning,
                    // and -999 marks it so the "just now" test below fails.
                    secondsFromDate = (new Date().getTime() - aCase.getLastCheckinDateDate().getTime()) / 1000L;
                } catch (Exception e) {
                    e.printStackTrace();
                    Bugsnag.notify(e, Severity.WARNING);
                    secondsFromDate = -999L;
                }

                // The cutoff is 600 seconds, which is ten minutes. For example, 300 seconds gives
                // "just now", and 900 seconds falls through to the date check.
                boolean isCheckedinJustNow = secondsFromDate != -999L && secondsFromDate < 600L;

                if (isCheckedinJustNow) {
                    lastCheckinText = "Last check-in: " + context.getString(R.string.just_now);
                } else {
                    // Today counts as a match only when Utils.getDate returns text in this same
                    // "MMM d, yyyy" pattern in the default locale. A match shows just the time;
                    // otherwise only the date is shown.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
                    boolean checkedinToday = Utils.getDate(aCase.getLastCheckinDate()).equals(dateFormat.format(new Date()));
                    lastCheckinText = "Last check-in: ";
                    if (checkedinToday) {
                        lastCheckinText += Utils.getTimeAMPM(aCase.getLastCheckinDate());
                    } else {
                        lastCheckinText += Utils.getDate(aCase.getLastCheckinDate());
                    }
                }

                // The combined string is parsed as HTML, so markup in the sync status is rendered
                // rather than shown as text.
                tvLastCheckinTime.setText(Html.fromHtml(lastCheckinText + "  " + aCase.getSyncStatusShort()));
            }
        }
    }

    private void getTimeCountDown(Case aCase, TextView tvAddCheckin) {
        tvAddCheckin.setText(aCase.getCheckinButtonText(true));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty instead of throwing.
        return this.cases == null ? 0 : this.cases.size();
    }

    /**
     * Looks up the four TextViews once per inflated row, so rebinding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvCaseTitle, tvCaseSubTitle, tvLastCheckinTime, tvAddCheckin;

        public ViewHolder(View itemView) {
            super(itemView);
            tvCaseTitle = (TextView) itemView.findViewById(R.id.tv_case_title);
            tvCaseSubTitle = (TextView) itemView.findViewById(R.id.tv_case_sub_title);
            tvLastCheckinTime = (TextView) itemView.findViewById(R.id.tv_case_last_checkin_time);
            tvAddCheckin = (TextView) itemView.findViewById(R.id.tv_add_checkin);
        }
    }

    /**
     * Separates a tap on the whole row from a tap on the add-check-in button.
     */
    public interface CaseClickListener {
        void onCaseClick(Case aCase);
        void onCaseAddClick(Case aCase);
    }
}
