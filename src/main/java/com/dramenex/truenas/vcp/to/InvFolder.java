package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the vCenter inventory with its sub-folders and datacenters, or, in a datacenter's
 * host folder, its sub-folders, clusters and standalone hosts. {@link #toString()} gives the
 * subtree as JSON.
 */
public class InvFolder extends InvNode {

    private final List<InvFolder> folders = new ArrayList<>();

    private final List<InvDatacenter> dataCenters = new ArrayList<>();

    private final List<InvCluster> clusters = new ArrayList<>();

    private final List<InvHost> hosts = new ArrayList<>();

    public InvFolder() {
        super(VCenterConstants.FOLDER);
    }

    /**
     * @return the live list of sub-folders
     */
    public List<InvFolder> getFolders() {
        return folders;
    }

    /**
     * @return the live list of datacenters
     */
    public List<InvDatacenter> getDataCenters() {
        return dataCenters;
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
}
