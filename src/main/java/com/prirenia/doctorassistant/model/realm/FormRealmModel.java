/*
 * Persists a Form's fields, pre-form data, title and check-in flag in Realm. The constructor
 * builds an unmanaged copy, while create builds managed child objects in a given Realm. Getters
 * turn stored data back into Form model objects each time they are called.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.model.form.Form;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.realm.questionset.FormFieldRealmModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

public class FormRealmModel extends RealmObject{

    private RealmList<FormFieldRealmModel> fields;
    private FormResponseRealmModel preFormData;
    private String title;
    private boolean checkinForm;

    /**
     * checkinForm defaults to false so an object created by Realm, without create being called,
     * reads as not a check-in form.
     */
    public FormRealmModel() {
        fields = new RealmList<>();
        checkinForm = false;
    }

    public FormRealmModel(Form form) {
        fields = new RealmList<>();
        checkinForm = false;
        for (FormField f : form.getFields()) {
            fields.add(new FormFieldRealmModel(f));
        }
        // A FormResponseRealmModel is made even when the pre-form data is null; its constructor
        // then leaves every list empty.
        preFormData = new FormResponseRealmModel(form.getPreFormData());
        title = form.getTitle();
        checkinForm = form.isCheckinForm();
    }

    public ArrayList<FormField> getFields() {
        ArrayList<FormField> list = new ArrayList<>();
        for (FormFieldRealmModel formFieldRealmModel : fields) {
            list.add(formFieldRealmModel.toFormField());
        }
        return list;
    }

    /**
     * Wraps the stored pre-form data in a new FormResponse on each call.
     */
    public FormResponse getPreFormData() {
        return new FormResponse(preFormData);
    }

    public String getTitle() {
        return title;
    }

    public boolean isCheckinForm() {
        return checkinForm;
    }

    /**
     * A null form returns at once and leaves the empty defaults in place. Each field is copied
     * into the Realm before it is added, and the pre-form data is created there and then filled.
     * Both steps need an open write transaction.
     */
    public void create(Realm realm, Form form) {
        if (form == null) return;
        for (FormField f : form.getFields()) {
            FormFieldRealmModel formFieldRealmModel = realm.copyToRealm(new FormFieldRealmModel(f));
            fields.add(formFieldRealmModel);
        }
        FormResponseRealmModel formResponseRealmModel = realm.createObject(FormResponseRealmModel.class);
        formResponseRealmModel.create(realm, form.getPreFormData());
        preFormData = formResponseRealmModel;
        title = form.getTitle();
        checkinForm = form.isCheckinForm();
    }
}
