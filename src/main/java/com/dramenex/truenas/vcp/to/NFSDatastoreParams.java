package com.dramenex.truenas.vcp.to;

import java.util.List;

/**
 * Parameters of an NFS datastore: the array path to share (a new dataset named after the
 * datastore is made below it unless the datastore is a clone) and, towards the UI, the mount
 * paths offered.
 */
public class NFSDatastoreParams extends AbstractDatastoreParams {

    /**
     * e.g. /mnt/tank/vmware.
     */
    private String sharePath;

    private String pathType;

    private List<MountPathDetails> mountPathList;

    public String getSharePath() {
        return sharePath;
    }

    public void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public List<MountPathDetails> getMountPathList() {
        return mountPathList;
    }

    public void setMountPathList(List<MountPathDetails> mountPathList) {
        this.mountPathList = mountPathList;
    }

    @Override
    public String toString() {
        return "NFSDatastoreParams [datastoreName=" + getDatastoreName() + ", sharePath=" + sharePath
                + ", pathType=" + pathType + ", dataPathIP=" + getDataPathIP() + ", hostList=" + getHostList()
                + ", cloned=" + isCloned() + "]";
    }
}
