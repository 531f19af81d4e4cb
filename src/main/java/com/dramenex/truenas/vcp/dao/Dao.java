package com.dramenex.truenas.vcp.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Store of entities of one class, each identified by its {@code id} field.
 *
 * @param <T> the entity class
 * @param <ID> the type of the id field
 */
public interface Dao<T, ID> {

    /**
     * @param clazz the entity class
     * @return every stored entity, in the stored order (empty if none)
     */
    List<T> getAll(Class<T> clazz);

    /**
     * @param clazz the entity class
     * @param field the name of a field of the class
     * @param value the value looked for, compared as text with the field's value
     * @return the first entity whose field has that value, or null
     */
    T getByData(Class<T> clazz, String field, Object value);

    /**
     * @param id the id, compared as text with the entity's id (so long, int and String ids work)
     * @param clazz the entity class
     * @return the entity with that id, or null
     */
    T read(Serializable id, Class<T> clazz);

    /**
     * Stores a new entity. A numeric id that is unset (0 or null) is assigned, as the highest
     * stored id plus one, and set on the entity; an entity with the id of a stored one replaces it.
     * @param entity the entity
     */
    void create(T entity);

    /**
     * Replaces the stored entity that has the same id.
     * @param entity the entity
     */
    void update(T entity);

    /**
     * Updates the entity if one with its id is stored, else creates it.
     * @param entity the entity
     */
    void save(T entity);

    /**
     * Removes the stored entity that has the same id.
     * @param entity the entity
     */
    void delete(T entity);
}
