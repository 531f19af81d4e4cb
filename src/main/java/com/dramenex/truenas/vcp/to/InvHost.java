package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.google.gson.Gson;

/**
 * A connected host of the vCenter inventory. {@link #toString()} gives it as JSON.
 */
public class InvHost {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type = VCenterConstants.HOST;

    /**
     * First character of the ESXi product version, e.g. "7".
     */
    private String version;

    /**
     * Reference value of the cluster or datacenter above the host.
     */
    private String parent;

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

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
