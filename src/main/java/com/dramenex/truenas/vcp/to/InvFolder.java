package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the vCenter inventory with its sub-folders and datacenters. {@link #toString()}
 * gives the subtree as JSON.
 */
public class InvFolder {

    private static final Gson GSON = new Gson();

    private String name;

    private String value;

    private final String type = VCenterConstants.FOLDER;

    private final List<InvFolder> folders = new ArrayList<>();

    private final List<InvDatacenter> dataCenters = new ArrayList<>();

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

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
