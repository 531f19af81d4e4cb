/*
 * Holds one array's row for the UI, created either empty for Jackson or from a StorageArray. In
 * the second case id, address, protocol, version and status are copied, and sizes, high
 * availability and Fibre Channel stay at their defaults until set. Equality and hash use only ip,
 * so a set keeps one Device per address even when other fields differ. NON_NULL drops only null
 * strings; the long and boolean fields are always written.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A storage array as shown in the UI: what is stored about it plus its sizes, high availability
 * and Fibre Channel support as last read. Devices are equal when their addresses are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device {

    /**
     * Reachability of an array; stored in {@link StorageArray#getStatus()} by name.
     */
    public enum Status {
        ONLINE, OFFLINE, BACKOFF, AUTH_FAILED
    }

    private long id;

    private String ip;

    private String protocol;

    private String version;

    /**
     * Holds a Status name when copied from a StorageArray, kept as a plain string.
     */
    private String status;

    /**
     * Zero until set, and still serialized as 0 because primitives are never null.
     */
    private long totalSize;

    private long usedSize;

    private long freeSize;

    /**
     * ENABLED, DISABLED or NOT AVAILABLE.
     */
    private String highAvailability;

    private boolean fcSupport;

    /**
     * The no-argument constructor lets Jackson build instances when reading JSON.
     */
    public Device() {
    }

    /**
     * Copies the id, address, protocol, version and status of the array.
     */
    public Device(StorageArray storage) {
        // The storage argument must not be null; the first getter call would throw.
        this.id = storage.getId();
        this.ip = storage.getIp();
        this.protocol = storage.getProtocol();
        this.version = storage.getVersion();
        this.status = storage.getStatus();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(long usedSize) {
        this.usedSize = usedSize;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }

    public String getHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(String highAvailability) {
        this.highAvailability = highAvailability;
    }

    /**
     * Pins the JSON name on both accessors. Jackson would otherwise derive "fcsupport" from
     * isFCSupport, because it lowercases the leading capitals.
     */
    @JsonProperty("fcSupport")
    public boolean isFCSupport() {
        return fcSupport;
    }

    @JsonProperty("fcSupport")
    public void setFCSupport(boolean fcSupport) {
        this.fcSupport = fcSupport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        // Two devices with null ip are equal, and devices with the same ip are equal whatever
        // their sizes or status.
        return Objects.equals(ip, ((Device) o).ip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ip);
    }

    @Override
    public String toString() {
        // Leaves out id and protocol, so log lines identify a device by its address.
        return "Device [ip=" + ip + ", version=" + version + ", status=" + status + ", totalSize=" + totalSize
                + ", usedSize=" + usedSize + ", freeSize=" + freeSize + ", highAvailability=" + highAvailability
                + ", fcSupport=" + fcSupport + "]";
    }
}
