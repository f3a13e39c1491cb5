// Stand-in for the Realm database (stubs/realm): the served library is native Android code that can't
// load on the JVM, so this keeps the process's objects in memory, with the calls the app makes.
package io.realm;

import android.content.Context;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The process's one store. Objects made by createObject or copyToRealmOrUpdate are stored, and so,
 * at each commit, is every object reachable from a stored one through its RealmObject and RealmList
 * fields; then every @LinkingObjects field is filled anew. A transaction holds the write lock from
 * begin to commit.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Realm defaultInstance;

    private final Set<RealmObject> stored = ConcurrentHashMap.newKeySet();
    private final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Opens the process's store, empty, as memory holds nothing from an earlier process.
     */
    public static void init(Context context) {
        defaultInstance = new Realm();
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public void refresh() {
    }

    /**
     * The one store lives as long as the process, so an instance holds nothing of its own to
     * release.
     */
    public void close() {
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            storeReachable();
            updateLinks();
        } finally {
            writeLock.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            store(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = createObject(clazz);
        writeField(primaryKey(clazz), object, primaryKeyValue);
        return object;
    }

    /**
     * Stores the object, or, when an object of its class with the same primary key is stored,
     * copies its fields onto that one and returns it.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (stored.contains(object)) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object keyValue = readField(object, key);
            for (RealmObject existing : objectsOf(object.getClass())) {
                if (Objects.equals(readField(existing, key), keyValue)) {
                    for (Field field : fields(object.getClass())) {
                        if (!field.isAnnotationPresent(LinkingObjects.class)) {
                            writeField(field, existing, readField(object, field));
                        }
                    }
                    return (E) existing;
                }
            }
        }
        store(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) objectsOf(clazz));
    }

    private List<RealmObject> objectsOf(Class<?> clazz) {
        List<RealmObject> objects = new ArrayList<>();
        for (RealmObject object : stored) {
            if (object.getClass() == clazz) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * Adds the object; a stored object's RealmList fields are never null.
     */
    private boolean store(RealmObject object) {
        if (!stored.add(object)) {
            return false;
        }
        for (Field field : fields(object.getClass())) {
            if (field.getType() == RealmList.class && readField(object, field) == null) {
                writeField(field, object, new RealmList<>());
            }
        }
        return true;
    }

    private void storeReachable() {
        Deque<RealmObject> toVisit = new ArrayDeque<>(stored);
        while (!toVisit.isEmpty()) {
            RealmObject object = toVisit.pop();
            for (Field field : fields(object.getClass())) {
                Object value = readField(object, field);
                List<Object> children = new ArrayList<>();
                if (value instanceof RealmObject) {
                    children.add(value);
                } else if (value instanceof RealmList) {
                    children.addAll((RealmList<?>) value);
                }
                for (Object child : children) {
                    if (child instanceof RealmObject && store((RealmObject) child)) {
                        toVisit.push((RealmObject) child);
                    }
                }
            }
        }
    }

    private void updateLinks() {
        for (RealmObject object : stored) {
            for (Field field : fields(object.getClass())) {
                LinkingObjects link = field.getAnnotation(LinkingObjects.class);
                if (link == null) {
                    continue;
                }
                Class<?> source = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                List<RealmObject> linking = new ArrayList<>();
                for (RealmObject candidate : objectsOf(source)) {
                    Object value = readField(candidate, link.value());
                    if (value == object || (value instanceof RealmList && ((RealmList<?>) value).contains(object))) {
                        linking.add(candidate);
                    }
                }
                writeField(field, object, new RealmResults<>(linking));
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Reads the named field of a model, private ones included.
     */
    static Object readField(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                return readField(object, field);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + name);
    }

    private static Object readField(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeField(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
