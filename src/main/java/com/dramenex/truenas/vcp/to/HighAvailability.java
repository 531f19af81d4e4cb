/*
 * Holds the failover configuration read from a storage array, mapped by Jackson: unknown JSON
 * fields are dropped, and null fields are left out when written.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Failover configuration of a storage array (failover.config).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HighAvailability {

    private int id;

    /**
     * A primitive, so a reply without this field leaves it false.
     */
    private boolean disabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "HighAvailability [id=" + id + ", disabled=" + disabled + "]";
    }
}
