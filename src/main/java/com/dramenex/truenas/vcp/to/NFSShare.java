package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * An NFS share of a storage array (sharing.nfs.query and create). Its paths come either as the
 * list nfs_paths or as the single nfs_path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NFSShare {

    private int id;

    private String[] nfs_paths;

    private String nfs_path;

    /**
     * Read-only share.
     */
    private boolean ro;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String[] getNfs_paths() {
        return nfs_paths;
    }

    public void setNfs_paths(String[] nfs_paths) {
        this.nfs_paths = nfs_paths;
    }

    public String getNfs_path() {
        return nfs_path;
    }

    public void setNfs_path(String nfs_path) {
        this.nfs_path = nfs_path;
    }

    public boolean isRo() {
        return ro;
    }

    public void setRo(boolean ro) {
        this.ro = ro;
    }

    @Override
    public String toString() {
        return "NFSShare [id=" + id + ", nfs_paths=" + Arrays.toString(nfs_paths) + ", nfs_path=" + nfs_path
                + ", ro=" + ro + "]";
    }
}
