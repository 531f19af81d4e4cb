package com.dramenex.truenas.vcp.datastore;

import com.vmware.vim25.mo.HostSystem;

import java.util.Arrays;

/**
 * One host a VMFS datastore is mapped to: the storage address it reaches, and the iSCSI name and
 * adapter device of its iSCSI HBA.
 */
public class HostConfigDetails {

    private String hostName;

    private HostSystem host;

    /**
     * Data path address of the storage array
     */
    private String address;

    /**
     * FQDNs of the storage controllers, used as send targets in place of the address when set
     */
    private String[] fqdn;

    private boolean targetAlreadyPresent;

    /**
     * iSCSI name of the host's iSCSI HBA
     */
    private String iqn;

    /**
     * Device of the host's iSCSI HBA, e.g. vmhba65
     */
    private String device;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public HostSystem getHost() {
        return host;
    }

    public void setHost(HostSystem host) {
        this.host = host;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String[] getFQDN() {
        return fqdn;
    }

    public void setFQDN(String[] fqdn) {
        this.fqdn = fqdn;
    }

    public void setTargetAlreadyPresent(boolean targetAlreadyPresent) {
        this.targetAlreadyPresent = targetAlreadyPresent;
    }

    public String getIqn() {
        return iqn;
    }

    public void setIqn(String iqn) {
        this.iqn = iqn;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "HostConfigDetails [hostName=" + hostName + ", address=" + address + ", fqdn=" + Arrays.toString(fqdn)
                + ", targetAlreadyPresent=" + targetAlreadyPresent + ", iqn=" + iqn + ", device=" + device + "]";
    }
}
