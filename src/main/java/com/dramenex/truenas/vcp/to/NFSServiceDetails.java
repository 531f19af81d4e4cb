/*
 * Holds the NFS service settings read from a storage array; the fields and accessors carry the
 * JSON key names with underscores, so Jackson binds each key to its field without renaming.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NFS service configuration of a storage array (nfs.config).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NFSServiceDetails {

    /**
     * Addresses the NFS server is bound to; empty means all.
     */
    private List<String> nfs_srv_bindip;

    /**
     * A primitive, so a reply without this key leaves it false, and NON_NULL never leaves it out
     * when written.
     */
    private boolean nfs_srv_v4;

    public List<String> getNfs_srv_bindip() {
        return nfs_srv_bindip;
    }

    public void setNfs_srv_bindip(List<String> nfs_srv_bindip) {
        this.nfs_srv_bindip = nfs_srv_bindip;
    }

    public boolean isNfs_srv_v4() {
        return nfs_srv_v4;
    }

    public void setNfs_srv_v4(boolean nfs_srv_v4) {
        this.nfs_srv_v4 = nfs_srv_v4;
    }

    @Override
    public String toString() {
        return "NFSServiceDetails [nfs_srv_bindip=" + nfs_srv_bindip + ", nfs_srv_v4=" + nfs_srv_v4 + "]";
    }
}
