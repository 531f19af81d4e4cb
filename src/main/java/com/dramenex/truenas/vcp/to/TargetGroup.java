/*
 * Every field is a String, so ids are held and sent as text, and numeric ids in a reply are read
 * into text by Jackson; the same class serves for the body sent and the binding returned.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The binding of an iSCSI target to an initiator group and a portal group (REST body and
 * result). Unset values are not sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TargetGroup {

    /**
     * Left null when building a new binding, so NON_NULL keeps it out of the body.
     */
    private String id;

    /**
     * Id of the target.
     */
    private String iscsi_target;

    /**
     * Id of the initiator group as text; leaving it null keeps the key out of the body.
     */
    private String iscsi_target_initiatorgroup;

    /**
     * Id of the portal group, likewise as text and omitted when null.
     */
    private String iscsi_target_portalgroup;

    /**
     * e.g. None.
     */
    private String iscsi_target_authtype;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIscsi_target() {
        return iscsi_target;
    }

    public void setIscsi_target(String iscsi_target) {
        this.iscsi_target = iscsi_target;
    }

    public String getIscsi_target_initiatorgroup() {
        return iscsi_target_initiatorgroup;
    }

    public void setIscsi_target_initiatorgroup(String iscsi_target_initiatorgroup) {
        this.iscsi_target_initiatorgroup = iscsi_target_initiatorgroup;
    }

    public String getIscsi_target_portalgroup() {
        return iscsi_target_portalgroup;
    }

    public void setIscsi_target_portalgroup(String iscsi_target_portalgroup) {
        this.iscsi_target_portalgroup = iscsi_target_portalgroup;
    }

    public String getIscsi_target_authtype() {
        return iscsi_target_authtype;
    }

    public void setIscsi_target_authtype(String iscsi_target_authtype) {
        this.iscsi_target_authtype = iscsi_target_authtype;
    }
}
