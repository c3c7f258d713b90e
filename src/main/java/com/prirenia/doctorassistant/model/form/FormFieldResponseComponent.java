/*
 * A single id/body pair of an answer, stored as a Realm object and also Serializable. Reads and
 * writes go through the realmGet$/realmSet$ accessors, so a Realm proxy subclass can override
 * them. When this object is such a proxy, the constructors inject the object context first.
 */
package com.prirenia.doctorassistant.model.form;

import io.realm.FormFieldResponseComponentRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FormFieldResponseComponent extends RealmObject implements Serializable,
        FormFieldResponseComponentRealmProxyInterface {
    private String id;
    private String body;

    public FormFieldResponseComponent() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public FormFieldResponseComponent(String id, String body) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // At least one of the two must be set, so (id, null) and (null, body) are both accepted.
        if (id == null && body == null) {
            throw new IllegalArgumentException("id or body must be non-null");
        }

        realmSet$id(id);
        realmSet$body(body);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", realmGet$id());
        // org.json's put removes the key for a null value, so a component with no body serialises
        // with only its id.
        obj.put("body", realmGet$body());
        return obj;
    }

    public String getBody() {
        return realmGet$body();
    }

    public String getId() {
        return realmGet$id();
    }

    @Override
    public String realmGet$body() {
        return body;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$body(String body) {
        this.body = body;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }
}
