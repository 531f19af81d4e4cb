package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the vCenter inventory tree: the vCenter itself with its top folders and datacenters.
 * {@link #toString()} gives the tree as JSON.
 */
public class InvRoot {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type = VCenterConstants.ROOT;

    private final List<InvFolder> folders = new ArrayList<>();

    private final List<InvDatacenter> datacenters = new ArrayList<>();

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
     * @return the live list of folders
     */
    public List<InvFolder> getFolders() {
        return folders;
    }

    /**
     * @return the live list of datacenters
     */
    public List<InvDatacenter> getDatacenters() {
        return datacenters;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
