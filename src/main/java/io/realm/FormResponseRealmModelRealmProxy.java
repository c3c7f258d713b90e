/*
 * Binds a model object to one row of a Realm table that has three list-of-link columns and one
 * single-link column. Instance accessors read and write through the row held in proxyState, using
 * column indexes from the nested column-info holder, and each list getter keeps its RealmList
 * wrapper after the first call. Static helpers declare the expected schema, build objects from a
 * JSONObject or a streaming JsonReader, copy unmanaged object graphs into a Realm, insert rows in
 * bulk, and make depth-limited detached copies. The recursive helpers pass one identity cache down
 * to the child proxies, so a child reached twice maps to a single row or copy.
 * realm$injectObjectContext must run before any accessor, because every accessor dereferences
 * proxyState and columnInfo.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import com.prirenia.doctorassistant.model.realm.FormFieldResponseRealmObject;
import com.prirenia.doctorassistant.model.realm.FormResponseRealmModel;
import com.prirenia.doctorassistant.model.realm.RealmString;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed form of the model: every realmGet$ and realmSet$ override here works on the database row
 * held by proxyState, not on plain Java state, and equality is by row identity rather than by
 * field values.
 */
@SuppressWarnings("all")
public class FormResponseRealmModelRealmProxy extends com.prirenia.doctorassistant.model.realm.FormResponseRealmModel
    implements RealmObjectProxy, FormResponseRealmModelRealmProxyInterface {

    /**
     * Holds the runtime column index of each of the four persisted properties; super(4) sizes the
     * base details for exactly these four columns, so adding a property means raising that count
     * as well.
     */
    static final class FormResponseRealmModelColumnInfo extends ColumnInfo {
        /**
         * Each index is looked up by property name in the live schema, so the value depends on the
         * file's actual layout and must never be written as a literal.
         */
        long responseKeysIndex;
        long responseValueIndex;
        long responsesInOrderIndex;
        long lastResponseIndex;

        FormResponseRealmModelColumnInfo(OsSchemaInfo schemaInfo) {
            super(4);
            // The class name string must match the one used in createExpectedObjectSchemaInfo and
            // getSimpleClassName, otherwise no object schema is found for the lookups below.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("FormResponseRealmModel");
            this.responseKeysIndex = addColumnDetails("responseKeys", objectSchemaInfo);
            this.responseValueIndex = addColumnDetails("responseValue", objectSchemaInfo);
            this.responsesInOrderIndex = addColumnDetails("responsesInOrder", objectSchemaInfo);
            this.lastResponseIndex = addColumnDetails("lastResponse", objectSchemaInfo);
        }

        /**
         * Builds a snapshot of another holder; the mutable flag is passed to the base class, and
         * the four indexes are then copied field by field through copy(src, this).
         */
        FormResponseRealmModelColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            // Used when the base class needs an independent copy of this holder, for example one
            // that can later be updated without touching the shared instance.
            return new FormResponseRealmModelColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final FormResponseRealmModelColumnInfo src = (FormResponseRealmModelColumnInfo) rawSrc;
            final FormResponseRealmModelColumnInfo dst = (FormResponseRealmModelColumnInfo) rawDst;
            dst.responseKeysIndex = src.responseKeysIndex;
            dst.responseValueIndex = src.responseValueIndex;
            dst.responsesInOrderIndex = src.responsesInOrderIndex;
            dst.lastResponseIndex = src.lastResponseIndex;
        }
    }

    /**
     * Shared column indexes for this object's table; assigned only in realm$injectObjectContext
     * and read by every accessor below.
     */
    private FormResponseRealmModelColumnInfo columnInfo;
    /**
     * Carries the Realm, the row, the under-construction flag and the default-value and
     * exclude-field settings; it stays null until realm$injectObjectContext runs.
     */
    private ProxyState<com.prirenia.doctorassistant.model.realm.FormResponseRealmModel> proxyState;
    /**
     * List wrappers are created lazily by the getters and then reused, so repeated gets return the
     * same RealmList instance; nothing in this class resets them.
     */
    private RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysRealmList;
    private RealmList<FormFieldResponseRealmObject> responseValueRealmList;
    private RealmList<FormFieldResponseRealmObject> responsesInOrderRealmList;

    FormResponseRealmModelRealmProxy() {
        // proxyState must already have been set by realm$injectObjectContext when this body runs,
        // otherwise this call throws NullPointerException; marking construction finished switches
        // the setters from their construction-time rules to normal writes.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context was prepared with this class's column-info holder; another
        // holder type would fail here with ClassCastException.
        this.columnInfo = (FormResponseRealmModelColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.prirenia.doctorassistant.model.realm.FormResponseRealmModel>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Checks that the Realm is still usable, then returns the cached wrapper or builds one over
     * the native list for this row and column; edits to the returned list go straight to the
     * database.
     */
    public RealmList<com.prirenia.doctorassistant.model.realm.RealmString> realmGet$responseKeys() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (responseKeysRealmList != null) {
            return responseKeysRealmList;
        } else {
            // getModelList returns the native link list bound to this row and the responseKeys
            // column; the wrapper pairs it with the element class and the Realm so items are read
            // back as managed objects.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responseKeysIndex);
            responseKeysRealmList = new RealmList<com.prirenia.doctorassistant.model.realm.RealmString>(com.prirenia.doctorassistant.model.realm.RealmString.class, osList, proxyState.getRealm$realm());
            return responseKeysRealmList;
        }
    }

    /**
     * Replaces the whole link list. While the object is under construction an assignment is
     * dropped when defaults are not accepted or when the field is excluded, so construction-time
     * values never overwrite data that is about to be supplied by the caller.
     */
    public void realmSet$responseKeys(RealmList<com.prirenia.doctorassistant.model.realm.RealmString> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("responseKeys")) {
                return;
            }
            // An unmanaged incoming list is rebuilt into a new list: managed and null items are
            // kept as they are and each unmanaged item is stored with copyToRealm first, so the
            // caller's own list is not modified.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                RealmList<com.prirenia.doctorassistant.model.realm.RealmString> original = value;
                value = new RealmList<com.prirenia.doctorassistant.model.realm.RealmString>();
                for (com.prirenia.doctorassistant.model.realm.RealmString item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        // Normal writes also check the Realm first, so a closed Realm fails before any change to
        // the native list.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responseKeysIndex);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                // Rejects an item that is not a valid managed object of this Realm before its row
                // index is read on the next line.
                proxyState.checkValidObject(linkedObject);
                // Only the target row index is stored in the list, so the linked object must
                // already have a row.
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        } else {
            // Sizes differ or value is null: the list is emptied first, and a null value ends with
            // an empty list because a list column has no separate null state here.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        }
    }

    /**
     * Same lazy, cached pattern as realmGet$responseKeys, over the responseValue column; the
     * wrapper is typed to the form-field response class.
     */
    public RealmList<FormFieldResponseRealmObject> realmGet$responseValue() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (responseValueRealmList != null) {
            return responseValueRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responseValueIndex);
            responseValueRealmList = new RealmList<FormFieldResponseRealmObject>(FormFieldResponseRealmObject.class, osList, proxyState.getRealm$realm());
            return responseValueRealmList;
        }
    }

    /**
     * Follows the same construction-time rules as realmSet$responseKeys, but for the responseValue
     * column and its exclude-field name.
     */
    public void realmSet$responseValue(RealmList<FormFieldResponseRealmObject> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("responseValue")) {
                return;
            }
            // Unmanaged items are copied into the Realm one by one and their managed copies
            // collected in a fresh list; null or already managed items pass through unchanged.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                RealmList<FormFieldResponseRealmObject> original = value;
                value = new RealmList<FormFieldResponseRealmObject>();
                for (FormFieldResponseRealmObject item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        // Re-fetches the native list for the row rather than using responseValueRealmList, so the
        // write works even if the getter was never called.
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responseValueIndex);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        } else {
            // Clearing before the null check means a null value leaves the responseValue list
            // empty rather than unchanged.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        }
    }

    /**
     * Same lazy, cached pattern as the other list getters, over the responsesInOrder column, which
     * holds links to the same target class as responseValue.
     */
    public RealmList<FormFieldResponseRealmObject> realmGet$responsesInOrder() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (responsesInOrderRealmList != null) {
            return responsesInOrderRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responsesInOrderIndex);
            responsesInOrderRealmList = new RealmList<FormFieldResponseRealmObject>(FormFieldResponseRealmObject.class, osList, proxyState.getRealm$realm());
            return responsesInOrderRealmList;
        }
    }

    /**
     * Same construction-time rules as the other list setters; the exclude check uses the name
     * responsesInOrder, which must match the schema property name exactly.
     */
    public void realmSet$responsesInOrder(RealmList<FormFieldResponseRealmObject> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("responsesInOrder")) {
                return;
            }
            // Copying unmanaged items here means a graph built in memory can be attached during
            // construction without the caller copying each element first.
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                RealmList<FormFieldResponseRealmObject> original = value;
                value = new RealmList<FormFieldResponseRealmObject>();
                for (FormFieldResponseRealmObject item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.responsesInOrderIndex);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        } else {
            // removeAll runs before the null check, so both a null and an empty value leave this
            // list empty.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        }
    }

    /**
     * Returns null when the link column is null; otherwise looks up the target by row index with
     * defaults off and no excluded fields, and the result is not cached here as the lists are.
     */
    public FormFieldResponseRealmObject realmGet$lastResponse() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.lastResponseIndex)) {
            return null;
        }
        return proxyState.getRealm$realm().get(FormFieldResponseRealmObject.class, proxyState.getRow$realm().getLink(columnInfo.lastResponseIndex), false, Collections.<String>emptyList());
    }

    /**
     * Sets or clears the single link. During construction the same default-value and exclude rules
     * apply as for the lists, an unmanaged value is first stored with copyToRealm, and the link is
     * written through the table before returning.
     */
    public void realmSet$lastResponse(FormFieldResponseRealmObject value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("lastResponse")) {
                return;
            }
            // Only this construction path copies an unmanaged value; the normal path below expects
            // an object that is already managed.
            if (value != null && !RealmObject.isManaged(value)) {
                Realm realm = (Realm) proxyState.getRealm$realm();
                value = realm.copyToRealm(value);
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.lastResponseIndex);
            } else {
                proxyState.checkValidObject(value);
                // Writes the link through the table by row index of both sides; the final true
                // argument is passed through to setLink unchanged.
                row.getTable().setLink(columnInfo.lastResponseIndex, row.getIndex(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex(), true);
            }
            // Returning here keeps the normal-write path below from writing the link a second
            // time.
            return;
        }

        // Outside construction there is no automatic copy: checkValidObject rejects a value that
        // is not a managed object of this Realm before the link is set.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.lastResponseIndex);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.lastResponseIndex, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex());
        }
    }

    /**
     * Declares the schema this class expects: the class name, four persisted properties and zero
     * computed ones; three LIST links and one OBJECT link, two of the lists and the single link
     * pointing at the same target class.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("FormResponseRealmModel", 4, 0);
        builder.addPersistedLinkProperty("responseKeys", RealmFieldType.LIST, "RealmString");
        builder.addPersistedLinkProperty("responseValue", RealmFieldType.LIST, "FormFieldResponseRealmObject");
        builder.addPersistedLinkProperty("responsesInOrder", RealmFieldType.LIST, "FormFieldResponseRealmObject");
        builder.addPersistedLinkProperty("lastResponse", RealmFieldType.OBJECT, "FormFieldResponseRealmObject");
        return builder.build();
    }

    /**
     * Built once when the class is loaded and then shared by every caller of
     * getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Resolves the column indexes against the schema of an opened Realm, giving the holder that
     * realm$injectObjectContext later reads back from the object context.
     */
    public static FormResponseRealmModelColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new FormResponseRealmModelColumnInfo(schemaInfo);
    }

    /**
     * Must match the class name used in the schema builder and in the column-info lookup.
     */
    public static String getSimpleClassName() {
        return "FormResponseRealmModel";
    }

    /**
     * Returns the shared unmodifiable list, so callers cannot add or remove names.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Holds the four property names in the same order as the schema declaration.
     */
    private final static List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("responseKeys");
        fieldNames.add("responseValue");
        fieldNames.add("responsesInOrder");
        fieldNames.add("lastResponse");
        // Wrapping in an unmodifiable list makes any attempt to change it throw
        // UnsupportedOperationException.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Builds a new managed object from JSON. Every key present in the JSON is put on the exclude
     * list first, so construction-time assignments cannot set those fields, and the JSON values
     * are then applied. Example: {"lastResponse": null} excludes only lastResponse, creates the
     * row, then nullifies that link; absent keys keep whatever construction set. update is only
     * passed on to the child creators.
     */
    @SuppressWarnings("cast")
    public static com.prirenia.doctorassistant.model.realm.FormResponseRealmModel createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Capacity 4 matches the four properties, the most that can ever be excluded.
        final List<String> excludeFields = new ArrayList<String>(4);
        if (json.has("responseKeys")) {
            excludeFields.add("responseKeys");
        }
        if (json.has("responseValue")) {
            excludeFields.add("responseValue");
        }
        if (json.has("responsesInOrder")) {
            excludeFields.add("responsesInOrder");
        }
        if (json.has("lastResponse")) {
            excludeFields.add("lastResponse");
        }
        // The true argument accepts default values, which is why fields present in the JSON had to
        // be excluded first.
        com.prirenia.doctorassistant.model.realm.FormResponseRealmModel obj = realm.createObjectInternal(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class, true, excludeFields);

        final FormResponseRealmModelRealmProxyInterface objProxy = (FormResponseRealmModelRealmProxyInterface) obj;
        if (json.has("responseKeys")) {
            // A JSON null goes through the setter, which empties the list.
            if (json.isNull("responseKeys")) {
                objProxy.realmSet$responseKeys(null);
            } else {
                // The list is cleared before appending, so anything placed there during
                // construction does not stay in front of the JSON items.
                objProxy.realmGet$responseKeys().clear();
                JSONArray array = json.getJSONArray("responseKeys");
                for (int i = 0; i < array.length(); i++) {
                    // Each array element must be a JSON object, otherwise getJSONObject throws
                    // JSONException and the object created above is left partly filled.
                    com.prirenia.doctorassistant.model.realm.RealmString item = RealmStringRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$responseKeys().add(item);
                }
            }
        }
        if (json.has("responseValue")) {
            if (json.isNull("responseValue")) {
                objProxy.realmSet$responseValue(null);
            } else {
                // Same clear-then-append rule as responseKeys; array order becomes link order.
                objProxy.realmGet$responseValue().clear();
                JSONArray array = json.getJSONArray("responseValue");
                for (int i = 0; i < array.length(); i++) {
                    FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$responseValue().add(item);
                }
            }
        }
        if (json.has("responsesInOrder")) {
            if (json.isNull("responsesInOrder")) {
                objProxy.realmSet$responsesInOrder(null);
            } else {
                // Items are created one by one and appended, so duplicate JSON entries become
                // separate child objects unless the child creator matches them by its own rules.
                objProxy.realmGet$responsesInOrder().clear();
                JSONArray array = json.getJSONArray("responsesInOrder");
                for (int i = 0; i < array.length(); i++) {
                    FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    objProxy.realmGet$responsesInOrder().add(item);
                }
            }
        }
        if (json.has("lastResponse")) {
            if (json.isNull("lastResponse")) {
                objProxy.realmSet$lastResponse(null);
            } else {
                // The nested object is created or updated first and then linked; a non-object
                // value under this key throws JSONException.
                FormFieldResponseRealmObject lastResponseObj = FormFieldResponseRealmObjectRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("lastResponse"), update);
                objProxy.realmSet$lastResponse(lastResponseObj);
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged instance, then stores the whole
     * graph with copyToRealm at the end; unknown keys are skipped, and the reader must be
     * positioned at the start of an object.
     */
    @SuppressWarnings("cast")
    @TargetApi(11)
    public static com.prirenia.doctorassistant.model.realm.FormResponseRealmModel createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // A plain instance of the model class, not this proxy, so the realmSet$ calls below fill
        // it in memory rather than a row.
        com.prirenia.doctorassistant.model.realm.FormResponseRealmModel obj = new com.prirenia.doctorassistant.model.realm.FormResponseRealmModel();
        final FormResponseRealmModelRealmProxyInterface objProxy = (FormResponseRealmModelRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("responseKeys")) {
                // peek checks for a JSON null without consuming it; skipValue then consumes it so
                // the reader stays in step.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$responseKeys(null);
                } else {
                    // A fresh empty list is set before the array is read so the getter in the loop
                    // has a list to append to; an empty JSON array gives an empty list, not null.
                    objProxy.realmSet$responseKeys(new RealmList<com.prirenia.doctorassistant.model.realm.RealmString>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        com.prirenia.doctorassistant.model.realm.RealmString item = RealmStringRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$responseKeys().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("responseValue")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$responseValue(null);
                } else {
                    // Same pattern as responseKeys: set an empty list, read the array element by
                    // element, then close the array.
                    objProxy.realmSet$responseValue(new RealmList<FormFieldResponseRealmObject>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$responseValue().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("responsesInOrder")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$responsesInOrder(null);
                } else {
                    // Each element is read by the child class's stream reader, which must leave
                    // the reader just past that element for hasNext to work.
                    objProxy.realmSet$responsesInOrder(new RealmList<FormFieldResponseRealmObject>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$responsesInOrder().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("lastResponse")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$lastResponse(null);
                } else {
                    // A non-null value is read as one nested object and linked directly.
                    FormFieldResponseRealmObject lastResponseObj = FormFieldResponseRealmObjectRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$lastResponse(lastResponseObj);
                }
            } else {
                // Unrecognized names have their whole value skipped, including nested objects or
                // arrays, so parsing continues at the next name.
                reader.skipValue();
            }
        }
        // Closes the object begun at the top; the stream must end it here or endObject throws.
        reader.endObject();
        // Turns the filled unmanaged graph into managed rows, which needs an open write
        // transaction on this Realm.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed instance for object. An object already managed on another thread throws
     * IllegalArgumentException; one already in a Realm with the same path is returned unchanged;
     * one from a different Realm file on the same thread falls through and is copied.
     */
    public static com.prirenia.doctorassistant.model.realm.FormResponseRealmModel copyOrUpdate(Realm realm, com.prirenia.doctorassistant.model.realm.FormResponseRealmModel object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null) {
            final BaseRealm otherRealm = ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm();
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps a source object to its managed copy, so an object met earlier in this
        // copy is reused instead of copied again.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) cachedRealmObject;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates one new row and copies every field into it, recursing into children through their
     * copyOrUpdate.
     */
    public static com.prirenia.doctorassistant.model.realm.FormResponseRealmModel copy(Realm realm, com.prirenia.doctorassistant.model.realm.FormResponseRealmModel newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) cachedRealmObject;
        } else {
            // rejecting default values to avoid creating unexpected objects from RealmModel/RealmList fields.
            com.prirenia.doctorassistant.model.realm.FormResponseRealmModel realmObject = realm.createObjectInternal(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class, false, Collections.<String>emptyList());
            // The new row is cached before any child is copied, so a link that leads back to
            // newObject resolves to this row instead of recursing without end.
            cache.put(newObject, (RealmObjectProxy) realmObject);

            final FormResponseRealmModelRealmProxyInterface realmObjectSource = (FormResponseRealmModelRealmProxyInterface) newObject;
            final FormResponseRealmModelRealmProxyInterface realmObjectCopy = (FormResponseRealmModelRealmProxyInterface) realmObject;

            // A null source list leaves the copy's list as created; a non-null one is cleared and
            // refilled in the source's order.
            RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysList = realmObjectSource.realmGet$responseKeys();
            if (responseKeysList != null) {
                RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysRealmList = realmObjectCopy.realmGet$responseKeys();
                responseKeysRealmList.clear();
                for (int i = 0; i < responseKeysList.size(); i++) {
                    com.prirenia.doctorassistant.model.realm.RealmString responseKeysItem = responseKeysList.get(i);
                    // A source item already copied is reused. Example: a list [a, a] copies a once
                    // and stores two links to the same row.
                    com.prirenia.doctorassistant.model.realm.RealmString cacheresponseKeys = (com.prirenia.doctorassistant.model.realm.RealmString) cache.get(responseKeysItem);
                    if (cacheresponseKeys != null) {
                        responseKeysRealmList.add(cacheresponseKeys);
                    } else {
                        responseKeysRealmList.add(RealmStringRealmProxy.copyOrUpdate(realm, responseKeysItem, update, cache));
                    }
                }
            }

            // Same rule as for responseKeys, copying items through the form-field response class.
            RealmList<FormFieldResponseRealmObject> responseValueList = realmObjectSource.realmGet$responseValue();
            if (responseValueList != null) {
                RealmList<FormFieldResponseRealmObject> responseValueRealmList = realmObjectCopy.realmGet$responseValue();
                responseValueRealmList.clear();
                for (int i = 0; i < responseValueList.size(); i++) {
                    FormFieldResponseRealmObject responseValueItem = responseValueList.get(i);
                    FormFieldResponseRealmObject cacheresponseValue = (FormFieldResponseRealmObject) cache.get(responseValueItem);
                    if (cacheresponseValue != null) {
                        responseValueRealmList.add(cacheresponseValue);
                    } else {
                        responseValueRealmList.add(FormFieldResponseRealmObjectRealmProxy.copyOrUpdate(realm, responseValueItem, update, cache));
                    }
                }
            }

            // This list is copied on its own pass; an item shared with responseValue is found in
            // the cache and linked, not copied twice.
            RealmList<FormFieldResponseRealmObject> responsesInOrderList = realmObjectSource.realmGet$responsesInOrder();
            if (responsesInOrderList != null) {
                RealmList<FormFieldResponseRealmObject> responsesInOrderRealmList = realmObjectCopy.realmGet$responsesInOrder();
                responsesInOrderRealmList.clear();
                for (int i = 0; i < responsesInOrderList.size(); i++) {
                    FormFieldResponseRealmObject responsesInOrderItem = responsesInOrderList.get(i);
                    FormFieldResponseRealmObject cacheresponsesInOrder = (FormFieldResponseRealmObject) cache.get(responsesInOrderItem);
                    if (cacheresponsesInOrder != null) {
                        responsesInOrderRealmList.add(cacheresponsesInOrder);
                    } else {
                        responsesInOrderRealmList.add(FormFieldResponseRealmObjectRealmProxy.copyOrUpdate(realm, responsesInOrderItem, update, cache));
                    }
                }
            }

            // A null source link is written as null explicitly, so the copy never keeps a link
            // from construction.
            FormFieldResponseRealmObject lastResponseObj = realmObjectSource.realmGet$lastResponse();
            if (lastResponseObj == null) {
                realmObjectCopy.realmSet$lastResponse(null);
            } else {
                // As with the lists, a target already copied in this call is linked rather than
                // copied again.
                FormFieldResponseRealmObject cachelastResponse = (FormFieldResponseRealmObject) cache.get(lastResponseObj);
                if (cachelastResponse != null) {
                    realmObjectCopy.realmSet$lastResponse(cachelastResponse);
                } else {
                    realmObjectCopy.realmSet$lastResponse(FormFieldResponseRealmObjectRealmProxy.copyOrUpdate(realm, lastResponseObj, update, cache));
                }
            }
            return realmObject;
        }
    }

    /**
     * Writes object as a new row and returns its row index. An object already managed by a Realm
     * with the same path returns its existing index with no writes; everything else gets a new row
     * with its lists and link filled from the source.
     */
    public static long insert(Realm realm, com.prirenia.doctorassistant.model.realm.FormResponseRealmModel object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        long tableNativePtr = table.getNativePtr();
        FormResponseRealmModelColumnInfo columnInfo = (FormResponseRealmModelColumnInfo) realm.getSchema().getColumnInfo(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        // The row is created and cached before children are inserted, so a link back to object
        // during recursion finds this row index.
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        FormResponseRealmModelRealmProxyInterface objectSource = (FormResponseRealmModelRealmProxyInterface) object;
        RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysList = objectSource.realmGet$responseKeys();
        if (responseKeysList != null) {
            // Wraps the list column of the new row; a new row starts with empty lists, so addRow
            // appends in source order.
            OsList responseKeysOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseKeysIndex);
            for (com.prirenia.doctorassistant.model.realm.RealmString responseKeysItem : responseKeysList) {
                // The cache maps objects to row indexes; a missing child is inserted recursively
                // and its new index used.
                Long cacheItemIndexresponseKeys = cache.get(responseKeysItem);
                if (cacheItemIndexresponseKeys == null) {
                    cacheItemIndexresponseKeys = RealmStringRealmProxy.insert(realm, responseKeysItem, cache);
                }
                responseKeysOsList.addRow(cacheItemIndexresponseKeys);
            }
        }

        RealmList<FormFieldResponseRealmObject> responseValueList = objectSource.realmGet$responseValue();
        if (responseValueList != null) {
            OsList responseValueOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseValueIndex);
            for (FormFieldResponseRealmObject responseValueItem : responseValueList) {
                Long cacheItemIndexresponseValue = cache.get(responseValueItem);
                if (cacheItemIndexresponseValue == null) {
                    cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insert(realm, responseValueItem, cache);
                }
                responseValueOsList.addRow(cacheItemIndexresponseValue);
            }
        }

        RealmList<FormFieldResponseRealmObject> responsesInOrderList = objectSource.realmGet$responsesInOrder();
        if (responsesInOrderList != null) {
            OsList responsesInOrderOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responsesInOrderIndex);
            for (FormFieldResponseRealmObject responsesInOrderItem : responsesInOrderList) {
                Long cacheItemIndexresponsesInOrder = cache.get(responsesInOrderItem);
                if (cacheItemIndexresponsesInOrder == null) {
                    cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insert(realm, responsesInOrderItem, cache);
                }
                responsesInOrderOsList.addRow(cacheItemIndexresponsesInOrder);
            }
        }

        // A null link is not written at all, so the new row keeps its initial null link.
        FormFieldResponseRealmObject lastResponseObj = objectSource.realmGet$lastResponse();
        if (lastResponseObj != null) {
            Long cacheitemIndexlastResponse = cache.get(lastResponseObj);
            if (cacheitemIndexlastResponse == null) {
                cacheitemIndexlastResponse = FormFieldResponseRealmObjectRealmProxy.insert(realm, lastResponseObj, cache);
            }
            // Writes the link straight through the native table pointer using the two row indexes.
            Table.nativeSetLink(tableNativePtr, columnInfo.lastResponseIndex, rowIndex, cacheitemIndexlastResponse, false);
        }
        return rowIndex;
    }

    /**
     * Inserts many objects, resolving the table and column info once for the whole batch. Objects
     * already in the cache are skipped, so a duplicate in the iterator gets one row, and objects
     * managed by the same Realm path only have their index cached.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        long tableNativePtr = table.getNativePtr();
        FormResponseRealmModelColumnInfo columnInfo = (FormResponseRealmModelColumnInfo) realm.getSchema().getColumnInfo(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        com.prirenia.doctorassistant.model.realm.FormResponseRealmModel object = null;
        while (objects.hasNext()) {
            object = (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) objects.next();
            // This check also covers objects inserted earlier as children of another object in the
            // same batch.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                // Same per-object steps as the single insert: new row, cache entry, then lists and
                // link.
                long rowIndex = OsObject.createRow(table);
                cache.put(object, rowIndex);
                FormResponseRealmModelRealmProxyInterface objectSource = (FormResponseRealmModelRealmProxyInterface) object;
                RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysList = objectSource.realmGet$responseKeys();
                if (responseKeysList != null) {
                    OsList responseKeysOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseKeysIndex);
                    for (com.prirenia.doctorassistant.model.realm.RealmString responseKeysItem : responseKeysList) {
                        Long cacheItemIndexresponseKeys = cache.get(responseKeysItem);
                        if (cacheItemIndexresponseKeys == null) {
                            cacheItemIndexresponseKeys = RealmStringRealmProxy.insert(realm, responseKeysItem, cache);
                        }
                        responseKeysOsList.addRow(cacheItemIndexresponseKeys);
                    }
                }

                RealmList<FormFieldResponseRealmObject> responseValueList = objectSource.realmGet$responseValue();
                if (responseValueList != null) {
                    OsList responseValueOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseValueIndex);
                    for (FormFieldResponseRealmObject responseValueItem : responseValueList) {
                        Long cacheItemIndexresponseValue = cache.get(responseValueItem);
                        if (cacheItemIndexresponseValue == null) {
                            cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insert(realm, responseValueItem, cache);
                        }
                        responseValueOsList.addRow(cacheItemIndexresponseValue);
                    }
                }

                RealmList<FormFieldResponseRealmObject> responsesInOrderList = objectSource.realmGet$responsesInOrder();
                if (responsesInOrderList != null) {
                    OsList responsesInOrderOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responsesInOrderIndex);
                    for (FormFieldResponseRealmObject responsesInOrderItem : responsesInOrderList) {
                        Long cacheItemIndexresponsesInOrder = cache.get(responsesInOrderItem);
                        if (cacheItemIndexresponsesInOrder == null) {
                            cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insert(realm, responsesInOrderItem, cache);
                        }
                        responsesInOrderOsList.addRow(cacheItemIndexresponsesInOrder);
                    }
                }

                FormFieldResponseRealmObject lastResponseObj = objectSource.realmGet$lastResponse();
                if (lastResponseObj != null) {
                    Long cacheitemIndexlastResponse = cache.get(lastResponseObj);
                    if (cacheitemIndexlastResponse == null) {
                        cacheitemIndexlastResponse = FormFieldResponseRealmObjectRealmProxy.insert(realm, lastResponseObj, cache);
                    }
                    // Same link write as the single insert, here through the Table wrapper; a null
                    // link is left as it was.
                    table.setLink(columnInfo.lastResponseIndex, rowIndex, cacheitemIndexlastResponse, false);
                }
            }
        }
    }

    /**
     * Same path check and new-row creation as insert, but lists use the equal-size rule and a null
     * link is written explicitly. Example: the new row's lists have size 0, so an empty source
     * list takes the in-place branch and does nothing, while a 2-item list takes the else branch
     * and appends two links.
     */
    public static long insertOrUpdate(Realm realm, com.prirenia.doctorassistant.model.realm.FormResponseRealmModel object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        long tableNativePtr = table.getNativePtr();
        FormResponseRealmModelColumnInfo columnInfo = (FormResponseRealmModelColumnInfo) realm.getSchema().getColumnInfo(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        // The native list is created before the source list is read because its size decides which
        // branch runs.
        OsList responseKeysOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseKeysIndex);
        FormResponseRealmModelRealmProxyInterface objectSource = (FormResponseRealmModelRealmProxyInterface) object;
        RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysList = objectSource.realmGet$responseKeys();
        if (responseKeysList != null && responseKeysList.size() == responseKeysOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
            int objects = responseKeysList.size();
            for (int i = 0; i < objects; i++) {
                com.prirenia.doctorassistant.model.realm.RealmString realmString = responseKeysList.get(i);
                Long cacheItemIndexresponseKeys = cache.get(realmString);
                if (cacheItemIndexresponseKeys == null) {
                    // Children go through insertOrUpdate too, so the whole graph is written with
                    // the same rules.
                    cacheItemIndexresponseKeys = RealmStringRealmProxy.insertOrUpdate(realm, realmString, cache);
                }
                responseKeysOsList.setRow(i, cacheItemIndexresponseKeys);
            }
        } else {
            // Emptying the list first means a null source list ends as an empty list.
            responseKeysOsList.removeAll();
            if (responseKeysList != null) {
                for (com.prirenia.doctorassistant.model.realm.RealmString responseKeysItem : responseKeysList) {
                    Long cacheItemIndexresponseKeys = cache.get(responseKeysItem);
                    if (cacheItemIndexresponseKeys == null) {
                        cacheItemIndexresponseKeys = RealmStringRealmProxy.insertOrUpdate(realm, responseKeysItem, cache);
                    }
                    responseKeysOsList.addRow(cacheItemIndexresponseKeys);
                }
            }
        }

        // Same size comparison and two branches as responseKeys, for the responseValue column.
        OsList responseValueOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseValueIndex);
        RealmList<FormFieldResponseRealmObject> responseValueList = objectSource.realmGet$responseValue();
        if (responseValueList != null && responseValueList.size() == responseValueOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
            int objects = responseValueList.size();
            for (int i = 0; i < objects; i++) {
                FormFieldResponseRealmObject realmObject = responseValueList.get(i);
                Long cacheItemIndexresponseValue = cache.get(realmObject);
                if (cacheItemIndexresponseValue == null) {
                    cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, realmObject, cache);
                }
                responseValueOsList.setRow(i, cacheItemIndexresponseValue);
            }
        } else {
            responseValueOsList.removeAll();
            if (responseValueList != null) {
                for (FormFieldResponseRealmObject responseValueItem : responseValueList) {
                    Long cacheItemIndexresponseValue = cache.get(responseValueItem);
                    if (cacheItemIndexresponseValue == null) {
                        cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, responseValueItem, cache);
                    }
                    responseValueOsList.addRow(cacheItemIndexresponseValue);
                }
            }
        }

        // Same pattern again for responsesInOrder; items shared with responseValue hit the cache
        // and reuse one row index.
        OsList responsesInOrderOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responsesInOrderIndex);
        RealmList<FormFieldResponseRealmObject> responsesInOrderList = objectSource.realmGet$responsesInOrder();
        if (responsesInOrderList != null && responsesInOrderList.size() == responsesInOrderOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
            int objects = responsesInOrderList.size();
            for (int i = 0; i < objects; i++) {
                FormFieldResponseRealmObject realmObject = responsesInOrderList.get(i);
                Long cacheItemIndexresponsesInOrder = cache.get(realmObject);
                if (cacheItemIndexresponsesInOrder == null) {
                    cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, realmObject, cache);
                }
                responsesInOrderOsList.setRow(i, cacheItemIndexresponsesInOrder);
            }
        } else {
            responsesInOrderOsList.removeAll();
            if (responsesInOrderList != null) {
                for (FormFieldResponseRealmObject responsesInOrderItem : responsesInOrderList) {
                    Long cacheItemIndexresponsesInOrder = cache.get(responsesInOrderItem);
                    if (cacheItemIndexresponsesInOrder == null) {
                        cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, responsesInOrderItem, cache);
                    }
                    responsesInOrderOsList.addRow(cacheItemIndexresponsesInOrder);
                }
            }
        }

        FormFieldResponseRealmObject lastResponseObj = objectSource.realmGet$lastResponse();
        if (lastResponseObj != null) {
            Long cacheitemIndexlastResponse = cache.get(lastResponseObj);
            if (cacheitemIndexlastResponse == null) {
                cacheitemIndexlastResponse = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, lastResponseObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.lastResponseIndex, rowIndex, cacheitemIndexlastResponse, false);
        } else {
            // Unlike insert, a null source link is written as null so the row never keeps an older
            // link.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.lastResponseIndex, rowIndex);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate: table and column info are resolved once, cached objects are
     * skipped, same-path managed objects only have their index recorded, and each remaining object
     * gets a new row with the same list and link rules as the single version.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        long tableNativePtr = table.getNativePtr();
        FormResponseRealmModelColumnInfo columnInfo = (FormResponseRealmModelColumnInfo) realm.getSchema().getColumnInfo(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel.class);
        com.prirenia.doctorassistant.model.realm.FormResponseRealmModel object = null;
        while (objects.hasNext()) {
            object = (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) objects.next();
            // The containsKey check also skips objects already written as children earlier in the
            // batch.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = OsObject.createRow(table);
                cache.put(object, rowIndex);
                // Each object's lists are rebuilt through native lists bound to its new row.
                OsList responseKeysOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseKeysIndex);
                FormResponseRealmModelRealmProxyInterface objectSource = (FormResponseRealmModelRealmProxyInterface) object;
                RealmList<com.prirenia.doctorassistant.model.realm.RealmString> responseKeysList = objectSource.realmGet$responseKeys();
                if (responseKeysList != null && responseKeysList.size() == responseKeysOsList.size()) {
                    // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
                    int objectCount = responseKeysList.size();
                    for (int i = 0; i < objectCount; i++) {
                        com.prirenia.doctorassistant.model.realm.RealmString realmString = responseKeysList.get(i);
                        Long cacheItemIndexresponseKeys = cache.get(realmString);
                        if (cacheItemIndexresponseKeys == null) {
                            cacheItemIndexresponseKeys = RealmStringRealmProxy.insertOrUpdate(realm, realmString, cache);
                        }
                        responseKeysOsList.setRow(i, cacheItemIndexresponseKeys);
                    }
                } else {
                    responseKeysOsList.removeAll();
                    if (responseKeysList != null) {
                        for (com.prirenia.doctorassistant.model.realm.RealmString responseKeysItem : responseKeysList) {
                            Long cacheItemIndexresponseKeys = cache.get(responseKeysItem);
                            if (cacheItemIndexresponseKeys == null) {
                                cacheItemIndexresponseKeys = RealmStringRealmProxy.insertOrUpdate(realm, responseKeysItem, cache);
                            }
                            responseKeysOsList.addRow(cacheItemIndexresponseKeys);
                        }
                    }
                }

                // Same size-based choice between in-place and rebuild as the single version.
                OsList responseValueOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responseValueIndex);
                RealmList<FormFieldResponseRealmObject> responseValueList = objectSource.realmGet$responseValue();
                if (responseValueList != null && responseValueList.size() == responseValueOsList.size()) {
                    // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
                    int objectCount = responseValueList.size();
                    for (int i = 0; i < objectCount; i++) {
                        FormFieldResponseRealmObject realmObject = responseValueList.get(i);
                        Long cacheItemIndexresponseValue = cache.get(realmObject);
                        if (cacheItemIndexresponseValue == null) {
                            cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, realmObject, cache);
                        }
                        responseValueOsList.setRow(i, cacheItemIndexresponseValue);
                    }
                } else {
                    responseValueOsList.removeAll();
                    if (responseValueList != null) {
                        for (FormFieldResponseRealmObject responseValueItem : responseValueList) {
                            Long cacheItemIndexresponseValue = cache.get(responseValueItem);
                            if (cacheItemIndexresponseValue == null) {
                                cacheItemIndexresponseValue = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, responseValueItem, cache);
                            }
                            responseValueOsList.addRow(cacheItemIndexresponseValue);
                        }
                    }
                }

                // Links to the same target class as responseValue; a shared item reuses its cached
                // row index.
                OsList responsesInOrderOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.responsesInOrderIndex);
                RealmList<FormFieldResponseRealmObject> responsesInOrderList = objectSource.realmGet$responsesInOrder();
                if (responsesInOrderList != null && responsesInOrderList.size() == responsesInOrderOsList.size()) {
                    // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
                    int objectCount = responsesInOrderList.size();
                    for (int i = 0; i < objectCount; i++) {
                        FormFieldResponseRealmObject realmObject = responsesInOrderList.get(i);
                        Long cacheItemIndexresponsesInOrder = cache.get(realmObject);
                        if (cacheItemIndexresponsesInOrder == null) {
                            cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, realmObject, cache);
                        }
                        responsesInOrderOsList.setRow(i, cacheItemIndexresponsesInOrder);
                    }
                } else {
                    responsesInOrderOsList.removeAll();
                    if (responsesInOrderList != null) {
                        for (FormFieldResponseRealmObject responsesInOrderItem : responsesInOrderList) {
                            Long cacheItemIndexresponsesInOrder = cache.get(responsesInOrderItem);
                            if (cacheItemIndexresponsesInOrder == null) {
                                cacheItemIndexresponsesInOrder = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, responsesInOrderItem, cache);
                            }
                            responsesInOrderOsList.addRow(cacheItemIndexresponsesInOrder);
                        }
                    }
                }

                FormFieldResponseRealmObject lastResponseObj = objectSource.realmGet$lastResponse();
                if (lastResponseObj != null) {
                    Long cacheitemIndexlastResponse = cache.get(lastResponseObj);
                    if (cacheitemIndexlastResponse == null) {
                        cacheitemIndexlastResponse = FormFieldResponseRealmObjectRealmProxy.insertOrUpdate(realm, lastResponseObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.lastResponseIndex, rowIndex, cacheitemIndexlastResponse, false);
                } else {
                    // A null link is cleared explicitly, matching the single insertOrUpdate.
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.lastResponseIndex, rowIndex);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following links up to maxDepth. Example with
     * maxDepth 1: at depth 0 the lists are copied and their children made at depth 1; those
     * children, and this object if met at depth 1, get null lists, and a lastResponse asked for at
     * depth 2 comes back null.
     */
    public static com.prirenia.doctorassistant.model.realm.FormResponseRealmModel createDetachedCopy(com.prirenia.doctorassistant.model.realm.FormResponseRealmModel realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Beyond maxDepth, and for a null source, the result is null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache maps each managed object to its copy and the smallest depth at which it was
        // filled.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.prirenia.doctorassistant.model.realm.FormResponseRealmModel unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new com.prirenia.doctorassistant.model.realm.FormResponseRealmModel();
            // The new copy is cached before its fields are filled, so a link back to realmObject
            // returns this same instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Met again at the same or a deeper level, the existing copy is returned since it
                // already holds at least as many levels.
                return (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) cachedObject.object;
            }
            unmanagedObject = (com.prirenia.doctorassistant.model.realm.FormResponseRealmModel) cachedObject.object;
            // Met at a shallower level: the same instance is reused and refilled below with more
            // levels. Example: cached at depth 2, now met at depth 1, so minDepth becomes 1 and
            // the fields are copied again.
            cachedObject.minDepth = currentDepth;
        }
        FormResponseRealmModelRealmProxyInterface unmanagedCopy = (FormResponseRealmModelRealmProxyInterface) unmanagedObject;
        FormResponseRealmModelRealmProxyInterface realmSource = (FormResponseRealmModelRealmProxyInterface) realmObject;
        // At the depth limit the lists are set to null rather than empty, so the copy shows they
        // were not loaded.
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$responseKeys(null);
        } else {
            RealmList<com.prirenia.doctorassistant.model.realm.RealmString> managedresponseKeysList = realmSource.realmGet$responseKeys();
            RealmList<com.prirenia.doctorassistant.model.realm.RealmString> unmanagedresponseKeysList = new RealmList<com.prirenia.doctorassistant.model.realm.RealmString>();
            // The new list is attached before it is filled; items are appended in source order.
            unmanagedCopy.realmSet$responseKeys(unmanagedresponseKeysList);
            int nextDepth = currentDepth + 1;
            int size = managedresponseKeysList.size();
            for (int i = 0; i < size; i++) {
                // Children are copied at the next depth, which is at most maxDepth here, so an
                // item is null only if the source item is.
                com.prirenia.doctorassistant.model.realm.RealmString item = RealmStringRealmProxy.createDetachedCopy(managedresponseKeysList.get(i), nextDepth, maxDepth, cache);
                unmanagedresponseKeysList.add(item);
            }
        }

        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$responseValue(null);
        } else {
            // Same depth rule and list build as responseKeys.
            RealmList<FormFieldResponseRealmObject> managedresponseValueList = realmSource.realmGet$responseValue();
            RealmList<FormFieldResponseRealmObject> unmanagedresponseValueList = new RealmList<FormFieldResponseRealmObject>();
            unmanagedCopy.realmSet$responseValue(unmanagedresponseValueList);
            int nextDepth = currentDepth + 1;
            int size = managedresponseValueList.size();
            for (int i = 0; i < size; i++) {
                FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createDetachedCopy(managedresponseValueList.get(i), nextDepth, maxDepth, cache);
                unmanagedresponseValueList.add(item);
            }
        }

        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$responsesInOrder(null);
        } else {
            // Copied through the shared cache, so an item also in responseValue becomes one shared
            // unmanaged instance.
            RealmList<FormFieldResponseRealmObject> managedresponsesInOrderList = realmSource.realmGet$responsesInOrder();
            RealmList<FormFieldResponseRealmObject> unmanagedresponsesInOrderList = new RealmList<FormFieldResponseRealmObject>();
            unmanagedCopy.realmSet$responsesInOrder(unmanagedresponsesInOrderList);
            int nextDepth = currentDepth + 1;
            int size = managedresponsesInOrderList.size();
            for (int i = 0; i < size; i++) {
                FormFieldResponseRealmObject item = FormFieldResponseRealmObjectRealmProxy.createDetachedCopy(managedresponsesInOrderList.get(i), nextDepth, maxDepth, cache);
                unmanagedresponsesInOrderList.add(item);
            }
        }

        // Always called with the next depth; a null source link, or a depth past maxDepth, gives a
        // null link in the copy.
        unmanagedCopy.realmSet$lastResponse(FormFieldResponseRealmObjectRealmProxy.createDetachedCopy(realmSource.realmGet$lastResponse(), currentDepth + 1, maxDepth, cache));

        return unmanagedObject;
    }

    @Override
    public String toString() {
        // A deleted object or closed Realm prints a fixed text instead of reading the row.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Lists print as their sizes and the link as its type name or null. Example: two keys, no
        // values, three ordered responses and a set link give sizes 2, 0 and 3 and the type name.
        StringBuilder stringBuilder = new StringBuilder("FormResponseRealmModel = proxy[");
        stringBuilder.append("{responseKeys:");
        stringBuilder.append("RealmList<RealmString>[").append(realmGet$responseKeys().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{responseValue:");
        stringBuilder.append("RealmList<FormFieldResponseRealmObject>[").append(realmGet$responseValue().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{responsesInOrder:");
        stringBuilder.append("RealmList<FormFieldResponseRealmObject>[").append(realmGet$responsesInOrder().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastResponse:");
        stringBuilder.append(realmGet$lastResponse() != null ? "FormFieldResponseRealmObject" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an unmanaged model instance never equals a proxy, even with the
        // same data.
        if (o == null || getClass() != o.getClass()) return false;

        FormResponseRealmModelRealmProxy aFormResponseRealmModel = (FormResponseRealmModelRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aFormResponseRealmModel.proxyState.getRealm$realm().getPath();
        // Null-tolerant comparison: two null paths count as equal, a null against a non-null path
        // does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aFormResponseRealmModel.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row index is compared last, after path and table name have matched.
        if (proxyState.getRow$realm().getIndex() != aFormResponseRealmModel.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
