/*
 * Stores a question set as a Realm object and turns it into a detached QuestionSet. toQuestionSet
 * copies the set's scalar values and builds the form through getForm. getForm marks the Form as a
 * check-in form and converts each stored FormFieldRealmModel with toFormField, in list order. The
 * form list is only read here and assigned through setForm; nothing in this class creates it.
 */
package com.prirenia.doctorassistant.model.realm.questionset;

import com.prirenia.doctorassistant.model.form.Form;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.QuestionSet;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

public class QuestionSetRealmModel extends RealmObject {
    /**
     * Matches the name of the id field declared below.
     */
    public static final String FIELD_ID = "id";

    private long id;
    private String name;
    private boolean needs_picture;
    private String comments_title;
    private String disclaimer;
    private RealmList<FormFieldRealmModel> form;
    private boolean show_head_to_toe_overlay;
    private boolean primary_photo_label;

    /**
     * Leaves form null until setForm is called.
     */
    public QuestionSetRealmModel() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNeeds_picture() {
        return needs_picture;
    }

    public void setNeeds_picture(boolean needs_picture) {
        this.needs_picture = needs_picture;
    }

    public String getComments_title() {
        return comments_title;
    }

    public void setComments_title(String comments_title) {
        this.comments_title = comments_title;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setForm(RealmList<FormFieldRealmModel> form) {
        this.form = form;
    }

    public boolean isPrimaryPhotoLabelEnabled() {
        return primary_photo_label;
    }

    public void setPrimaryPhotoLabelEnabled(boolean primary_photo_label) {
        this.primary_photo_label = primary_photo_label;
    }

    public QuestionSet toQuestionSet() {
        QuestionSet questionSet = new QuestionSet();
        questionSet.setID(id);
        questionSet.setName(name);
        questionSet.setDisclaimer(disclaimer);
        questionSet.setComments_title(comments_title);
        questionSet.setNeedsPicture(needs_picture);
        questionSet.setPrimaryPhotoLabelEnabled(primary_photo_label);
        // This class has no setter for show_head_to_toe_overlay, so this passes the value the
        // stored object holds, which is false on a freshly constructed instance.
        questionSet.setShowHeadToToeOverlay(show_head_to_toe_overlay);
        questionSet.setForm(getForm());

        return questionSet;
    }

    @SuppressWarnings("unchecked")
    private Form getForm() {
        Form questionSetForm = new Form();
        // Every Form built here is flagged as a check-in form, whatever the set contains.
        questionSetForm.setCheckinForm(true);
        ArrayList<FormField> fields = new ArrayList<>();

        // Expects form to be non-null, because a null list makes this loop throw
        // NullPointerException. An empty list gives a form with no fields.
        for (FormFieldRealmModel formFieldRealmModel : form) {
            fields.add(formFieldRealmModel.toFormField());
        }

        questionSetForm.setFields(fields);

        return questionSetForm;
    }
}
