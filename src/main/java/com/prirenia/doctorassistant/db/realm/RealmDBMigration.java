/*
 * Upgrades an existing Realm file's schema one step at a time when the file is opened with a
 * higher schema version. Version 0 gains a boolean on QuestionSetRealmModel and version 1 gains a
 * boolean on Preferences, and each new field is set to true on every existing object. All
 * instances compare equal, so configurations built with separate instances match.
 */
package com.prirenia.doctorassistant.db.realm;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class RealmDBMigration implements io.realm.RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.get("QuestionSetRealmModel")
                    .addField("show_head_to_toe_overlay", boolean.class);
            schema.get("QuestionSetRealmModel")
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setBoolean("show_head_to_toe_overlay", true);
                        }
                    });
            // Bumping oldVersion lets a version-0 file fall through into the version-1 step, so an
            // upgrade from 0 to 2 applies both changes in order.
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema.get("Preferences")
                    .addField("onlineSearch", boolean.class);
            schema.get("Preferences")
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setBoolean("onlineSearch", true);
                        }
                    });
        }
    }

    /**
     * Every instance returns the same hash, in line with equals below.
     */
    @Override
    public int hashCode() {
        return RealmDBMigration.class.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return o instanceof RealmDBMigration;
    }
}
