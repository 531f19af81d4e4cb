package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of the vCenter inventory with its connected hosts. {@link #toString()} gives it as
 * JSON.
 */
public class InvCluster {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type = VCenterConstants.CLUSTER;

    private final List<InvHost> hosts = new ArrayList<>();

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
     * @return the live list of hosts
     */
    public List<InvHost> getHosts() {
        return hosts;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
