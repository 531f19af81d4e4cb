package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

/**
 * A connected host of the vCenter inventory.
 */
public class InvHost extends InvNode {

    /**
     * First character of the ESXi product version, e.g. "7".
     */
    private String version;

    /**
     * Reference value of the cluster or datacenter above the host.
     */
    private String parent;

    public InvHost() {
        super(VCenterConstants.HOST);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }
}
