package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of the vCenter inventory with its connected hosts.
 */
public class InvCluster extends InvNode {

    private final List<InvHost> hosts = new ArrayList<>();

    public InvCluster() {
        super(VCenterConstants.CLUSTER);
    }

    /**
     * @return the live list of hosts
     */
    public List<InvHost> getHosts() {
        return hosts;
    }
}
