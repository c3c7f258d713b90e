// Stand-in for io.realm.RealmConfiguration (Realm Java), written for this project.
// Names the store's file (directory and name), its schema version and the migration that brings
// an older file up to that version.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    private final File directory;
    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    File getRealmFile() {
        return new File(directory, name);
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    /**
     * Two configurations are equal when they name the same file with the same schema version and
     * equal migrations; a file may be opened only with configurations equal to the first.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RealmConfiguration)) {
            return false;
        }
        RealmConfiguration other = (RealmConfiguration) o;
        return getPath().equals(other.getPath()) && schemaVersion == other.schemaVersion
                && (migration == null ? other.migration == null : migration.equals(other.migration));
    }

    @Override
    public int hashCode() {
        int result = getPath().hashCode();
        result = 31 * result + (int) (schemaVersion ^ (schemaVersion >>> 32));
        return 31 * result + (migration == null ? 0 : migration.hashCode());
    }

    public static class Builder {

        private File directory;
        private String name = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private RealmMigration migration;

        /** The file defaults to default.realm in the files directory of the context given to Realm.init. */
        public Builder() {
            this.directory = Realm.getFilesDir();
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'dir' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            return new RealmConfiguration(this);
        }
    }
}
