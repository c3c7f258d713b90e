// Stand-in for io.realm.DynamicRealm (Realm Java), written for this project.
// Given to a RealmMigration: the stored tables of a file being opened, before they become model
// objects (see ObjectStore).
package io.realm;

import org.json.JSONArray;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(JSONArray storedTables) {
        this.schema = new RealmSchema(storedTables);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
