/*
 * Lists the answer choices for one form field and shows which of them the saved form response
 * already holds. At construction, mergeFormResponseAndAnswers copies the selection and body text
 * from matching response components onto the FormFieldAnswer objects, changing the caller's list
 * in place. getView shades selected rows, adds the body or a "(specify)" hint, and labels answers
 * found in the field's last response. Every notifyDataSetChanged call also tells the hosting
 * FormActivity whether an optional field now has any selection, so for optional fields the Context
 * must be a FormActivity.
 */
package com.prirenia.doctorassistant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.FormActivity;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormFieldResponseComponent;
import com.prirenia.doctorassistant.model.form.FormResponse;

import java.util.ArrayList;
import java.util.List;

public class ChoiceListAdapterForForm extends BaseAdapter {

    private Context context;
    private FormField formField;
    private ArrayList<FormFieldAnswer> answerList;
    private FormResponse formResponse;


    public ChoiceListAdapterForForm(Context context, ArrayList<FormFieldAnswer> list, FormField formField, FormResponse formResponse) {
        this.context = context;
        answerList = list;
        this.formResponse = formResponse;
        this.formField = formField;
        mergeFormResponseAndAnswers();
    }

    /**
     * Matches answers to components by id and only ever sets answers as selected, never clears
     * them. With no stored response, or one without components, the answers keep whatever state
     * they already had.
     */
    private void mergeFormResponseAndAnswers() {
        List<FormFieldResponseComponent> mergedComponents = new ArrayList<FormFieldResponseComponent>();
        FormFieldResponse formFieldResponse = formResponse.getResponse(formField);
        if (formFieldResponse != null && formFieldResponse.getComponents() != null) {
            for(FormFieldResponseComponent component : formFieldResponse.getComponents()) {
                mergedComponents.add(component);
            }

            for (FormFieldAnswer answer : answerList) {
                for (FormFieldResponseComponent responseComponent : mergedComponents) {
                    // getAnswerId must not be null, since equals is called on it.
                    if(answer.getAnswerId().equals(responseComponent.getId())) {
                        answer.setSelected(true);
                        answer.setBody(responseComponent.getBody());
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return answerList == null ? 0 : answerList.size();
    }

    @Override
    public FormFieldAnswer getItem(int position) {
        return answerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Answer ids are text such as "a1", so the row id is its position; ListView asks for it on
        // every tap.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sing_choise, parent, false);
            holder.answer = (TextView) convertView.findViewById(R.id.answer);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.root = convertView.findViewById(R.id.root);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FormFieldAnswer answer = getItem(position);
        holder.answer.setText(answer.getName());
        // The label is cleared first so a recycled row drops an old label when the field has no
        // last response.
        holder.status.setText("");

        // Both branches set the background, because a recycled row could otherwise keep the
        // previous answer's shading.
        if (answer.isSelected()) {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.blue_gray_light));
        } else {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // For example, an answer named "Other" that needs a body shows "Other  (specify)" until a
        // body exists, and "Other: x" once its body is "x".
        if(answer.requiresBody()) {
            if(answer.getBody() == null) {
                holder.answer.setText(answer.getName() + "  (specify)");
            } else {
                holder.answer.setText(answer.getName() + ": " + answer.getBody());
            }
        }

        if(formField.getLastResponse() != null) {
            // An answer counts as a previous selection when the field's last response contains the
            // answer's name.
            if (formField.getLastResponse().contains(answer.getName())) {
                holder.status.setText("Previous selection");
            } else {
                holder.status.setText("");
            }
        }


        return convertView;
    }

    /**
     * Returns as soon as the first selected answer is found.
     */
    private boolean anySelected() {
        for(FormFieldAnswer answer: answerList) {
            if(answer.isSelected()) {
                return true;
            }
        }
        return false;
    }

    private void contextualize() {
        // Required fields report nothing to the activity.
        if(!formField.isRequired()) {
            if(anySelected()) {
                ((FormActivity)context).setOptionalAnswered();
            } else {
                ((FormActivity)context).setOptionalUnanswered();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The list refreshes first, and then the activity hears whether the optional field counts
        // as answered.
        super.notifyDataSetChanged();
        contextualize();
    }

    private class ViewHolder {
        private TextView answer;
        private TextView status;
        private View root;
    }
}
