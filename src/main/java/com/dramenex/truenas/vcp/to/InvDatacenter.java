package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A datacenter of the vCenter inventory with its clusters, standalone hosts and host folders.
 * {@link #toString()} gives the subtree as JSON.
 */
public class InvDatacenter {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type = VCenterConstants.DATACENTER;

    private final List<InvCluster> clusters = new ArrayList<>();

    private final List<InvHost> hosts = new ArrayList<>();

    private final List<InvFolder> folders = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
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

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
