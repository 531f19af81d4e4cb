package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * DTO class to hold iSCSI Target related information, with the initiator group and portal group
 * the target is bound to.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TargetInputDTO {

    /**
     * The id is a String, unlike the int id of to.Target.
     */
    private String id;

    private String iscsi_target_name;

    private String iscsi_target_alias;

    private String iscsi_target_initiatorgroup;

    private String iscsi_target_portalgroup;

    /**
     * Local link only; Jackson neither reads nor writes it.
     */
    @JsonIgnore
    private StorageArray storage;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the iscsi_target_name
     */
    public String getIscsi_target_name() {
        return iscsi_target_name;
    }

    /**
     * @param iscsi_target_name the iscsi_target_name to set
     */
    public void setIscsi_target_name(String iscsi_target_name) {
        this.iscsi_target_name = iscsi_target_name;
    }

    /**
     * @return the iscsi_target_alias
     */
    public String getIscsi_target_alias() {
        return iscsi_target_alias;
    }

    /**
     * @param iscsi_target_alias the iscsi_target_alias to set
     */
    public void setIscsi_target_alias(String iscsi_target_alias) {
        this.iscsi_target_alias = iscsi_target_alias;
    }

    /**
     * @return the iscsi_target_initiatorgroup
     */
    public String getIscsi_target_initiatorgroup() {
        return iscsi_target_initiatorgroup;
    }

    /**
     * @param iscsi_target_initiatorgroup the iscsi_target_initiatorgroup to set
     */
    public void setIscsi_target_initiatorgroup(String iscsi_target_initiatorgroup) {
        this.iscsi_target_initiatorgroup = iscsi_target_initiatorgroup;
    }

    /**
     * @return the iscsi_target_portalgroup
     */
    public String getIscsi_target_portalgroup() {
        return iscsi_target_portalgroup;
    }

    /**
     * @param iscsi_target_portalgroup the iscsi_target_portalgroup to set
     */
    public void setIscsi_target_portalgroup(String iscsi_target_portalgroup) {
        this.iscsi_target_portalgroup = iscsi_target_portalgroup;
    }

    /**
     * @return the storage
     */
    public StorageArray getStorage() {
        return storage;
    }

    /**
     * @param storage the storage to set
     */
    public void setStorage(StorageArray storage) {
        this.storage = storage;
    }

    @Override
    public String toString() {
        return "Target [id=" + id + ", iscsi_target_name=" + iscsi_target_name + ", iscsi_target_alias="
                + iscsi_target_alias + "]";
    }
}
