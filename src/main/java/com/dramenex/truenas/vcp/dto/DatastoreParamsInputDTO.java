package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.to.VolumeDetails;

import java.util.List;

/**
 * This class holds the parameters required for creating volume on FreeNAS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatastoreParamsInputDTO {

    /**
     * A missing storageID stays 0, since long is primitive. Unknown keys are ignored rather than
     * failing the read.
     */
    private long storageID;

    /**
     * List of hosts(VmwareContext) to be mounted on the datastore
     */
    private List<VmwareContext> hostList;

    /**
     * New datastore's name
     */
    private String datastoreName;

    /**
     * Username for freenas
     */
    private String userName;

    /**
     * Data Path IP
     */
    private String dataPathIP;

    /**
     * if datastore is cloned
     */
    private boolean isCloned;

    /**
     * Size of the datastore to be created
     */
    private String datasoreSize;

    /**
     * Datastore size unit (like GB,TB)
     */
    private String datasoreSizeUnit;

    /**
     * Version of the VMFS file-system
     */
    private int vmfsVersion;

    /**
     * If volume spare or not.
     */
    private boolean sparse;

    /**
     * Volume group name
     */
    private String volumeName;

    /**
     * Volume name
     */
    private List<VolumeDetails> volumeDetails;

    /**
     * FreeNAS shared path
     */
    private String sharePath;

    /**
     * FreeNAS path type (NFS,vmfs)
     */
    private String pathType;

    /**
     * @return the storageID
     */
    public long getStorageID() {
        return storageID;
    }

    /**
     * @param storageID - to set
     */
    public void setStorageID(long storageID) {
        this.storageID = storageID;
    }

    /**
     * @return the hostList
     */
    public List<VmwareContext> getHostList() {
        // Null when absent from input. With NON_NULL, a null list is left out when written, as are
        // the other null Strings and lists here.
        return hostList;
    }

    /**
     * @param hostList to set
     */
    public void setHostList(List<VmwareContext> hostList) {
        this.hostList = hostList;
    }

    /**
     * @return the datastoreName
     */
    public String getDatastoreName() {
        return datastoreName;
    }

    /**
     * @param datastoreName - to set
     */
    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName - to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the dataPathIP
     */
    public String getDataPathIP() {
        return dataPathIP;
    }

    /**
     * @param dataPathIP to set
     */
    public void setDataPathIP(String dataPathIP) {
        this.dataPathIP = dataPathIP;
    }

    /**
     * @return the isCloned
     */
    public boolean isCloned() {
        // Jackson derives the property from isCloned and setCloned, so the JSON key is cloned, not
        // isCloned.
        return isCloned;
    }

    /**
     * @param isCloned to set
     */
    public void setCloned(boolean isCloned) {
        this.isCloned = isCloned;
    }

    /**
     * @return the datasoreSize
     */
    public String getDatastoreSize() {
        // The property takes its name from this accessor, datastoreSize, despite the field
        // spelling datasoreSize. Renaming the getter and setter changes the JSON key, and the same
        // holds for datastoreSizeUnit. The size is text, and nothing here checks that it is
        // numeric.
        return datasoreSize;
    }

    /**
     * @param datasoreSize to set
     */
    public void setDatastoreSize(String datasoreSize) {
        this.datasoreSize = datasoreSize;
    }

    /**
     * @return the datasoreSizeUnit
     */
    public String getDatastoreSizeUnit() {
        return datasoreSizeUnit;
    }

    /**
     * @param datasoreSizeUnit to set
     */
    public void setDatastoreSizeUnit(String datasoreSizeUnit) {
        this.datasoreSizeUnit = datasoreSizeUnit;
    }

    /**
     * @return the vmfsVersion
     */
    public int getVmfsVersion() {
        // 0 when not supplied. No range or allowed version is checked here.
        return vmfsVersion;
    }

    /**
     * @param vmfsVersion - to set
     */
    public void setVmfsVersion(int vmfsVersion) {
        this.vmfsVersion = vmfsVersion;
    }

    /**
     * @return the sparse
     */
    public boolean isSparse() {
        // An absent key means false, the same as an explicit false, and false is always written
        // back out.
        return sparse;
    }

    /**
     * @param sparse the sparse to set
     */
    public void setSparse(boolean sparse) {
        this.sparse = sparse;
    }

    /**
     * @return the volumeName
     */
    public String getVolumeName() {
        return volumeName;
    }

    /**
     * @param volumeName - to set
     */
    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    /**
     * @return the volumeDetails
     */
    public List<VolumeDetails> getVolumeDetails() {
        return volumeDetails;
    }

    /**
     * @param volumeDetails the volumeDetails to set
     */
    public void setVolumeDetails(List<VolumeDetails> volumeDetails) {
        this.volumeDetails = volumeDetails;
    }

    /**
     * @return the sharePath
     */
    public String getSharePath() {
        return sharePath;
    }

    /**
     * @param sharePath the sharePath to set
     */
    public void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    /**
     * @return the pathType
     */
    public String getPathType() {
        return pathType;
    }

    /**
     * @param pathType the pathType to set
     */
    public void setPathType(String pathType) {
        this.pathType = pathType;
    }
}
