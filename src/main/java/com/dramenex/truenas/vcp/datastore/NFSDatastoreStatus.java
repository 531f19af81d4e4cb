package com.dramenex.truenas.vcp.datastore;

/**
 * Status of an NFS datastore operation: the NFS share created for it and its mount path.
 */
public class NFSDatastoreStatus extends DatastoreStatus {

    /**
     * Id of the NFS share on the storage array
     */
    private int shareId;

    /**
     * Share path the datastore is mounted from
     */
    private String mountPath;

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    @Override
    public String toString() {
        return "NFSDatastoreStatus [dsName=" + getDsName() + ", shareId=" + shareId + ", mountPath=" + mountPath
                + "]";
    }
}
