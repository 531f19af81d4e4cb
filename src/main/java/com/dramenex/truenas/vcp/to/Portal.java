/*
 * Maps an iSCSI portal read from a storage array; unknown JSON fields are ignored and null fields
 * are omitted when written.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * An iSCSI portal of a storage array with the addresses it listens on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Portal {

    private int id;

    /**
     * Stays null when the reply has no such key; toString then prints "null".
     */
    private String[] iscsi_target_portal_ips;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String[] getIscsi_target_portal_ips() {
        return iscsi_target_portal_ips;
    }

    public void setIscsi_target_portal_ips(String[] iscsi_target_portal_ips) {
        this.iscsi_target_portal_ips = iscsi_target_portal_ips;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the addresses themselves rather than the array's identity hash.
        return "Portal [id=" + id + ", iscsi_target_portal_ips=" + Arrays.toString(iscsi_target_portal_ips) + "]";
    }
}
