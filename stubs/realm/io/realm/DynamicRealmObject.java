// Stand-in for io.realm.DynamicRealmObject (Realm Java), written for this project.
// One stored row during a migration, its fields named by string.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRealmObject {

    private final JSONArray fields;
    private final JSONObject row;

    DynamicRealmObject(JSONArray fields, JSONObject row) {
        this.fields = fields;
        this.row = row;
    }

    public void setBoolean(String fieldName, boolean value) {
        try {
            if (!RealmObjectSchema.hasField(fields, fieldName)) {
                throw new IllegalArgumentException("Field name doesn't exist on object: " + fieldName);
            }
            row.put(fieldName, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
