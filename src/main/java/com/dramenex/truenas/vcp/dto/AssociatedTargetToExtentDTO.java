package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * Internal DTO class to hold the detail of associated target to Extent details.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssociatedTargetToExtentDTO {

    /**
     * Primitive ints are always written, even under NON_NULL, so an unset id, extent, lunid or
     * target goes out as 0 rather than being omitted.
     */
    private int id;

    /**
     * The JSON key extent holds only the numeric extent id. The ExtentInputDTO field also named
     * extent is ignored by Jackson, so the two never collide.
     */
    @JsonProperty("extent")
    private int iscsi_extent;

    @JsonProperty("lunid")
    private int iscsi_lunid;

    @JsonProperty("target")
    private int iscsi_target;

    /**
     * Storage, the extent object and target are for local use only. Jackson neither reads nor
     * writes them, so they must be set in code after parsing.
     */
    @JsonIgnore
    private StorageArray storage;

    @JsonIgnore
    private ExtentInputDTO extent;

    @JsonIgnore
    private TargetInputDTO target;

    private String extent_name;

    private String target_name;

    public StorageArray getStorage() {
        return storage;
    }

    public void setStorage(StorageArray storage) {
        this.storage = storage;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the iscsi_extent
     */
    public int getIscsi_extent() {
        return iscsi_extent;
    }

    /**
     * @param iscsi_extent the iscsi_extent to set
     */
    public void setIscsi_extent(int iscsi_extent) {
        this.iscsi_extent = iscsi_extent;
    }

    /**
     * @return the iscsi_lunid
     */
    public int getIscsi_lunid() {
        return iscsi_lunid;
    }

    /**
     * @param iscsi_lunid the iscsi_lunid to set
     */
    public void setIscsi_lunid(int iscsi_lunid) {
        this.iscsi_lunid = iscsi_lunid;
    }

    /**
     * @return the iscsi_target
     */
    public int getIscsi_target() {
        return iscsi_target;
    }

    /**
     * @param iscsi_target the iscsi_target to set
     */
    public void setIscsi_target(int iscsi_target) {
        this.iscsi_target = iscsi_target;
    }

    /**
     * @return the extent
     */
    public ExtentInputDTO getExtent() {
        return extent;
    }

    /**
     * @param extent the extent to set
     */
    public void setExtent(ExtentInputDTO extent) {
        this.extent = extent;
    }

    /**
     * @return the target
     */
    public TargetInputDTO getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(TargetInputDTO target) {
        this.target = target;
    }

    public String getExtent_name() {
        return extent_name;
    }

    public void setExtent_name(String extent_name) {
        this.extent_name = extent_name;
    }

    public String getTarget_name() {
        return target_name;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

}
