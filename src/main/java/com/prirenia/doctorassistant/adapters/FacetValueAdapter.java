/*
 * Adapts a list of FacetValue objects for a spinner, showing each one's name in the app font at
 * 18sp in both the closed view and the dropdown. Both view methods inflate the layout resource
 * given to the constructor, which is simple_spinner_item by default. They find android.R.id.text1
 * in it and keep that view in a SpinnerHolder tag so recycled rows skip the lookup. Entries whose
 * name equals the any_string resource are grey and all others use the enabled color. The count and
 * items are read from the same list that the superclass holds.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.FacetValue;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;

public class FacetValueAdapter extends ArrayAdapter<FacetValue> {

    private ArrayList<FacetValue> facetValues;
    private int resourceId;

    public FacetValueAdapter(Context context, ArrayList<FacetValue> objects) {
        // Delegates to the three-argument constructor with the platform's simple spinner item
        // layout.
        this(context, android.R.layout.simple_spinner_item, objects);
        this.facetValues = objects;
    }

    public FacetValueAdapter(Context context, int textViewResourceId, ArrayList<FacetValue> objects) {
        super(context, textViewResourceId, objects);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resourceId = textViewResourceId;
        this.facetValues = objects;
    }

    /**
     * Items come from the facetValues field, which the constructors set.
     */
    @Override
    public FacetValue getItem(int position) {
        return facetValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return facetValues.size();
    }

    @Override
    public boolean isEmpty() {
        return facetValues.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SpinnerHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceId, parent, false);
            holder = new SpinnerHolder();
            // Whatever layout is passed in must contain a TextView with the id android.R.id.text1,
            // or the calls that follow throw.
            holder.facetValueTextView = (TextView) view.findViewById(android.R.id.text1);
            holder.facetValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            holder.facetValueTextView.setTypeface(Utils.getFont(getContext()));
            view.setTag(holder);
        } else {
            holder = (SpinnerHolder) view.getTag();
        }

        holder.facetValueTextView.setText(getItem(position).getName());

        // Both branches set a color, so a recycled view never keeps the previous entry's color.
        if (getItem(position).getName().equals(getContext().getResources().getString(R.string.any_string))){
            holder.facetValueTextView.setTextColor(getContext().getResources().getColor(R.color.grey));
        }
        else {
            holder.facetValueTextView.setTextColor(getContext().getResources().getColor(R.color.enabled_color));
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SpinnerHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceId, parent, false);
            holder = new SpinnerHolder();
            holder.facetValueTextView = (TextView) view.findViewById(android.R.id.text1);
            holder.facetValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            holder.facetValueTextView.setTypeface(Utils.getFont(getContext()));
            view.setTag(holder);
        } else {
            holder = (SpinnerHolder) view.getTag();
        }

        // setPadding takes raw pixels, so this spacing does not scale with screen density. Only
        // dropdown rows get it.
        holder.facetValueTextView.setPadding(20, 10, 5, 10);
        holder.facetValueTextView.setText(getItem(position).getName());
        if (getItem(position).getName().equals(getContext().getResources().getString(R.string.any_string))){
            holder.facetValueTextView.setTextColor(getContext().getResources().getColor(R.color.grey));
        }
        else {
            holder.facetValueTextView.setTextColor(getContext().getResources().getColor(R.color.enabled_color));
        }
        return view;
    }


    /**
     * Holds the one text view found in the inflated layout, so recycled rows skip findViewById.
     */
    static class SpinnerHolder {
        TextView facetValueTextView;
    }


}
