// Part of the stand-in for io.realm (Realm Java), written for this project; not a Realm class.
// The objects of one configuration's file. They are kept in memory as the model objects
// themselves, one table per model class in the order they were stored, and written to the file
// as JSON at every commit: each row holds the model's fields by name (static and transient
// fields are not stored), a link to another stored object as {"$ref": table, "$row": index}.
// The file is read at the first open, after running the configuration's migration when the
// file's schema version is lower. A transaction holds the file's write lock; cancelling it puts
// back the tables and every stored object's fields as they were when it began.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class ObjectStore {

    private interface ObjectMaker {
        RealmObject make(Object json, Class<?> clazz) throws JSONException;
    }

    private static final Map<String, ObjectStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private int handles;

    // what cancel puts back: each table's objects and each object's field values
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    private ObjectStore(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The store of the configuration's file, read from the file unless already open. */
    static ObjectStore open(RealmConfiguration configuration) {
        synchronized (OPEN) {
            String path = configuration.getPath();
            ObjectStore store = OPEN.get(path);
            if (store == null) {
                store = new ObjectStore(configuration);
                store.load();
                OPEN.put(path, store);
            } else if (!store.configuration.equals(configuration)) {
                throw new IllegalArgumentException("Configurations cannot be different if used to open the same file: " + path);
            }
            store.handles++;
            return store;
        }
    }

    static void forgetAll() {
        synchronized (OPEN) {
            OPEN.clear();
        }
    }

    void release() {
        synchronized (OPEN) {
            handles--;
            if (handles <= 0 && !writeLock.isLocked() && OPEN.get(configuration.getPath()) == this) {
                OPEN.remove(configuration.getPath());
            }
        }
    }

    // ---- model classes

    /** The stored fields of a model class: every non-static, non-transient field below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only static, transient and synthetic fields are skipped; an @Ignore
                    // annotation is not looked at, unlike Realm, which leaves such fields out of
                    // the schema.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    if (!isStorable(field.getType())) {
                        throw new IllegalArgumentException("Field '" + field.getName() + "' of " + clazz.getSimpleName()
                                + " has a type the store cannot keep: " + field.getType().getName());
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fields = Collections.unmodifiableList(fields);
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * A byte[] field is rejected here, unlike Realm, which stores byte arrays.
     */
    private static boolean isStorable(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Date.class || type == Boolean.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Float.class || type == Double.class
                || RealmObject.class.isAssignableFrom(type) || type == RealmList.class;
    }

    private static String tableName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    // ---- reading and changing objects

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            fields(clazz);
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    <E extends RealmObject> E create(Class<E> clazz) {
        // No @PrimaryKey is read, so a class with one gets no key or uniqueness check, unlike
        // Realm, whose createObject throws for such a class unless the key value is given.
        E object = instantiate(clazz);
        manage(object);
        return object;
    }

    private synchronized void manage(RealmObject object) {
        object.realm$store = this;
        object.realm$deleted = false;
        table(object.getClass()).add(object);
    }

    synchronized void delete(RealmObject object) {
        if (object.realm$store != this || object.realm$deleted) {
            return;
        }
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        // Other objects' links to this one are cleared only at commit, by adoptLinks, so until
        // then they still point at it, unlike Realm, which clears them when the object is deleted.
        object.realm$deleted = true;
    }

    /** Stores the object and every unmanaged object it links to, directly or through others. */
    synchronized void adopt(RealmObject object) {
        // The given instance itself is stored, not a copy, unlike Realm's copyToRealm, which
        // returns a managed copy and leaves the given object unmanaged.
        if (object.realm$store == null) {
            manage(object);
        } else if (object.realm$store != this) {
            throw new IllegalArgumentException("Objects which belong to another Realm cannot be copied into this one.");
        }
        adoptLinks(new ArrayDeque<>(Collections.singletonList(object)));
    }

    /**
     * Follows the links of the queued objects: unmanaged objects they link to are stored as
     * Realm does when a managed object is given one, links to deleted objects are cleared.
     */
    private void adoptLinks(Deque<RealmObject> queue) {
        try {
            while (!queue.isEmpty()) {
                RealmObject object = queue.poll();
                for (Field field : fields(object.getClass())) {
                    Object value = field.get(object);
                    if (value instanceof RealmObject) {
                        RealmObject linked = (RealmObject) value;
                        if (linked.realm$deleted) {
                            field.set(object, null);
                        } else if (adoptLinked(linked)) {
                            queue.add(linked);
                        }
                    } else if (value instanceof RealmList) {
                        List<?> list = (List<?>) value;
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i) instanceof RealmObject) {
                                RealmObject linked = (RealmObject) list.get(i);
                                if (linked.realm$deleted) {
                                    list.remove(i);
                                } else if (adoptLinked(linked)) {
                                    queue.add(linked);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean adoptLinked(RealmObject linked) {
        if (linked.realm$store == null) {
            manage(linked);
            return true;
        }
        if (linked.realm$store != this) {
            throw new IllegalArgumentException("Objects which belong to another Realm cannot be linked from this one.");
        }
        return false;
    }

    <E extends RealmObject> E createFromJson(Class<E> clazz, String json) {
        try {
            return fill(create(clazz), new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create Json object from string", e);
        }
    }

    /** Sets each field the JSON object has a key for; other fields keep their values. */
    private <E extends RealmObject> E fill(E object, JSONObject json) throws JSONException {
        try {
            for (Field field : fields(object.getClass())) {
                if (!json.has(field.getName())) {
                    continue;
                }
                Object value = json.get(field.getName());
                if (value == JSONObject.NULL && field.getType().isPrimitive()) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '" + field.getName() + "' to null.");
                }
                field.set(object, fromJson(value, field.getType(), field.getGenericType(),
                        (nested, clazz) -> fill(create(clazz.asSubclass(RealmObject.class)), (JSONObject) nested)));
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transactions

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void begin() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        writeLock.lock();
        synchronized (this) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            try {
                for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                    savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                    List<Field> fields = fields(entry.getKey());
                    for (RealmObject object : entry.getValue()) {
                        Object[] values = new Object[fields.size() * 2];
                        for (int i = 0; i < fields.size(); i++) {
                            Object value = fields.get(i).get(object);
                            values[2 * i] = value;
                            if (value instanceof RealmList) {
                                values[2 * i + 1] = new ArrayList<>((RealmList<?>) value);
                            }
                        }
                        savedValues.put(object, values);
                    }
                }
            } catch (IllegalAccessException e) {
                writeLock.unlock();
                throw new IllegalStateException(e);
            }
        }
    }

    void commit() {
        checkInTransaction();
        try {
            synchronized (this) {
                Deque<RealmObject> queue = new ArrayDeque<>();
                for (List<RealmObject> table : new ArrayList<>(tables.values())) {
                    queue.addAll(table);
                }
                // Unmanaged objects put into links during the transaction join the tables only
                // here, so objects() does not return them before commit, unlike Realm, which
                // copies them in as the link is set.
                adoptLinks(queue);
                write(configuration.getRealmFile());
                savedTables = null;
                savedValues = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void cancel() {
        checkInTransaction();
        try {
            synchronized (this) {
                for (List<RealmObject> table : tables.values()) {
                    for (RealmObject object : table) {
                        if (!savedValues.containsKey(object)) {
                            object.realm$store = null;
                        }
                    }
                }
                tables.clear();
                tables.putAll(savedTables);
                for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
                    RealmObject object = entry.getKey();
                    Object[] values = entry.getValue();
                    List<Field> fields = fields(object.getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = values[2 * i];
                        if (value instanceof RealmList) {
                            RealmList list = (RealmList) value;
                            list.clear();
                            list.addAll((List) values[2 * i + 1]);
                        }
                        fields.get(i).set(object, value);
                    }
                    object.realm$store = this;
                    object.realm$deleted = false;
                }
                savedTables = null;
                savedValues = null;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            writeLock.unlock();
        }
    }

    void writeCopyTo(File destination) {
        if (isInTransaction()) {
            throw new IllegalStateException("A copy cannot be written during a write transaction.");
        }
        writeLock.lock();
        try {
            synchronized (this) {
                write(destination);
            }
        } finally {
            writeLock.unlock();
        }
    }

    // ---- the file

    private void load() {
        File file = configuration.getRealmFile();
        long version = configuration.getSchemaVersion();
        if (!file.exists()) {
            // Realm creates the file when it is first opened
            file.getParentFile().mkdirs();
            write(file);
            return;
        }
        try {
            // The file holds JSON, not Realm's binary format, so a file written by Realm cannot be
            // read here, nor this one by Realm.
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            long storedVersion = root.getLong("schemaVersion");
            JSONArray storedTables = root.getJSONArray("tables");
            if (storedVersion > version) {
                throw new IllegalArgumentException("Provided schema version " + version
                        + " is less than last set version " + storedVersion + ".");
            }
            if (storedVersion < version) {
                RealmMigration migration = configuration.getMigration();
                if (migration == null) {
                    // This is an IllegalStateException, unlike Realm, which throws
                    // RealmMigrationNeededException here.
                    throw new IllegalStateException("Migration is required from schema version " + storedVersion
                            + " to " + version + " for " + file.getPath());
                }
                migration.migrate(new DynamicRealm(storedTables), storedVersion, version);
            }
            read(storedTables);
            if (storedVersion < version) {
                write(file);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not read " + file.getPath(), e);
        }
    }

    private void read(JSONArray storedTables) throws JSONException {
        Map<String, List<RealmObject>> byName = new HashMap<>();
        List<JSONArray> rows = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        for (int t = 0; t < storedTables.length(); t++) {
            JSONObject table = storedTables.getJSONObject(t);
            if (!table.has("class")) {
                continue; // a table a migration looked up but which holds no class
            }
            Class<?> clazz;
            try {
                clazz = Class.forName(table.getString("class"), true, ObjectStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Stored class not found: " + table.getString("class"), e);
            }
            JSONArray tableRows = table.getJSONArray("rows");
            List<RealmObject> objects = table(clazz);
            for (int r = 0; r < tableRows.length(); r++) {
                RealmObject object = instantiate(clazz.asSubclass(RealmObject.class));
                object.realm$store = this;
                objects.add(object);
            }
            byName.put(table.getString("name"), objects);
            rows.add(tableRows);
            classes.add(clazz);
        }
        ObjectMaker resolve = (ref, clazz) -> {
            JSONObject link = (JSONObject) ref;
            List<RealmObject> target = byName.get(link.getString("$ref"));
            int row = link.getInt("$row");
            return target == null || row >= target.size() ? null : target.get(row);
        };
        try {
            for (int t = 0; t < classes.size(); t++) {
                List<RealmObject> objects = table(classes.get(t));
                for (int r = 0; r < objects.size(); r++) {
                    JSONObject row = rows.get(t).getJSONObject(r);
                    for (Field field : fields(classes.get(t))) {
                        // Stored fields are not checked against the model after a migration: a
                        // missing field passes and an extra one is ignored, unlike Realm, which
                        // throws RealmMigrationNeededException when the schemas differ.
                        if (!row.has(field.getName())) {
                            continue; // a field the file does not have keeps its constructor value
                        }
                        Object value = row.get(field.getName());
                        if (value == JSONObject.NULL && field.getType().isPrimitive()) {
                            continue;
                        }
                        field.set(objects.get(r), fromJson(value, field.getType(), field.getGenericType(), resolve));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(File file) {
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not write " + file.getPath(), e);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IllegalStateException("Could not write " + file.getPath());
        }
    }

    private JSONObject toJson() throws JSONException {
        Map<RealmObject, Integer> rowOf = new IdentityHashMap<>();
        for (List<RealmObject> table : tables.values()) {
            for (int r = 0; r < table.size(); r++) {
                rowOf.put(table.get(r), r);
            }
        }
        JSONArray tablesJson = new JSONArray();
        try {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                List<Field> fields = fields(entry.getKey());
                JSONArray names = new JSONArray();
                for (Field field : fields) {
                    names.put(field.getName());
                }
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields) {
                        row.put(field.getName(), toJson(field.get(object), rowOf));
                    }
                    rows.put(row);
                }
                tablesJson.put(new JSONObject().put("name", tableName(entry.getKey()))
                        .put("class", entry.getKey().getName()).put("fields", names).put("rows", rows));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("schemaVersion", configuration.getSchemaVersion()).put("tables", tablesJson);
    }

    /** A link to an object not stored here (unmanaged or deleted) is written as null. */
    private static Object toJson(Object value, Map<RealmObject, Integer> rowOf) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof RealmObject) {
            Integer row = rowOf.get(value);
            return row == null ? JSONObject.NULL
                    : new JSONObject().put("$ref", tableName(value.getClass())).put("$row", row.intValue());
        }
        if (value instanceof RealmList) {
            JSONArray array = new JSONArray();
            for (Object element : (RealmList<?>) value) {
                Object json = toJson(element, rowOf);
                if (json != JSONObject.NULL || !(element instanceof RealmObject)) {
                    array.put(json);
                }
            }
            return array;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if ((value instanceof Double || value instanceof Float) && !isFinite(((Number) value).doubleValue())) {
            return value.toString(); // JSON has no NaN or infinity
        }
        return value;
    }

    private static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** A JSON value as a field of the given type; objects are made (or looked up) by the maker. */
    private static Object fromJson(Object json, Class<?> type, Type genericType, ObjectMaker maker) throws JSONException {
        if (json == JSONObject.NULL) {
            return type == RealmList.class ? new RealmList<>() : null;
        }
        if (RealmObject.class.isAssignableFrom(type)) {
            return maker.make(json, type);
        }
        if (type == RealmList.class) {
            Class<?> elementType = Object.class;
            if (genericType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    elementType = (Class<?>) argument;
                }
            }
            JSONArray array = (JSONArray) json;
            RealmList<Object> list = new RealmList<>();
            for (int i = 0; i < array.length(); i++) {
                Object element = fromJson(array.get(i), elementType, null, maker);
                if (element != null || !RealmObject.class.isAssignableFrom(elementType)) {
                    list.add(element);
                }
            }
            return list;
        }
        return scalar(json, type);
    }

    private static Object scalar(Object json, Class<?> type) {
        if (type == String.class) {
            return json.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
        }
        if (type == Date.class) {
            return new Date(json instanceof Number ? ((Number) json).longValue()
                    : Long.parseLong(json.toString().replaceAll("[^-0-9]", "")));
        }
        Number number = json instanceof Number ? (Number) json : new BigDecimal(json.toString());
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        return json;
    }

    private static <E extends RealmObject> E instantiate(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an object of " + clazz.getName()
                    + "; a model class needs a constructor without arguments", e);
        }
    }
}
