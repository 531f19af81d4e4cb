package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The link of an iSCSI extent to a target on a storage array. In JSON the ids of the target and
 * the extent are named target and extent, as in the create parameters and query filters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TargetToExt {

    private int id;

    @JsonProperty("target")
    private int iscsi_target;

    @JsonProperty("extent")
    private int iscsi_extent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIscsi_target() {
        return iscsi_target;
    }

    public void setIscsi_target(int iscsi_target) {
        this.iscsi_target = iscsi_target;
    }

    public int getIscsi_extent() {
        return iscsi_extent;
    }

    public void setIscsi_extent(int iscsi_extent) {
        this.iscsi_extent = iscsi_extent;
    }

    @Override
    public String toString() {
        return "TargetToExt [id=" + id + ", target=" + iscsi_target + ", extent=" + iscsi_extent + "]";
    }
}
