/*
 * Persists one FormFieldResponse as its field plus its response components. There are two build
 * paths. The constructor makes an unmanaged object graph, while create makes the field object
 * inside an open Realm and fills it there.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.FormFieldResponseComponent;
import com.prirenia.doctorassistant.model.realm.questionset.FormFieldRealmModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

public class FormFieldResponseRealmObject extends RealmObject {

    private FormFieldRealmModel field;

    /**
     * A RealmList can only hold Realm model types, so the components are stored as they are rather
     * than wrapped.
     */
    private RealmList<FormFieldResponseComponent> components;

    public FormFieldResponseRealmObject() {
        components = new RealmList<>();
    }

    public FormFieldResponseRealmObject(FormFieldResponse formFieldResponse) {
        components = new RealmList<>();
        field = new FormFieldRealmModel(formFieldResponse.getField());
        components.addAll(formFieldResponse.getComponents());
    }

    /**
     * Converts the stored field back on every call and depends on field having been set by the
     * converting constructor or create.
     */
    public FormField getField() {
        return field.toFormField();
    }

    public ArrayList<FormFieldResponseComponent> getComponents() {
        return new ArrayList<>(components);
    }

    /**
     * Calls realm.createObject, which Realm only allows inside a write transaction, so the caller
     * must already have one open.
     */
    public void create(Realm realm, FormFieldResponse formFieldResponse) {
        FormFieldRealmModel formFieldRealmModel  = realm.createObject(FormFieldRealmModel.class);
        formFieldRealmModel.fill(formFieldResponse.getField());
        field = formFieldRealmModel;
        components.addAll(formFieldResponse.getComponents());
    }
}
