package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the vCenter inventory with its sub-folders and datacenters. {@link #toString()}
 * gives the subtree as JSON.
 */
public class InvFolder extends InvNode {

    private final List<InvFolder> folders = new ArrayList<>();

    private final List<InvDatacenter> dataCenters = new ArrayList<>();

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
}
