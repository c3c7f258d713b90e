// Stand-in for io.realm.Realm (Realm Java), written for this project: a small object store.
// Each configuration's file holds that store's objects; it is read at the first open and written
// again at every committed transaction (see ObjectStore), so stored objects outlast a restart of
// the app. A Realm is a handle on the store of its configuration's file.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final ObjectStore store;
    private boolean closed;

    private Realm(ObjectStore store) {
        this.store = store;
    }

    /**
     * Called once as the app starts. Stores held in memory from before are dropped, so the next
     * open of each file reads it again, as a newly started process would.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ObjectStore.forgetAll();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getFilesDir() {
        return applicationContext == null ? null : applicationContext.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(ObjectStore.open(configuration));
    }

    public String getPath() {
        return store.configuration.getPath();
    }

    /** Writes the committed objects to a new file; an existing destination is refused. */
    public void writeCopyTo(File destination) {
        checkOpen();
        if (destination.exists()) {
            throw new IllegalArgumentException("The destination file already exists: " + destination.getAbsolutePath());
        }
        store.writeCopyTo(destination);
    }

    /** Ends this handle. When the store's last handle closes, the store is read from its file again at the next open. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            store.release();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /** A new object, stored from now on; needs a write transaction. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkInTransaction();
        return store.create(clazz);
    }

    /** Stores an unmanaged object with every object it links to; needs a write transaction. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        store.checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.adopt(object);
        return object;
    }

    /**
     * A new object filled from a JSON object whose keys are the field names; nested objects and
     * arrays fill linked objects and lists. Needs a write transaction.
     */
    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, String json) {
        checkOpen();
        store.checkInTransaction();
        return store.createFromJson(clazz, json);
    }

    /** Blocks while another thread writes to the same file. */
    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    /** Makes the transaction's changes visible and writes the store to its file. */
    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Undoes every change made since beginTransaction. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    /** Runs the transaction and commits it; if it throws, its changes are cancelled and the exception passed on. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (store.isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
