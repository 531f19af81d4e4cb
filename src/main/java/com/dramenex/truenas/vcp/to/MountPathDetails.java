package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A mount path offered in the UI for a new NFS datastore, with its kind (Constants.VOLUME_TYPE).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MountPathDetails {

    private String path;

    private String type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MountPathDetails [path=" + path + ", type=" + type + "]";
    }
}
