package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DTO class to hold a Z Volume as the UI sends it, with the volume (pool) it belongs to. Once
 * stored, volume holds the device path, e.g. /dev/zvol/tank/vm1.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZvolInputDTO extends ZvolDTO {

    private String volume;

    /**
     * @return the volume
     */
    public String getVolume() {
        return volume;
    }

    /**
     * @param volume the volume to set
     */
    public void setVolume(String volume) {
        this.volume = volume;
    }

}
