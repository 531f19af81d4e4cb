package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A ZFS dataset or zvol of a storage array (pool.dataset.query and create). Also sent as the
 * create parameter, so only the values that were set are written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Dataset {

    /**
     * Full name, e.g. tank/vmware/ds1; a pool's root dataset is named after the pool.
     */
    private String name;

    private String pool;

    /**
     * e.g. /mnt/tank/vmware/ds1; null for zvols.
     */
    private String mountpoint;

    private long usedBytes;

    private long availableBytes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    public void setAvailableBytes(long availableBytes) {
        this.availableBytes = availableBytes;
    }

    @Override
    public String toString() {
        return "Dataset [name=" + name + ", pool=" + pool + ", mountpoint=" + mountpoint + "]";
    }
}
