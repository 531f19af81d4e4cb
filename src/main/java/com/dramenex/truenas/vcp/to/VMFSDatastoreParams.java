package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of a VMFS datastore: the pool and size of its zvol, the VMFS version, an optional
 * Fibre Channel port, the array's host names for an ALUA pair and, towards the UI, the pools
 * offered.
 */
public class VMFSDatastoreParams extends AbstractDatastoreParams {

    /**
     * Size as entered, in {@link #getDatastoreSizeUnit()} units.
     */
    private String datastoreSize;

    /**
     * e.g. G (a "B" is appended when converting).
     */
    private String datastoreSizeUnit;

    /**
     * The pool (or its path) holding the zvol.
     */
    private String volumeName;

    private int vmfsVersion;

    private boolean isSparse;

    private FCPort fcPort;

    /**
     * Fully qualified names of the two controllers.
     */
    private String[] fqdn;

    private List<VolumeDetails> volumeDetails;

    public String getDatastoreSize() {
        return datastoreSize;
    }

    public void setDatastoreSize(String datastoreSize) {
        this.datastoreSize = datastoreSize;
    }

    public String getDatastoreSizeUnit() {
        return datastoreSizeUnit;
    }

    public void setDatastoreSizeUnit(String datastoreSizeUnit) {
        this.datastoreSizeUnit = datastoreSizeUnit;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public int getVmfsVersion() {
        return vmfsVersion;
    }

    public void setVmfsVersion(int vmfsVersion) {
        this.vmfsVersion = vmfsVersion;
    }

    @JsonProperty("isSparse")
    public boolean getIsSparse() {
        return isSparse;
    }

    @JsonProperty("isSparse")
    public void setIsSparse(boolean isSparse) {
        this.isSparse = isSparse;
    }

    public FCPort getFcPort() {
        return fcPort;
    }

    public void setFcPort(FCPort fcPort) {
        this.fcPort = fcPort;
    }

    @JsonProperty("fqdn")
    public String[] getFQDN() {
        return fqdn;
    }

    @JsonProperty("fqdn")
    public void setFQDN(String[] fqdn) {
        this.fqdn = fqdn;
    }

    public List<VolumeDetails> getVolumeDetails() {
        return volumeDetails;
    }

    public void setVolumeDetails(List<VolumeDetails> volumeDetails) {
        this.volumeDetails = volumeDetails;
    }

    @Override
    public String toString() {
        return "VMFSDatastoreParams [datastoreName=" + getDatastoreName() + ", datastoreSize=" + datastoreSize
                + ", datastoreSizeUnit=" + datastoreSizeUnit + ", volumeName=" + volumeName + ", vmfsVersion="
                + vmfsVersion + ", isSparse=" + isSparse + ", fcPort=" + fcPort + ", fqdn=" + Arrays.toString(fqdn)
                + ", dataPathIP=" + getDataPathIP() + ", hostList=" + getHostList() + ", cloned=" + isCloned() + "]";
    }
}
