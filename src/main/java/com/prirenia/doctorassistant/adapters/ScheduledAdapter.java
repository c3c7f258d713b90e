/*
 * List adapter that shows one row per ScheduledAction: its title followed by a colon, then its
 * check-in schedule description. Row views are reused through a ViewHolder kept in the view tag,
 * and a null list counts as empty.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.ScheduledAction;

import java.util.List;

public class ScheduledAdapter extends BaseAdapter {
    private Context context;
    private List<ScheduledAction> scheduleds;

    public ScheduledAdapter(List<ScheduledAction> scheduleds, Context context) {
        this.scheduleds = scheduleds;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows, so getItem and getView are never called for it.
        return scheduleds == null ? 0 : scheduleds.size();
    }

    @Override
    public ScheduledAction getItem(int position) {
        return scheduleds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position.
        return position;
    }

    private class ViewHolder {
        public TextView title;
        public TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        ViewHolder holder = null;
        // Inflates and caches the two TextViews only for a new row. A recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.adapter_scheduled, parent, false);
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.description = (TextView) rowView.findViewById(R.id.description);
            rowView.setTag(holder);
        }else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // Example: title "Photo" is shown as "Photo:".
        holder.title.setText(getItem(position).getTitle() + ":");
        holder.description.setText(getItem(position).getCheckinScheduleDescription());

        return rowView;
    }

}
