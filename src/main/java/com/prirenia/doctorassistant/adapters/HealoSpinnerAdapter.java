/*
 * Spinner adapter over a list of strings. Each row shows one string at 18sp in the app font. The
 * row's TextView is cached in a holder stored as the view tag, so styling happens only when a row
 * is first inflated. Ids are row positions and are reported as stable.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirenia.doctorassistant.utils.Utils;

import java.util.List;

public class HealoSpinnerAdapter extends ArrayAdapter<String> {
    private List<String> gender;
    private int resourceID;

    public HealoSpinnerAdapter(Context context, int resource, List<String> gender) {
        super(context, resource, gender);
        // Kept alongside the copy passed to super, because getCount and getItem read from this
        // field.
        this.gender = gender;
        resourceID = resource;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even when the list has no entries.
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return gender.size();
    }

    @Override
    public String getItem(int position) {
        return gender.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, which pairs with hasStableIds returning true.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SpinnerHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceID, parent, false);

            holder = new SpinnerHolder();
            // The resource passed to the constructor must contain a TextView with id
            // android.R.id.text1.
            holder.genderTextView = (TextView) convertView.findViewById(android.R.id.text1);

            // Size and font are set only when the view is inflated; reused views keep them, so
            // only the text changes on later calls.
            holder.genderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.genderTextView.setTypeface(Utils.getFont(getContext()));

            convertView.setTag(holder);

        } else {
            holder = (SpinnerHolder) convertView.getTag();
        }

        holder.genderTextView.setText(getItem(position));

        return convertView;
    }

    static class SpinnerHolder {

        TextView genderTextView;

    }

}
