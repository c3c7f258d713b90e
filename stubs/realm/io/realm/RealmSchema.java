// Stand-in for io.realm.RealmSchema (Realm Java), written for this project.
// The stored tables by class name (the model's simple class name, as Realm names them).
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmSchema {

    private final JSONArray storedTables;

    RealmSchema(JSONArray storedTables) {
        this.storedTables = storedTables;
    }

    /**
     * The stand-in's file lists only the classes it has stored objects of, while Realm's schema
     * holds every model class: a class with no table in the file gets an empty one.
     */
    public RealmObjectSchema get(String className) {
        try {
            for (int i = 0; i < storedTables.length(); i++) {
                JSONObject table = storedTables.getJSONObject(i);
                if (table.getString("name").equals(className)) {
                    return new RealmObjectSchema(table);
                }
            }
            JSONObject table = new JSONObject().put("name", className)
                    .put("fields", new JSONArray()).put("rows", new JSONArray());
            storedTables.put(table);
            return new RealmObjectSchema(table);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
