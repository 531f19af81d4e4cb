/*
 * Plain bean that Jackson maps to and from JSON: unknown incoming properties are skipped, and null
 * fields (name, path) are left out when it is written.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A pool of a storage array (pool.query, REST /storage/volume/).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Volume {

    private String name;

    /**
     * Mount path, e.g. /mnt/tank.
     */
    private String path;

    /**
     * Free space in bytes.
     */
    private long available;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Because available is a primitive long, JSON without this field reads as 0, and NON_NULL
     * inclusion never drops it on output.
     */
    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "Volume [name=" + name + ", path=" + path + ", available=" + available + "]";
    }
}
