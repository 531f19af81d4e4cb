package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A service of a storage array (service.query), e.g. nfs or iscsitarget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Services {

    /**
     * Service name, the key the queries filter on.
     */
    private String service;

    /**
     * RUNNING or STOPPED.
     */
    private String state;

    /**
     * Started at boot.
     */
    private boolean srv_enable;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean getSrv_enable() {
        return srv_enable;
    }

    public void setSrv_enable(boolean srv_enable) {
        this.srv_enable = srv_enable;
    }

    @Override
    public String toString() {
        return "Services [service=" + service + ", state=" + state + ", srv_enable=" + srv_enable + "]";
    }
}
