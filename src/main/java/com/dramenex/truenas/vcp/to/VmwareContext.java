package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A vCenter object the UI works on: its managed object type (HostSystem, ClusterComputeResource,
 * Datastore, ..., or the keywords global and root) and its reference value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VmwareContext {

    private String type;

    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "VmwareContext [type=" + type + ", value=" + value + "]";
    }
}
