package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * DTO class to hold the details of Z Volume.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZvolDTO {

    /**
     * The id is a String here, unlike the int ids of extents and target-to-extent links.
     */
    private String id;

    /**
     * Defaults to VOLUME and is always written while non-null. Setting it to null makes NON_NULL
     * omit it.
     */
    private String type = "VOLUME";

    /**
     * volsize, sparse, avail, comments, used, storage and children are JsonIgnore. They are never
     * read from or written to JSON and must be filled in code.
     */
    @JsonIgnore
    private String volsize;

    /**
     * name and pool, with id and type, are the only fields that take part in JSON. A null one is
     * left out.
     */
    private String name;

    private String pool;

    @JsonIgnore
    private boolean sparse;

    @JsonIgnore
    private String avail;

    @JsonIgnore
    private String comments;

    @JsonIgnore
    private String used;

    @JsonIgnore
    private StorageArray storage;

    @JsonIgnore
    private String[] children;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the storage
     */
    public StorageArray getStorage() {
        return storage;
    }

    /**
     * @param storage the storage to set
     */
    public void setStorage(StorageArray storage) {
        this.storage = storage;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the volsize
     */
    public String getVolsize() {
        return volsize;
    }

    /**
     * @param volsize the volsize to set
     */
    public void setVolsize(String volsize) {
        this.volsize = volsize;
    }

    /**
     * @return the sparse
     */
    public boolean getSparse() {
        // Named getSparse rather than isSparse. The field is ignored by Jackson either way.
        return sparse;
    }

    /**
     * @param sparse the sparse to set
     */
    public void setSparse(boolean sparse) {
        this.sparse = sparse;
    }

    /**
     * @return the pool
     */
    public String getPool() {
        return pool;
    }

    /**
     * @param pool the pool to set
     */
    public void setPool(String pool) {
        this.pool = pool;
    }

    public String getAvail() {
        return avail;
    }

    public void setAvail(String avail) {
        this.avail = avail;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    /**
     * Prints only name, volsize and sparse. id, pool and type are left out.
     */
    @Override
    public String toString() {
        return "ZVol [name=" + getName() + ", volsize=" + getVolsize()
        + ", sparse=" + getSparse() + "]";
    }

}
