/*
 * List adapter that shows one row per Answer: the answer's name, a status line that is always
 * blank, and a row background that is light blue-gray when the answer is selected and white
 * otherwise. Selection is read from Answer.isSelected, and the adapter never changes it. Views are
 * reused through a holder stored in the row's tag, and a null list counts as empty.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.model.form.Answer;

import java.util.ArrayList;

public class SingleChoiceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Answer> answerList;

    public SingleChoiceAdapter(Context context, ArrayList<Answer> answerList) {
        this.context = context;
        this.answerList = answerList;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows, so getItem is never reached for it.
        return answerList == null ? 0 : answerList.size();
    }

    @Override
    public Answer getItem(int position) {
        return answerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHoder {
        private TextView answer;
        private TextView status;
        private View root;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ViewHoder hoder = null;

        // New rows inflate the layout and cache the three views. A recycled row gets them back
        // from its tag.
        if (convertView == null) {
            hoder = new ViewHoder();
            rowView = LayoutInflater.from(context).inflate(R.layout.item_sing_choise, parent, false);
            hoder.answer = (TextView) rowView.findViewById(R.id.answer);
            hoder.status = (TextView) rowView.findViewById(R.id.status);
            hoder.root = rowView.findViewById(R.id.root);
            rowView.setTag(hoder);
        }else {
            rowView = convertView;
            hoder = (ViewHoder) rowView.getTag();
        }

        hoder.answer.setText(getItem(position).getName());
        // The status is reset on every bind so a recycled row never shows leftover text.
        hoder.status.setText("");
        // Both branches set a color so a recycled row that was selected before loses its
        // highlight.
        if (getItem(position).isSelected()) {
            hoder.root.setBackgroundColor(context.getResources().getColor(R.color.blue_gray_light));
        } else {
            hoder.root.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        return rowView;
    }
}
