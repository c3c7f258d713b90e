// Stand-in for io.realm.RealmObjectSchema (Realm Java), written for this project.
// Changes one stored table during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmObjectSchema {

    private final JSONObject table;

    RealmObjectSchema(JSONObject table) {
        this.table = table;
    }

    /** Adds the field to the table; every stored row gets false, 0 or null, by the field's type. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        try {
            JSONArray fields = table.getJSONArray("fields");
            if (hasField(fields, fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + table.getString("name") + "': " + fieldName);
            }
            fields.put(fieldName);
            Object initial = fieldType == boolean.class ? Boolean.FALSE
                    : fieldType.isPrimitive() ? (Object) 0 : JSONObject.NULL;
            JSONArray rows = table.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                rows.getJSONObject(i).put(fieldName, initial);
            }
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the function once with each stored row. */
    public RealmObjectSchema transform(Function function) {
        try {
            JSONArray rows = table.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                function.apply(new DynamicRealmObject(table.getJSONArray("fields"), rows.getJSONObject(i)));
            }
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean hasField(JSONArray fields, String fieldName) throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getString(i).equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
