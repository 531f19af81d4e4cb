package com.dramenex.truenas.vcp.datastore;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one datastore operation: the datastore name, its data path and the hosts it was set up
 * on.
 */
public class DatastoreStatus {

    /**
     * Datastore name
     */
    private String dsName;

    /**
     * Data path IP the hosts reach the storage array on
     */
    private String dataPathIP;

    /**
     * Hosts the storage was mapped to
     */
    private List<HostConfigDetails> hostConfigDetails = new ArrayList<>();

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public void setDataPathIP(String dataPathIP) {
        this.dataPathIP = dataPathIP;
    }

    public List<HostConfigDetails> getHostConfigDetails() {
        return hostConfigDetails;
    }

    public void setHostConfigDetails(List<HostConfigDetails> hostConfigDetails) {
        this.hostConfigDetails = hostConfigDetails;
    }

    @Override
    public String toString() {
        return "DatastoreStatus [dsName=" + dsName + ", dataPathIP=" + dataPathIP + ", hostConfigDetails="
                + hostConfigDetails + "]";
    }
}
