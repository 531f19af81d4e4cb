package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A datacenter of the vCenter inventory with its clusters, standalone hosts and host folders.
 *
 */
public class InvDatacenter extends InvNode {

    private final List<InvCluster> clusters = new ArrayList<>();

    private final List<InvHost> hosts = new ArrayList<>();

    private final List<InvFolder> folders = new ArrayList<>();

    public InvDatacenter() {
        super(VCenterConstants.DATACENTER);
    }

    /**
     * @return the live list of clusters
     */
    public List<InvCluster> getClusters() {
        return clusters;
    }

    /**
     * @return the live list of standalone hosts
     */
    public List<InvHost> getHosts() {
        return hosts;
    }

    /**
     * @return the live list of host folders
     */
    public List<InvFolder> getFolders() {
        return folders;
    }
}
