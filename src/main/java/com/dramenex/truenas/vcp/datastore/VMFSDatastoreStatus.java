package com.dramenex.truenas.vcp.datastore;

/**
 * 
 * This class holds the ids of iSCSI components for delete operation if some operation failed. 
 */
public class VMFSDatastoreStatus extends DatastoreStatus {

    /**
     * Portal id if already exist
     */
    private int existingPortalId;
    
    /**
     * Initiator id if already Exist
     */
    private int existingInitiatorId;
    
    /**
     * Target id
     */
    private int targetId; 
    
    /**
     * Disk Extent Id
     */
    private int extentId;
    
    /**
     * Target to Extent Id
     */
    private int targetToExtId;
    
    /**
     * Size of the volume to be created.
     */
    private double volumeSize;
    
    /**
     * ID of the extend created.
     */
    private String extend_naaId;
    
    /**
     * Serial number of the extend created.
     */
    private String serialNumber;
    
    /**
     * Portal id if it is created
     */
    private int portalId;
    
    /**
     * Iniatiator id if it is created.
     */
    private int initiatorId;
    
    /**
     * Volame name
     */
    private String zVolName;
    
    /**
     * Volume disk name
     */
    private String volumeName;
    
    /**
     * Target name
     */
    private String targetName;
    
    /**
     * VMFS version.
     */
    private int vmfsVersion;

    /**
     * Like every int in this class, fcPort reads 0 until its setter runs, so 0
     * cannot be told apart from never set. toString prints it.
     */
    private int fcPort;

    /**
     * Kept apart from existingPortalId. This one is set when the portal was created; the other is
     * set when a portal already existed. The same split holds for initiatorId and
     * existingInitiatorId.
     */
    public int getPortalId() {
        return portalId;
    }

    public void setPortalId(int portalId) {
        this.portalId = portalId;
    }

    public int getInitiatorId() {
        return initiatorId;
    }

    public void setInitiatorId(int initiatorId) {
        this.initiatorId = initiatorId;
    }

    public int getExistingPortalId() {
        return existingPortalId;
    }

    public void setExistingPortalId(int existingPortalId) {
        this.existingPortalId = existingPortalId;
    }

    public int getExistingInitiatorId() {
        return existingInitiatorId;
    }

    public void setExistingInitiatorId(int existingInitiatorId) {
        this.existingInitiatorId = existingInitiatorId;
    }    

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getExtentId() {
        return extentId;
    }

    public void setExtentId(int extentId) {
        this.extentId = extentId;
    }

    
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The underscore is part of the bean property name, so reflection-based mappers see
     * extend_naaId as written.
     */
    public String getExtend_naaId() {
        return extend_naaId;
    }

    public void setExtend_naaId(String extend_naaId) {
        this.extend_naaId = extend_naaId;
    }

    public int getTargetToExtId() {
        return targetToExtId;
    }

    public void setTargetToExtId(int targetToExtId) {
        this.targetToExtId = targetToExtId;
    }

    public String getzVolName() {
        return zVolName;
    }

    public void setzVolName(String zVolName) {
        this.zVolName = zVolName;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getVmfsVersion() {
        return vmfsVersion;
    }

    public void setVmfsVersion(int vmfsVersion) {
        this.vmfsVersion = vmfsVersion;
    }

    /**
     * Stored as a double with no unit attached. toString prints it under the label size, not
     * volumeSize.
     */
    public double getVolumeSize() {
        return volumeSize;
    }

    public void setVolumeSize(double volumeSize) {
        this.volumeSize = volumeSize;
    }

    public int getFcPort() {
        return fcPort;
    }

    public void setFcPort(int fcPort) {
        this.fcPort = fcPort;
    }

    @Override
    public String toString() {
        // The label reads DatastoreStatus, not the subclass name. hostConfigDetails comes from the
        // parent's getter. serialNumber, targetName and vmfsVersion are left out.
        return "DatastoreStatus [existingPortalId=" + existingPortalId + ", existingInitiatorId=" + existingInitiatorId
                + ", targetId=" + targetId + ", extentId=" + extentId + ", size=" + volumeSize + ", targetToExtId="
                + targetToExtId + ", extend_naaId=" + extend_naaId + ", portalId=" + portalId + ", initiatorId="
                + initiatorId + ", hostConfigDetails=" + getHostConfigDetails() + ", zVolName=" + zVolName
                + ", volumeName=" + volumeName + ", fcPort=" + fcPort + "]";
    }

    
    
}
