package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * What every datastore operation takes from the UI: the datastore's name, the hosts to mount it
 * on, the array address chosen for the data path (with the addresses offered) and whether the
 * datastore is a clone. The vCenter user name is filled in by the service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractDatastoreParams {

    private String datastoreName;

    private String userName;

    private List<VmwareContext> hostList;

    /**
     * The chosen data path address; for an ALUA pair, two addresses joined by "/".
     */
    private String dataPathIP;

    /**
     * The data path addresses offered by the array.
     */
    private List<String> dataPathIPs;

    private boolean cloned;

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<VmwareContext> getHostList() {
        return hostList;
    }

    public void setHostList(List<VmwareContext> hostList) {
        this.hostList = hostList;
    }

    public String getDataPathIP() {
        return dataPathIP;
    }

    public void setDataPathIP(String dataPathIP) {
        this.dataPathIP = dataPathIP;
    }

    public List<String> getDataPathIPs() {
        return dataPathIPs;
    }

    public void setDataPathIPs(List<String> dataPathIPs) {
        this.dataPathIPs = dataPathIPs;
    }

    public boolean isCloned() {
        return cloned;
    }

    public void setCloned(boolean cloned) {
        this.cloned = cloned;
    }
}
