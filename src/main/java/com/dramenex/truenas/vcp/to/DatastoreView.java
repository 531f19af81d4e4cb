package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * A vCenter datastore backed by a storage array, as listed in the UI. Two views are equal when
 * they name the same datastore, so a datastore mounted on several hosts is listed once.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatastoreView {

    private String name;

    /**
     * Names of the hosts mounting the datastore, comma separated.
     */
    private String hostNameIP;

    private String status;

    private long capacity;

    private long free;

    /**
     * Path of the backing extent or NFS share on the array.
     */
    private String volumeName;

    /**
     * VMFS major version; 3 for NFS.
     */
    private int version;

    /**
     * VMFS or NFS.
     */
    private String type;

    private String dataPathIP;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostNameIP() {
        return hostNameIP;
    }

    public void setHostNameIP(String hostNameIP) {
        this.hostNameIP = hostNameIP;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataPathIP() {
        return dataPathIP;
    }

    public void setDataPathIP(String dataPathIP) {
        this.dataPathIP = dataPathIP;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatastoreView)) {
            return false;
        }
        return Objects.equals(name, ((DatastoreView) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
