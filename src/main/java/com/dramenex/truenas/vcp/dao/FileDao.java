/*
 * Keeps entities in one JSON list per class and answers every Dao call by reloading that list from
 * disk. Lookups walk the list, read the named field by reflection and compare values by their
 * toString text. The create, save, update and delete calls all go through write, which holds the
 * static lock while it loads the list, changes it in memory and hands it to store. The reflective
 * helpers search up the superclass chain, so an id declared in a parent class is used too.
 */
package com.dramenex.truenas.vcp.dao;

import com.dramenex.truenas.vcp.util.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dao keeping each entity class in a JSON file, {@code APP_HOME/db/<class simple name>.json},
 * written with Gson so that every non-transient field is stored (Jackson annotations play no
 * part). The file is read on every call, so changes made by another process sharing APP_HOME are
 * seen at once; writes are serialized and replace the file atomically.
 *
 * @param <T> the entity class
 * @param <ID> the type of the entity's id field
 */
public class FileDao<T, ID> implements Dao<T, ID> {

    private static final Logger logger = LogManager.getLogger(FileDao.class);

    /**
     * Every entity class must declare this field, in itself or in a superclass; idField throws
     * IllegalArgumentException when it is missing.
     */
    private static final String ID_FIELD = "id";

    /** Shared by every instance, since several Dao beans may store the same class. */
    private static final Object WRITE_LOCK = new Object();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    @Override
    public List<T> getAll(Class<T> clazz) {
        return loadForRead(clazz);
    }

    @Override
    public T getByData(Class<T> clazz, String field, Object value) {
        Field f = findField(clazz, field);
        if (f == null) {
            logger.error("{} has no field {}", clazz.getSimpleName(), field);
            return null;
        }
        // A null value never matches, because it is turned away here rather than compared.
        String wanted = text(value);
        if (wanted == null) {
            return null;
        }
        // The first match in stored order wins, so when several entities share a field value only
        // the earliest is returned.
        for (T entity : loadForRead(clazz)) {
            if (wanted.equals(text(get(f, entity)))) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public T read(Serializable id, Class<T> clazz) {
        String wanted = text(id);
        if (wanted == null) {
            return null;
        }
        // This is outside loadForRead's catch, so a class without an id field makes the exception
        // reach the caller.
        Field idField = idField(clazz);
        for (T entity : loadForRead(clazz)) {
            if (wanted.equals(text(get(idField, entity)))) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public void create(T entity) {
        // The create and save calls pass the same flags, so both assign an unset id and replace a
        // stored entity with the same id.
        write(entity, true, true);
    }

    @Override
    public void update(T entity) {
        write(entity, false, true);
    }

    @Override
    public void save(T entity) {
        write(entity, true, true);
    }

    @Override
    public void delete(T entity) {
        // With mayAdd false, delete never assigns an id, so an entity with an unset or unknown id
        // only logs a warning.
        write(entity, false, false);
    }

    /**
     * Stores or removes an entity under the write lock.
     * @param entity the entity
     * @param mayAdd whether an entity whose id is not stored is added
     * @param keep false to remove the stored entity with the same id
     */
    private void write(T entity, boolean mayAdd, boolean keep) {
        if (entity == null) {
            logger.warn("Ignoring a null entity");
            return;
        }
        // The runtime class chooses the file, so a subclass instance goes to the subclass's own
        // file.
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) entity.getClass();
        Field idField = idField(clazz);
        // Load, change and store must share one lock; otherwise two writers could load the same
        // list and the later store would drop the other's change.
        synchronized (WRITE_LOCK) {
            List<T> entities = load(clazz);
            Object id = get(idField, entity);
            // Example: with stored ids 3 and 5, a new entity with id 0 gets 6, so indexOf finds
            // nothing and it is appended. isNumeric is tested before the cast, so a String id is
            // never cast to Number.
            if (mayAdd && isNumeric(idField) && (id == null || ((Number) id).longValue() == 0)) {
                id = nextId(entities, idField);
                set(idField, entity, id);
            }
            // A null id gives null text, and indexOf then returns -1.
            int index = indexOf(entities, idField, text(id));
            if (!keep) {
                if (index < 0) {
                    logger.warn("No stored {} with id {} to delete", clazz.getSimpleName(), id);
                    return;
                }
                entities.remove(index);
            } else if (index >= 0) {
                entities.set(index, entity);
            } else if (mayAdd) {
                entities.add(entity);
            } else {
                logger.warn("No stored {} with id {} to update", clazz.getSimpleName(), id);
                return;
            }
            // This is reached only when the list changed, because the warning branches return
            // before it.
            store(clazz, entities);
            logger.debug("{} {} with id {}", keep ? "Stored" : "Deleted", clazz.getSimpleName(), id);
        }
    }

    private List<T> loadForRead(Class<T> clazz) {
        try {
            return load(clazz);
        } catch (RuntimeException e) {
            logger.error("Cannot read the stored {} entities", clazz.getSimpleName(), e);
            return new ArrayList<>();
        }
    }

    /**
     * @return the stored entities; fails (unchecked) if the file exists but cannot be read, so
     * that a write never replaces a file it could not understand
     */
    private List<T> load(Class<T> clazz) {
        Path file = file(clazz);
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        try {
            String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // Gson gives null for an empty file, and null elements are dropped so the reflective
            // helpers never see them.
            List<T> entities = gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
            List<T> result = new ArrayList<>();
            if (entities != null) {
                for (T entity : entities) {
                    if (entity != null) {
                        result.add(entity);
                    }
                }
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private void store(Class<T> clazz, List<T> entities) {
        Path file = file(clazz);
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the target directory, so the move stays on one file system
            // where an atomic rename can work. The fallback move still replaces the file, though
            // not atomically.
            Path temp = Files.createTempFile(file.getParent(), clazz.getSimpleName(), ".tmp");
            Files.write(temp, gson.toJson(entities).getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private static Path file(Class<?> clazz) {
        // Only the simple name is used, so same-named classes from different packages share one
        // file.
        return Paths.get(Constants.APP_HOME, "db", clazz.getSimpleName() + ".json");
    }

    private int indexOf(List<T> entities, Field idField, String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < entities.size(); i++) {
            if (id.equals(text(get(idField, entities.get(i))))) {
                return i;
            }
        }
        return -1;
    }

    private Object nextId(List<T> entities, Field idField) {
        long max = 0;
        for (T entity : entities) {
            Object value = get(idField, entity);
            if (value != null) {
                // Null ids are skipped and max starts at 0, so an empty list yields id 1.
                max = Math.max(max, ((Number) value).longValue());
            }
        }
        long next = max + 1;
        Class<?> type = idField.getType();
        if (type == int.class || type == Integer.class) {
            // When the next id passes Integer.MAX_VALUE, toIntExact throws ArithmeticException
            // instead of wrapping to a negative id.
            return Math.toIntExact(next);
        }
        return next;
    }

    private static boolean isNumeric(Field field) {
        Class<?> type = field.getType();
        return type == long.class || type == Long.class || type == int.class || type == Integer.class;
    }

    private static Field idField(Class<?> clazz) {
        Field field = findField(clazz, ID_FIELD);
        if (field == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no id field");
        }
        return field;
    }

    private static Field findField(Class<?> clazz, String name) {
        // The first declaration found from the class upward wins, so a subclass field hides a
        // parent field of the same name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // This lets get and set reach private fields.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field.getName(), e);
        }
    }

    private static void set(Field field, Object entity, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set field " + field.getName(), e);
        }
    }

    private static String text(Object value) {
        // Ids and field values are compared in this text form, so Integer 7, Long 7 and "7" all
        // match.
        return value == null ? null : value.toString();
    }
}
