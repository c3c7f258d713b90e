/*
 * Shows a case's notes in a ListView using three row layouts chosen by note type: "message" notes
 * become chat bubbles, "state_change" notes become status headers, and any other type becomes a
 * date row. getItemViewType decides both which layout getView inflates and which holder class it
 * reads back from a recycled view's tag. Through isEnabled, only message rows can be selected. A
 * message whose author id equals the id given to the constructor is labeled "You" and aligned to
 * the end; every other message shows its author's name and is aligned to the start.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;

public class CaseNotesListAdapter extends ArrayAdapter<CaseNote> {

    private ArrayList<CaseNote> caseNotesList;

    private final static int TYPE_HEADER = 0;
    private final static int TYPE_BODY = 1;
    private final static int TYPE_DATE = 2;
    /**
     * ListView keeps a separate recycle pool for each type, so getItemViewType must return only
     * values from 0 to 2.
     */
    private final static int TYPE_COUNT = 3; // total number of different layout types
    /**
     * Compared with each message's getUserID to decide which side its bubble goes on.
     */
    private long userID;

    public CaseNotesListAdapter(Context context, ArrayList<CaseNote> objects, long userID) {
        super(context, 0, objects);
        caseNotesList = objects;
        this.userID = userID;
    }

    @Override
    public int getCount() {
        // Reads the same list given to the superclass, so changes made through either one show up
        // here.
        return caseNotesList.size();
    }

    @Override
    public CaseNote getItem(int position) {
        return caseNotesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // getNoteType must not be null here, because equals is called on it. For example,
        // "message" maps to TYPE_BODY, "state_change" to TYPE_HEADER, and anything else to
        // TYPE_DATE.
        String noteType = caseNotesList.get(position).getNoteType();
        if(noteType.equals("message")) {
            return TYPE_BODY;
        } else if(noteType.equals("state_change")) {
            return TYPE_HEADER;
        } else {
            return TYPE_DATE;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header and date rows return false, so the list ignores taps on them.
        return getItemViewType(position) == TYPE_BODY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;

        CaseNoteHeaderViewHolder headerViewHolder = null;
        CaseNoteBodyViewHolder bodyViewHolder = null;
        CaseNoteDateViewHolder dateViewHolder = null;

        // A new row gets the holder for its type, sets the font once, and stores the holder in the
        // view's tag for later reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type) {
                case TYPE_HEADER:
                    headerViewHolder = new CaseNoteHeaderViewHolder();
                    view = inflater.inflate(R.layout.list_view_case_notes_header, parent, false);
                    headerViewHolder.statusTextView = (TextView) view.findViewById(R.id.textViewStatus);
                    headerViewHolder.statusTextView.setTypeface(Utils.getFont(getContext()));
                    view.setTag(headerViewHolder);
                    break;

                case TYPE_BODY:
                    bodyViewHolder = new CaseNoteBodyViewHolder();
                    view = inflater.inflate(R.layout.list_view_case_notes_body, parent, false);
                    bodyViewHolder.messageTextView = (TextView) view.findViewById(R.id.textViewMessage);
                    bodyViewHolder.timeTextView = (TextView) view.findViewById(R.id.textViewTime);
                    bodyViewHolder.nameTextView = (TextView) view.findViewById(R.id.tv_name);
                    bodyViewHolder.messageLinearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMessageContainer);
                    bodyViewHolder.messageTextView.setTypeface(Utils.getFont(getContext()));
                    bodyViewHolder.timeTextView.setTypeface(Utils.getFont(getContext()));
                    bodyViewHolder.nameTextView.setTypeface(Utils.getFont(getContext()));
                    view.setTag(bodyViewHolder);
                    break;

                case TYPE_DATE:
                    dateViewHolder = new CaseNoteDateViewHolder();
                    view = inflater.inflate(R.layout.list_view_case_notes_date, parent, false);
                    dateViewHolder.dateTextView = (TextView) view.findViewById(R.id.textViewDate);
                    dateViewHolder.dateTextView.setTypeface(Utils.getFont(getContext()));
                    view.setTag(dateViewHolder);
                    break;
            }
        } else {
            // A recycled view comes from the pool for the same type, so casting its tag to that
            // type's holder matches what was stored at inflation.
            switch (type) {
                case TYPE_HEADER:
                    headerViewHolder = (CaseNoteHeaderViewHolder) view.getTag();
                    break;

                case TYPE_BODY:
                    bodyViewHolder = (CaseNoteBodyViewHolder) view.getTag();
                    break;

                case TYPE_DATE:
                    dateViewHolder = (CaseNoteDateViewHolder) view.getTag();
                    break;
            }
        }

        // Body rows show this value as a time of day, while date rows show the raw string
        // unchanged.
        String dateCreated = getItem(position).getDateCreated();

        switch (type) {
            case TYPE_HEADER:
                headerViewHolder.statusTextView.setText(getItem(position).getDisplayText());
                break;

            case TYPE_BODY:
                String time = Utils.getTimeAMPM(dateCreated);
                String body = getItem(position).getBody();
                bodyViewHolder.messageTextView.setText(body);
                bodyViewHolder.timeTextView.setText(time);
                // getUser must not be null for message notes; the name is built even when the row
                // ends up labeled "You".
                String name = getItem(position).getUser().getFirstName() + " " + getItem(position).getUser().getLastName();

                // These casts need both views to sit inside LinearLayouts in
                // list_view_case_notes_body.
                LinearLayout.LayoutParams messageContainerLp = (LinearLayout.LayoutParams) bodyViewHolder.messageLinearLayout.getLayoutParams();
                LinearLayout.LayoutParams timeTextViewLp = (LinearLayout.LayoutParams) bodyViewHolder.timeTextView.getLayoutParams();

                // Both branches set the label, color, bubble background and gravity, so a recycled
                // row never keeps the other side's look.
                if (getItem(position).getUserID() == userID) {
                    bodyViewHolder.nameTextView.setText("You");
                    bodyViewHolder.nameTextView.setTextColor(Color.parseColor("#C69A00"));
                    bodyViewHolder.messageLinearLayout.setBackgroundResource(R.drawable.bubble_receiver);

                    messageContainerLp.gravity = Gravity.END;
                    timeTextViewLp.gravity = Gravity.END;

                    // Setting the layout params again, after changing gravity, makes the view lay
                    // itself out with the new alignment.
                    bodyViewHolder.messageLinearLayout.setLayoutParams(messageContainerLp);
                    bodyViewHolder.timeTextView.setLayoutParams(timeTextViewLp);

                } else {
                    bodyViewHolder.nameTextView.setText(name);
                    bodyViewHolder.nameTextView.setTextColor(Color.parseColor("#00C6A3"));
                    bodyViewHolder.messageLinearLayout.setBackgroundResource(R.drawable.bubble_sender);

                    messageContainerLp.gravity = Gravity.START;
                    timeTextViewLp.gravity = Gravity.START;

                    bodyViewHolder.messageLinearLayout.setLayoutParams(messageContainerLp);
                    bodyViewHolder.timeTextView.setLayoutParams(timeTextViewLp);
                }
                break;

            case TYPE_DATE:
                dateViewHolder.dateTextView.setText(dateCreated);
                break;
        }

        return view;
    }

    static class CaseNoteHeaderViewHolder {
        TextView statusTextView;
    }

    static class CaseNoteBodyViewHolder {
        TextView messageTextView;
        TextView timeTextView;
        TextView nameTextView;
        LinearLayout messageLinearLayout;
    }

    static class CaseNoteDateViewHolder {
        TextView dateTextView;
    }

}
