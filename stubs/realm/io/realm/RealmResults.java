// Stand-in for io.realm.RealmResults (Realm Java), written for this project.
// The objects a query matched, in the order they were stored.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final ObjectStore store;
    private final List<E> objects;

    RealmResults(ObjectStore store, List<E> objects) {
        this.store = store;
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Throws IndexOutOfBoundsException when nothing matched. */
    public E first() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    /** Throws IndexOutOfBoundsException when nothing matched. */
    public E last() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(objects.size() - 1);
    }

    /** Deletes every object in these results from the store; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        boolean deleted = !objects.isEmpty();
        for (E object : objects) {
            store.delete(object);
        }
        objects.clear();
        return deleted;
    }
}
