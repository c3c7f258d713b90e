// Stand-in for io.realm.RealmMigration (Realm Java), written for this project.
// Called when a stored file's schema version is below the configuration's.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
