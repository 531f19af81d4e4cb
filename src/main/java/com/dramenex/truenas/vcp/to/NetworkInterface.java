package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A network interface of a storage array (interface.query): its virtual address (set on high
 * availability systems), the alias kept beside it, and the node's own IPv4 address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetworkInterface {

    private String int_vip;

    private String int_aliases;

    private String int_ipv4address;

    public String getInt_vip() {
        return int_vip;
    }

    public void setInt_vip(String int_vip) {
        this.int_vip = int_vip;
    }

    public String getInt_aliases() {
        return int_aliases;
    }

    public void setInt_aliases(String int_aliases) {
        this.int_aliases = int_aliases;
    }

    public String getInt_ipv4address() {
        return int_ipv4address;
    }

    public void setInt_ipv4address(String int_ipv4address) {
        this.int_ipv4address = int_ipv4address;
    }

    @Override
    public String toString() {
        return "NetworkInterface [int_vip=" + int_vip + ", int_aliases=" + int_aliases + ", int_ipv4address="
                + int_ipv4address + "]";
    }
}
