package com.dramenex.truenas.vcp.to;

import com.dramenex.truenas.vcp.vi.VCenterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the vCenter inventory tree: the vCenter itself with its top folders and datacenters.
 */
public class InvRoot extends InvNode {

    private final List<InvFolder> folders = new ArrayList<>();

    private final List<InvDatacenter> datacenters = new ArrayList<>();

    public InvRoot() {
        super(VCenterConstants.ROOT);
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
}
