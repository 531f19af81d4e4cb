/*
 * Holds two service flags, nfs and iscsi, mapped to and from JSON by Jackson; unknown keys are
 * skipped on read, and an absent flag reads as false, since both are primitives.
 */
package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceStatus {

    private boolean nfs;

    private boolean iscsi;

    public boolean isNfs() {
        return nfs;
    }

    public void setNfs(boolean nfs) {
        this.nfs = nfs;
    }

    public boolean isIscsi() {
        return iscsi;
    }

    public void setIscsi(boolean iscsi) {
        this.iscsi = iscsi;
    }
}
