// Stand-in for io.realm.RealmQuery (Realm Java), written for this project.
// Conditions name the model's fields; they are all to hold (AND), as chained calls do in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean holds(Object value);
    }

    private final ObjectStore store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(ObjectStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> value == null ? v == null
                : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v instanceof Date && ((Date) v).after(value));
    }

    /**
     * Unlike Realm, which throws IllegalStateException once its instance is closed, this stub runs
     * the query without checking whether the handle that made it is still open.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, matches());
    }

    /** The first stored match, or null. */
    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Only the field name is checked here; unlike Realm, which throws when the value's type does
     * not match the field's, a mismatched condition in this stub simply fails to match.
     */
    private RealmQuery<E> add(String fieldName, Condition condition) {
        Field field = ObjectStore.field(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + clazz.getSimpleName());
        }
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    private List<E> matches() {
        List<E> result = new ArrayList<>();
        for (E object : store.objects(clazz)) {
            if (holds(object)) {
                result.add(object);
            }
        }
        return result;
    }

    private boolean holds(E object) {
        try {
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).holds(fields.get(i).get(object))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
